/*
 * Answers a WSS4J password callback whose identifier equals the configured alias by setting the
 * key password; any other callback returns false and is left to the next part.
 */
package de.dortario.commservices.cxfintegration.security.handler;

import javax.security.auth.callback.Callback;

import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * Gives the password of the private key with the given alias.
 */
public class KeyAliasCallbackHandlerPart implements ISecurityCallbackHandlerPart {

	private final String alias;
	private final String keyPassword;

	public KeyAliasCallbackHandlerPart(String alias, String keyPassword) {
		this.alias = alias;
		this.keyPassword = keyPassword;
	}

	@Override
	public boolean handle(Callback callback) {
		// Matches on the identifier alone, whatever the callback's usage, and needs a non-null
		// alias.
		if (callback instanceof WSPasswordCallback && alias.equals(((WSPasswordCallback) callback).getIdentifier())) {
			((WSPasswordCallback) callback).setPassword(keyPassword);
			return true;
		}
		return false;
	}
}
