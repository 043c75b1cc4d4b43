/*
 * Keeps a concurrent name-to-password map and answers username-token password callbacks for names
 * in it, so identities can be added while requests are being checked. Other usages and unknown
 * names return false and fall through to the next part.
 */
package de.dortario.commservices.cxfintegration.security.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Gives the password of a known identity for a username token; unknown names are not handled.
 */
public class KnownIdentitiesCallbackHandlerPart implements ISecurityCallbackHandlerPart {

	/**
	 * ConcurrentHashMap refuses null keys and values, so a null name or password given to either
	 * add method throws NullPointerException.
	 */
	private final Map<String, String> knownIdentities = new ConcurrentHashMap<String, String>();

	public void addKnownIdentity(String name, String password) {
		knownIdentities.put(name, password);
	}

	public void addKnownIdentities(Map<String, String> identities) {
		knownIdentities.putAll(identities);
	}

	@Override
	public boolean handle(Callback callback) {
		if (callback instanceof WSPasswordCallback) {
			WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
			String password = knownIdentities.get(passwordCallback.getIdentifier());
			if (passwordCallback.getUsage() == WSPasswordCallback.USERNAME_TOKEN && password != null) {
				passwordCallback.setPassword(password);
				return true;
			}
		}
		return false;
	}
}
