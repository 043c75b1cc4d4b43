package de.dortario.commservices.cxfintegration.security.handler;

import java.io.IOException;

import javax.security.auth.callback.Callback;

/**
 * One part of a {@link ModularSecurityCallbackHandler}: handles the callbacks it knows.
 */
public interface ISecurityCallbackHandlerPart {

	/**
	 * @param callback the callback to handle
	 * @return true if this part handled the callback, false if it is not its concern
	 */
	public boolean handle(Callback callback) throws IOException;
}
