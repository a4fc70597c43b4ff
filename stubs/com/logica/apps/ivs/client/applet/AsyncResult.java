// Stands in for Logica's result of an asynchronous signing, read by the page's script.
package com.logica.apps.ivs.client.applet;

import java.util.Arrays;

public class AsyncResult {

	private volatile boolean finished;

	private String resultString;

	private String[] resultStrings;

	private String error;

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(String error) {
		this.error = error;
		finished = true;
	}

	public String getResultString() {
		return resultString;
	}

	public void setResultString(String resultString) {
		this.resultString = resultString;
	}

	public String[] getResultStrings() {
		return resultStrings;
	}

	public void setResultStrings(String[] resultStrings) {
		this.resultStrings = resultStrings;
	}

	public String toString() {
		return "finished=" + finished + " error=" + error + " resultString=" + resultString + " resultStrings=" + Arrays.toString(resultStrings);
	}
}
