/*
 * An applet whose init does nothing but call init_Raw from IBSignerAppletRaw.
 */
package kbib.security.signer;

public class IBSignerApplet extends IBSignerAppletRaw {

	public void init() {
		init_Raw();
	}
}
