package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.security.handler.ISecurityCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.security.handler.ModularSecurityCallbackHandler;
import de.dortario.commservices.cxfintegration.webservice.config.security.ISecurityFeatureConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;

/**
 * This part configures the security behavior of a service by defining "SecurityFeatureConfigs", which configure
 * currently used Security-Mechanisms, such as Username Token, Signing, or Encryption, by Interceptors and options.
 */
public class SecurityConfigurationPart extends WebserviceConfigurationPartAdapter {

	/**
	 * Insertion order is kept. It decides which feature's options win and the order in which
	 * feature interceptors follow. Duplicates and null are accepted here.
	 */
	private List<ISecurityFeatureConfig> securityFeatureConfigurations = new ArrayList<ISecurityFeatureConfig>();

	/**
	 * Adds an {@link ISecurityFeatureConfig} to the security configuration
	 * 
	 * @param feature
	 *            the {@link ISecurityFeatureConfig} to add
	 * @return true if adding was successful, false otherwise
	 */
	public boolean addSecurityFeature(ISecurityFeatureConfig feature) {
		// ArrayList.add always returns true. A null feature is stored and then throws a
		// NullPointerException when the list is iterated later.
		return securityFeatureConfigurations.add(feature);
	}

	/**
	 * @return the {@link ISecurityFeatureConfig}s able to provide additional options, interceptors and create the
	 *         callback handler
	 */
	public List<ISecurityFeatureConfig> getSecurityFeatureConfigurations() {
		// Returns the live list, so changes made through it affect the next applyOnEndpoint and
		// interceptor calls.
		return securityFeatureConfigurations;
	}

	@Override
	public void applyOnEndpoint(Endpoint endpoint) {

		// callback handler
		CallbackHandler callbackHandler = computeCallbackHandler();
		// The handler is put before the options, so a feature's in options that hold the same key
		// would replace it.
		if (callbackHandler != null) {
			endpoint.put("ws-security.callback-handler", callbackHandler);
		}

		// options of the features
		addWSSecInOptions(endpoint);

		// interceptors
		addAllConfiguredInterceptors(endpoint);
	}

	/**
	 * Only in options are copied onto the endpoint. With putAll, a later feature overwrites a key
	 * set by an earlier one; for example, CertificateSecurityFeatureConfig added before
	 * EncryptingSecurityFeatureConfig leaves the latter's encryption username in place.
	 */
	private void addWSSecInOptions(Map<String, Object> target) {
		for (ISecurityFeatureConfig secFeature : securityFeatureConfigurations) {
			Map<String, Object> wsSecInOptions = secFeature.getWsSecInOptions();
			target.putAll(wsSecInOptions);
		}
	}

	// own value + feature values
	@Override
	public List<Interceptor<? extends Message>> getInInterceptors() {

		// Own interceptors always come first, followed by each feature's in the order the features
		// were added. Order within one feature follows its Set, which a HashSet does not fix. An
		// interceptor shared by two features appears twice.
		List<Interceptor<? extends Message>> ownInInterceptors = super.getInInterceptors();
		List<Interceptor<? extends Message>> result = new ArrayList<Interceptor<? extends Message>>(ownInInterceptors);
		for (ISecurityFeatureConfig secFeature : securityFeatureConfigurations) {
			Set<Interceptor<? extends Message>> additionalInInterceptors = secFeature.getAdditionalInInterceptors();
			result.addAll(additionalInInterceptors);
		}

		return result;

	}

	@Override
	public List<Interceptor<? extends Message>> getOutInterceptors() {

		List<Interceptor<? extends Message>> ownOutInterceptors = super.getOutInterceptors();
		List<Interceptor<? extends Message>> result = new ArrayList<Interceptor<? extends Message>>(ownOutInterceptors);
		for (ISecurityFeatureConfig secFeature : securityFeatureConfigurations) {
			Set<Interceptor<? extends Message>> additionalOutInterceptors = secFeature.getAdditionalOutInterceptors();
			result.addAll(additionalOutInterceptors);
		}

		return result;

	}

	/**
	 * Always returns a new handler, even when no feature supplies a part. Parts are added in
	 * feature order.
	 */
	private CallbackHandler computeCallbackHandler() {

		ModularSecurityCallbackHandler modSecCallback = new ModularSecurityCallbackHandler();

		for (ISecurityFeatureConfig secFeature : securityFeatureConfigurations) {
			ISecurityCallbackHandlerPart callbackHandlerPart = secFeature.getCallbackHandlerPart();
			if (callbackHandlerPart != null) {
				modSecCallback.addSecurityCallbackHandlerPart(callbackHandlerPart);
			}
		}

		return modSecCallback;
	}

}
