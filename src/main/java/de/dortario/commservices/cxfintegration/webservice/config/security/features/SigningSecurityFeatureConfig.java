package de.dortario.commservices.cxfintegration.webservice.config.security.features;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.security.handler.ISecurityCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.security.handler.KeyAliasCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.utils.OSGiResourceUtils;

import java.util.Map;
import java.util.Properties;

/**
 * Configures a security setup using a signature: Outgoing Messages are signed using an alias.
 * 
 * Incoming messages get checked for a valid signature. If there is no cetificate check mechanism present,
 * this is NOT an authentication mechanism!
 */
public class SigningSecurityFeatureConfig extends AbstractSecurityFeatureConfig {

	private Properties propSig;

	/**
	 * keyPassword is not put into the options; it reaches WSS4J only through keyAliasHandler.
	 */
	private final String keyPassword;

	private final String alias;

	private KeyAliasCallbackHandlerPart keyAliasHandler;

	/**
	 * Signs the requests/responses with the key with the supplied alias and password, using the given property file and returns
	 * signed responses/requests as valid. It uses <code>DirectReference</code> as signature key identifier
	 * 
	 * @param alias
	 *            the alias to use for signing the out messages
	 * @param keyPassword
	 *            the password for the alias
	 * @param propSigBR
	 *            Properties file stored in a bundle, containing all needed properties
	 */
	public SigningSecurityFeatureConfig(String alias, String keyPassword, BundleResource propSigBR) {
		this.alias = alias;
		this.keyPassword = keyPassword;
		// Loaded before enterSecurityProperties, which reads propSig.
		this.propSig = OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(propSigBR);
		enterSecurityProperties(getWsSecInOptions());
		keyAliasHandler = new KeyAliasCallbackHandlerPart(alias, keyPassword);
	}

	/**
	 * Signs the requests/responses with the key with the supplied alias and password, using the given properties and returns
	 * signed responses/requests as valid. It uses <code>DirectReference</code> as signature key identifier
	 * 
	 * @param alias
	 *            the alias to use for signing the out messages
	 * @param keyPassword
	 *            the password for the alias
	 * @param propSig
	 *            the prepared Properties-Object
	 */
	public SigningSecurityFeatureConfig(String alias, String keyPassword, Properties propSig) {
		this.alias = alias;
		this.keyPassword = keyPassword;
		this.propSig = propSig;
		enterSecurityProperties(getWsSecInOptions());
		keyAliasHandler = new KeyAliasCallbackHandlerPart(alias, keyPassword);
	}

	/**
	 * Keys go into the in options only, and no signature username is set here, unlike
	 * CertificateSecurityFeatureConfig. Both classes write these two keys, so with both added the
	 * later feature's values win.
	 */
	private void enterSecurityProperties(Map<String, Object> target) {
		target.put("ws-security.signature.properties", propSig);
		target.put("signatureKeyIdentifier", "DirectReference");
	}

	@Override
	public ISecurityCallbackHandlerPart getCallbackHandlerPart() {
		return keyAliasHandler;
	}

}
