package de.dortario.commservices.cxfintegration.webservice.config.security.features;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.security.handler.ISecurityCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.security.handler.KeyAliasCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.utils.OSGiResourceUtils;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Configures a security setup using certificates: At first, the outgoing messages get signed using a pair of signature keys and
 * encrypted using the receivers public key. Destination for encryption is the cert of the original sender.
 * 
 * The incoming messages, if there's no certificate-check impeding, get decrypted using the keystore-certificate, then they get
 * checked if they're correctly signed. This signature check is only feasible if the client has a certificate.
 */
public class CertificateSecurityFeatureConfig extends AbstractSecurityFeatureConfig {
	
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(CertificateSecurityFeatureConfig.class.getCanonicalName());

	private final String alias;
	private final String keyPassword;
	
	/**
	 * Field initializers run before any constructor body, so this value is in place when
	 * addSecurityProperties reads it.
	 */
	private String propEncUsername = "useReqSigCert";

	private KeyAliasCallbackHandlerPart keyAliasHandler;

	/**
	 * Only one pair is set per instance: the String constructor sets the file names, the others
	 * set the Properties. The unused pair stays null.
	 */
	private String propFileSig;
	private String propFileEnc;
	
	private Properties propSig;
	private Properties propEnc;
	
	/**
	 * Uses the specified {@link BundleResource}s as properties for the en- and decryption, providing the specified credentials.
	 * It uses the <code>useReqSigCert</code> as encryption username and <code>DirectReference</code> for the signature key
	 * identifier. The optionen will then get insert into the in option.
	 * 
	 * @param alias
	 *            the keystore-alias for signing the outgoing requests/responses and
	 *            if there's no certificate check, for decrypting the incoming messages
	 * @param keyPassword
	 *            the password for the keystore alias
	 * @param propFileSig
	 *            a {@link BundleResource} object for the signature properties property file
	 * @param propFileEnc
	 *            a {@link BundleResource} object for the encryption properties property file
	 */
	public CertificateSecurityFeatureConfig(String alias, String keyPassword, BundleResource propFileSig, BundleResource propFileEnc) {
		this.alias = alias;
		this.keyPassword = keyPassword;
		
		// Must come before addSecurityProperties, which reads propSig and propEnc.
		this.propSig = OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(propFileSig);
		this.propEnc = OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(propFileEnc);
		
		// true stores the Properties objects; the file name fields are null on this path.
		addSecurityProperties(getWsSecInOptions(), true);

		keyAliasHandler = new KeyAliasCallbackHandlerPart(alias, keyPassword);
	}

	/**
	 * Uses the specified property files for the en- and decryption, providing the specified credentials,
	 * as usual. The optionen will then get insert into the in option.
	 * 
	 * @param alias
	 *            the keystore-alias to use for signing the outgoing requests/responses
	 * @param keyPassword
	 *            the password for the keystore alias
	 * @param propFileSig
	 *            the name of the signature properties property file
	 * @param propFileEnc
	 *            the name of the encryption properties property file
	 */
	public CertificateSecurityFeatureConfig(String alias, String keyPassword, String propFileSig,
			String propFileEnc) {
		this.alias = alias;
		this.keyPassword = keyPassword;

		// Set before addSecurityProperties, which reads them.
		this.propFileSig = propFileSig;
		this.propFileEnc = propFileEnc;

		// Stores the file names as Strings, while propSig and propEnc stay null.
		addSecurityProperties(getWsSecInOptions());

		keyAliasHandler = new KeyAliasCallbackHandlerPart(alias, keyPassword);
	}

	/**
	 * Uses the specified {@link Properties}-objects for the en- and decryption, providing the specified credentials.
	 * It uses the <code>useReqSigCert</code> as encryption username and <code>DirectReference</code> for the signature key
	 * identifier. The optionen will then get insert into the in option.
	 * 
	 * @param alias
	 *            the keystore-alias for signing the outgoing requests/responses and
	 *            if there's no certificate check, for decrypting the incoming messages
	 * @param keyPassword
	 *            the password for the keystore alias
	 * @param propSig
	 *            object for the signature properties property file
	 * @param propEnc
	 *            object for the encryption properties property file
	 */
	public CertificateSecurityFeatureConfig(String alias, String keyPassword, Properties propSig,
			Properties propEnc) {
		this.alias = alias;
		this.keyPassword = keyPassword;

		this.propSig = propSig;
		this.propEnc = propEnc;

		addSecurityProperties(getWsSecInOptions(), true);

		keyAliasHandler = new KeyAliasCallbackHandlerPart(alias, keyPassword);
		
	}

	private void addSecurityProperties(Map<String, Object> target) {
		addSecurityProperties(target, false);
	}
	
	/**
	 * All keys go into the in options map, the only map SecurityConfigurationPart copies onto the
	 * endpoint. keyPassword is not put here; it reaches WSS4J only through keyAliasHandler.
	 */
	private void addSecurityProperties(Map<String, Object> target, boolean asPropertiesObject) {
		// signature and encryption properties
		if(asPropertiesObject) {
			target.put("ws-security.signature.properties", propSig);
		    target.put("ws-security.encryption.properties", propEnc);
		} else {
			target.put("ws-security.signature.properties", propFileSig);
		    target.put("ws-security.encryption.properties", propFileEnc);
		}
		// usernames and key identifier
	    target.put("ws-security.signature.username", alias);
	    // useReqSigCert makes WSS4J encrypt for the certificate that signed the incoming request.
	    target.put("ws-security.encryption.username", propEncUsername);
	    // DirectReference points to the signing certificate embedded in the message as a
	    // BinarySecurityToken.
	    target.put("signatureKeyIdentifier", "DirectReference");
		// ensure no cert validation (by regex-pattern)
	    target.put("sigSubjectCertConstraints", ".*"); 
	}

	@Override
	public ISecurityCallbackHandlerPart getCallbackHandlerPart() {
		// Returns the same handler on every call; it supplies keyPassword for alias.
		return keyAliasHandler;
	}

}
