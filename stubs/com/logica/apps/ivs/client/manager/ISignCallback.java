// Stands in for Logica's callback that adds custom attributes to a signature.
package com.logica.apps.ivs.client.manager;

import com.logica.security.pkcs_7.PKCS7Generator;

public interface ISignCallback {

	void setCustomAttributes(PKCS7Generator p7gen);
}
