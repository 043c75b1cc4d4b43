package de.dortario.commservices.cxfintegration.webservice.config.security.features;

import de.dortario.commservices.cxfintegration.security.handler.ISecurityCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.security.handler.KnownIdentitiesCallbackHandlerPart;

import java.util.Map;

/**
 * Configures a security setup with usernametokens inside the soap xml security header element.
 * For this purpose, it adds a {@link KnownIdentitiesCallbackHandlerPart}
 * to decide whether a proposed username/password pair is valid (whitelisted) or not.
 */
public class UsernameTokenFeatureConfig extends AbstractSecurityFeatureConfig {

	/**
	 * One instance per feature, always returned by getCallbackHandlerPart, so identities added
	 * after registration go into the part already handed out.
	 */
	private KnownIdentitiesCallbackHandlerPart callbackPart = new KnownIdentitiesCallbackHandlerPart();

	/**
	 * Adds a known identity, checking for valid encoding tokens with this user/password pair
	 * 
	 * @param name
	 *            the user to add
	 * @param password
	 *            the plain password to add
	 */
	public void addKnownIdentity(String name, String password) {
		callbackPart.addKnownIdentity(name, password);
	}

	/**
	 * Adds a map of known identities
	 * 
	 * @param identities
	 *            a map of user, password entries to add
	 */
	public void addKnownIdentities(Map<String, String> identities) {
		callbackPart.addKnownIdentities(identities);
	}

	@Override
	public ISecurityCallbackHandlerPart getCallbackHandlerPart() {
		return callbackPart;
	}

}
