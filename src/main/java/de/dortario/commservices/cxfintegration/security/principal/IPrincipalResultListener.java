package de.dortario.commservices.cxfintegration.security.principal;

import java.security.Principal;

/**
 * Is told of the principal found in an incoming request.
 */
public interface IPrincipalResultListener {

	public void principalInformationGathered(Principal principal);

	/**
	 * For when only the principal's name is known, not a Principal object.
	 */
	public void principalInformationGathered(String principalName);

	public void oldPrincipalInformationReplaced(String oldPrincipalName, String newPrincipalName);
}
