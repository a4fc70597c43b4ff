// Stands in for the bank's PKI client applet: signs with the manager's signing device, at once or on a thread of its own.
package cz.kb.pki.client.applet;

import com.logica.apps.ivs.client.applet.AsyncResult;
import com.logica.apps.ivs.client.manager.ISignCallback;
import com.logica.security.pkcs_7.PKCS7Generator;
import com.logica.security.util.Base64Coder;

import cz.kb.pki.client.manager.PKIManagerKB;

import java.applet.Applet;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PKIAppletRawKB extends Applet {

	private static final String VERSION = "1.0";

	protected PKIManagerKB pkiManager;

	protected String applicationName;

	private String signatureMode = "PKCS7";

	private ISignCallback signCallback;

	private AsyncResult asyncResult;

	private final List<String> series = new ArrayList<String>();

	protected void init_Raw() {
		DEBUG_MSG("PKI applet INIT for " + applicationName);
	}

	public String getAppletVersion() {
		return "pki:" + VERSION;
	}

	protected boolean isDeviceInstalled_0() {
		return pkiManager.isDeviceInstalled();
	}

	protected void setSignatureMode(String signatureMode) {
		this.signatureMode = signatureMode;
	}

	protected void setSignCallback(ISignCallback signCallback) {
		this.signCallback = signCallback;
	}

	protected byte[] signData_Raw(byte[] data) {
		ISignCallback callback = signCallback;
		signCallback = null;
		try {
			PKCS7Generator generator = new PKCS7Generator(pkiManager.getSigningCryptoDevice());
			if (callback != null) {
				callback.setCustomAttributes(generator);
			}
			return generator.getSignedMessage(data, "PDF".equals(signatureMode));
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException(ex.getMessage(), ex);
		}
	}

	protected String signLoginChallenge_Raw(String challenge, String method) {
		return new String(Base64Coder.encode(signData_Raw(challenge.getBytes(StandardCharsets.UTF_8))));
	}

	protected boolean signLoginChallengeAsync_Raw(String challenge, String method) {
		return startAsync(challenge, method, null, false);
	}

	protected boolean signDataBase64Async_Raw(String data) {
		return startAsync(null, null, data, false);
	}

	protected boolean signFinalAsync_Raw(String data) {
		return startAsync(null, null, data, true);
	}

	private synchronized boolean startAsync(final String challenge, final String method, final String data, final boolean last) {
		if (asyncResult != null && !asyncResult.isFinished()) {
			return false;
		}
		final AsyncResult result = new AsyncResult();
		asyncResult = result;
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					if (data == null) {
						result.setResultString(signLoginChallenge_Raw(challenge, method));
					} else {
						result.setResultString(new String(Base64Coder.encode(signData_Raw(Base64Coder.decode(data.getBytes())))));
						series.add(result.getResultString());
						if (last) {
							result.setResultStrings(series.toArray(new String[series.size()]));
							series.clear();
						}
					}
				} catch (Exception ex) {
					error = ex.toString();
				}
				result.setFinished(error);
			}
		}).start();
		return true;
	}

	protected AsyncResult getAsyncSignResult() {
		return asyncResult;
	}

	protected void DEBUG_MSG(String message) {
		System.err.println(message);
	}
}
