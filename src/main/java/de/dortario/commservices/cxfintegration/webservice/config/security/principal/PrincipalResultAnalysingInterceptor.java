package de.dortario.commservices.cxfintegration.webservice.config.security.principal;

import de.dortario.commservices.cxfintegration.security.principal.IPrincipalResultListener;

import java.security.Principal;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.ws.policy.PolicyInInterceptor;

/**
 * Inbound CXF interceptor that copies the WSS4J principal into the message under
 * integration keys and reports each step to the registered listeners.
 */
public class PrincipalResultAnalysingInterceptor extends
		AbstractPhaseInterceptor<Message> {
	private static final Logger logger = Logger
			.getLogger(PrincipalResultAnalysingInterceptor.class
					.getCanonicalName());

	public PrincipalResultAnalysingInterceptor() {
		// Runs in the "user-protocol" phase, after policy evaluation, so the WSS4J security
		// context is already stored on the message by the time this interceptor reads it.
		super(Phase.USER_PROTOCOL);
		addAfter(PolicyInInterceptor.class.getName());
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		logger.fine("Received Message: '" + message + "'");

		if (message == null)
			return;

		boolean isOut = MessageUtils.isOutbound(message);
		// Outbound messages are ignored; the principal exists only on requests coming in.
		if (!isOut) {
			// We grab the principal object from the message's security context and inject it
			// into cxf's message model.
			SecurityContext securityContext = message.get(SecurityContext.class);
			Principal principal = securityContext == null ? null : securityContext.getUserPrincipal();
			// Without a security context or principal, null skips all processing.
			if (principal != null) {
				logger.info("Got principal '" + principal + "'");
				message.put("cxfintegration.requestor.principal", principal);
				// Inform observer of this gathering
				this.notifyPrincipalResultListenersOfGatheredPrincipal(principal);

				String requestorName = principal.getName();
				// This is always true here because the outer check already excludes null; a null
				// name is still logged and stored as it is.
				if (principal != null) {
					logger.info("\twith name '" + requestorName + "'");
				}

				// Map.put returns the value it replaces, which is how an earlier requestor name on
				// the same message is detected.
				Object oldRequestorName = message.put(
						"cxfintegration.requestor.name", requestorName);
				// Inform observer of this gathering
				this.notifyPrincipalResultListenersOfGatheredName(requestorName);

				// Listeners hear about the new name before they hear about the replaced one.
				if (oldRequestorName != null) {
					logger.warning("An old requestor ('" + oldRequestorName
							+ "') name was just replaces by '" + requestorName + "'");
					// Replacement notices go out only for old values that are Strings; other types
					// are just logged.
					if (oldRequestorName instanceof String) {
						String oldRequestorNameStr = (String) oldRequestorName;
						// inform listeners of possible name conflicts
						this.notifyPrincipalResultListenersOfReplacedPrincipalName(
								oldRequestorNameStr, requestorName);
					}
				}
			}
		}

	}

	@Override
	public void handleFault(Message message) {
		logger.info("Received Fault: '" + message + "'");
	}

	// PRINCIPAL RESULT LISTENER SUPPORT ---------------
	private final Set<IPrincipalResultListener> principalResultListeners = new HashSet<IPrincipalResultListener>();

	public int sizeOfPrincipalResultListeners() {
		return this.principalResultListeners.size();
	}

	/**
	 * Adds the provided <code>listener</code> to the <b>set</b> of registered
	 * listeners.
	 * 
	 * @param listener
	 *            the listener to add
	 * @return <code>true</code> if the <code>listener</code> was not included
	 *         in the <b>set</b> of listeners <i>before</i>;
	 *         <code>false</code> otherwise.
	 * @see Set#add(Object)
	 */
	public boolean addPrincipalResultListener(IPrincipalResultListener listener) {
		return this.principalResultListeners.add(listener);
	}

	/**
	 * Removes the specified element <code>obj</code> from the <b>set</b> of
	 * registered listeners.
	 * 
	 * @param obj
	 *            the listener to remove
	 * @return <code>true</code> if the <code>obj</code> was included in the
	 *         <b>set</b> of listeners and has been removed; <code>false</code>
	 *         otherwise.
	 * @see Set#remove(Object)
	 */
	public boolean removePrincipalResultListener(Object obj) {
		return this.principalResultListeners.remove(obj);
	}

	/**
	 * Removes <b>all</b> listeners from the internal set.
	 * 
	 * @see Set#clear()
	 */
	public void clearPrincipalResultListeners() {
		this.principalResultListeners.clear();
	}

	private void notifyPrincipalResultListenersOfGatheredPrincipal(
			Principal gatheredPrincipal) {
		// A listener that throws stops the loop, so later listeners are not notified, and the
		// exception leaves handleMessage.
		for (IPrincipalResultListener listener : this.principalResultListeners) {
			listener.principalInformationGathered(gatheredPrincipal);
		}
	}

	private void notifyPrincipalResultListenersOfGatheredName(
			String gatheredPrincipalName) {
		for (IPrincipalResultListener listener : this.principalResultListeners) {
			listener.principalInformationGathered(gatheredPrincipalName);
		}
	}

	private void notifyPrincipalResultListenersOfReplacedPrincipalName(
			String oldPrincipalName, String newPrincipalName) {
		for (IPrincipalResultListener listener : this.principalResultListeners) {
			listener.oldPrincipalInformationReplaced(oldPrincipalName,
					newPrincipalName);
		}
	}
	// PRINCIPAL RESULT LISTENER SUPPORT ---------------

}
