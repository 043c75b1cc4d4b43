package de.dortario.commservices.cxfintegration.webservice.config.security.features;

import de.dortario.commservices.cxfintegration.security.principal.IPrincipalResultListener;
import de.dortario.commservices.cxfintegration.webservice.config.security.principal.PrincipalResultAnalysingInterceptor;

/**
 * This is the lowest level security feature, forcing the security interceptors to parse the incoming requests/responses and
 * thus making the security likely to be broken, if there are no checks applied.
 * 
 * This adds the {@link PrincipalResultAnalysingInterceptor}; this Interceptor searches the incoming requests' security headers
 * for principal information and collects the data. Additionally it makes it possible to subscribe to the results.
 * 
 * This needs to get registered before any usual WSS4J interceptors!
 */
public class PrincipalAnalysisSecurityFeatureConfig extends AbstractSecurityFeatureConfig {

	/**
	 * Field initializers run before the constructor body, so the interceptor exists when it is
	 * added below.
	 */
	private PrincipalResultAnalysingInterceptor principalResultAnalysingInterceptor = new PrincipalResultAnalysingInterceptor();

	/**
	 * Creates a new instance of the feature config, including the {@link PrincipalResultAnalysingInterceptor}
	 */
	public PrincipalAnalysisSecurityFeatureConfig() {
		// Goes into the in set only. Its place in the chain follows the order in which features
		// were added to SecurityConfigurationPart, after that part's own interceptors.
		getAdditionalInInterceptors().add(principalResultAnalysingInterceptor);
	}

	/**
	 * Runs only when the garbage collector reclaims this instance, if ever, so listeners stay
	 * registered until then.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (principalResultAnalysingInterceptor != null) {
			// destroy all listeners
			principalResultAnalysingInterceptor.clearPrincipalResultListeners();
		}
		super.finalize();
	}

	/**
	 * The PrincipalResultAnalysingInterceptor this feature config adds is able to notify the subscribed listeners of the
	 * analysed resulsts, if they're present in the incoming requests.
	 * 
	 * @param listener
	 *            the IPrincipalResultListener to add for changes
	 * @return true if the listener got added successful, false otherwise
	 */
	public boolean addPrincipalResultListener(IPrincipalResultListener listener) {
		// Delegates to the single interceptor instance this feature owns.
		return principalResultAnalysingInterceptor.addPrincipalResultListener(listener);
	}

	/**
	 * @param listener
	 *            the IPrincipalResultListener to remove from the interceptor-reporting process
	 * @return true if an listener equal to the specified one was found and removed, false otherwise
	 */
	public boolean removePrincipalResultListener(Object listener) {
		return principalResultAnalysingInterceptor.removePrincipalResultListener(listener);
	}

}
