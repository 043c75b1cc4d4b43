package de.dortario.commservices.cxfintegration.security.handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A {@link CallbackHandler} that asks its parts, in the order they were added, to handle each
 * callback. A callback that no part handles is unsupported.
 */
public class ModularSecurityCallbackHandler implements CallbackHandler {

	/**
	 * Order matters: the first part that handles a callback wins, so an earlier part answering an
	 * identifier hides later ones.
	 */
	private final List<ISecurityCallbackHandlerPart> parts = new ArrayList<ISecurityCallbackHandlerPart>();

	public boolean addSecurityCallbackHandlerPart(ISecurityCallbackHandlerPart part) {
		return parts.add(part);
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			// One unhandled callback aborts the rest of the array; the callbacks before it have
			// already been answered.
			if (!handledByAnyPart(callback)) {
				throw new UnsupportedCallbackException(callback);
			}
		}
	}

	private boolean handledByAnyPart(Callback callback) throws IOException {
		for (ISecurityCallbackHandlerPart part : parts) {
			if (part.handle(callback)) {
				return true;
			}
		}
		return false;
	}
}
