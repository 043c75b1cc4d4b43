package de.dortario.commservices.cxfintegration.webservice.config.security.features;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.utils.OSGiResourceUtils;

import java.util.Map;
import java.util.Properties;

/**
 * Configures a security setup which essentially encrypts the request/responses, as the x.509 certificate lies in the request
 * header (so security interceptor doesn't complain).
 */
public class EncryptingSecurityFeatureConfig extends AbstractSecurityFeatureConfig {

	/**
	 * No callback handler part is supplied, so getCallbackHandlerPart stays null from the base
	 * class.
	 */
	private Properties propEnc;
	private String propEncUsername;

	/**
	 * Calls {@link EncryptingSecurityFeatureConfig#EncryptingSecurityFeatureConfig(BundleResource, String)} with
	 * <code>"useReqSigCert"</code> as username.
	 * 
	 * @param propEncBR
	 *            Properties file stored in a bundle, containing all needed properties
	 */
	public EncryptingSecurityFeatureConfig(BundleResource propEncBR) {
		// useReqSigCert makes WSS4J encrypt for the certificate that signed the incoming request.
		this(propEncBR, "useReqSigCert");
	}

	/**
	 * Passes the needed values to the encryption interceptor, making it possible to encrypt
	 * the outgoing requests/responses, decrypting the incoming ones if needed. There's no signature verification.
	 * 
	 * @param propEncBR
	 *            Properties file stored in a bundle, containing all needed properties
	 * @param propEncUsername
	 *            The username to use when encrypting a response/request, meaning the alias for the key to use when
	 *            encrypting.
	 */
	public EncryptingSecurityFeatureConfig(BundleResource propEncBR, String propEncUsername) {
		// Loaded before enterSecurityProperties, which reads propEnc.
		this.propEnc = OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(propEncBR);
		this.propEncUsername = propEncUsername;

		enterSecurityProperties(getWsSecInOptions());

	}

	/**
	 * Calls {@link EncryptingSecurityFeatureConfig#EncryptingSecurityFeatureConfig(Properties, String)} with
	 * <code>"useReqSigCert"</code> as username.
	 * 
	 * @param propEnc
	 *            encryption properties
	 */
	public EncryptingSecurityFeatureConfig(Properties propEnc) {
		this(propEnc, "useReqSigCert");
	}

	/**
	 * Passes the needed values to the encryption interceptor, making it possible to encrypt
	 * the outgoing requests/responses, decrypting the incoming ones if needed. There's no signature verification.
	 * 
	 * @param propEnc
	 *            encryption properties
	 * @param propEncUsername
	 *            The username to use when encrypting a response/request, meaning the alias for the key to use when
	 *            encrypting. *where to take the cert from, for the outgoing messages*
	 */
	public EncryptingSecurityFeatureConfig(Properties propEnc, String propEncUsername) {
		this.propEnc = propEnc;
		this.propEncUsername = propEncUsername;

		enterSecurityProperties(getWsSecInOptions());

	}

	/**
	 * Only the two encryption keys are set, and only in the in options; no signature keys are
	 * added. Combined with CertificateSecurityFeatureConfig, the feature added later wins on these
	 * shared keys.
	 */
	private void enterSecurityProperties(Map<String, Object> target) {

		target.put("ws-security.encryption.properties", propEnc);

		target.put("ws-security.encryption.username", propEncUsername);

	}

}
