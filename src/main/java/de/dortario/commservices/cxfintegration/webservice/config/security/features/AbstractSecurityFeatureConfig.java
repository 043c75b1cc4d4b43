/*
 * Gives security feature configs empty, mutable interceptor sets and option maps. Because the
 * getters return these live fields, subclasses fill them in their constructors through the
 * getters. SecurityConfigurationPart later reads them: it puts the in-options onto the endpoint
 * and appends the interceptors to its own lists.
 */
package de.dortario.commservices.cxfintegration.webservice.config.security.features;

import de.dortario.commservices.cxfintegration.security.handler.ISecurityCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.webservice.config.security.ISecurityFeatureConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;

/**
 * This class simplifies the subcomponents' lifecycle management and makes it easy to create new Features for
 * {@link ISecurityFeatureConfig}. For this purpose, all needed parts get instantiated and returned.
 */
public abstract class AbstractSecurityFeatureConfig implements ISecurityFeatureConfig {

	/**
	 * A hash set, so adding the same interceptor twice keeps one copy, and the iteration order is
	 * not fixed.
	 */
	private Set<Interceptor<? extends Message>> inInterceptors = new HashSet<Interceptor<? extends Message>>();

	private Set<Interceptor<? extends Message>> outInterceptors = new HashSet<Interceptor<? extends Message>>();

	private Map<String, Object> wsSecInOptions = new HashMap<String, Object>();

	private Map<String, Object> wsSecOutOptions = new HashMap<String, Object>();

	@Override
	public Set<Interceptor<? extends Message>> getAdditionalInInterceptors() {
		return inInterceptors;
	}

	@Override
	public Set<Interceptor<? extends Message>> getAdditionalOutInterceptors() {
		return outInterceptors;
	}

	@Override
	public ISecurityCallbackHandlerPart getCallbackHandlerPart() {
		// Default of no callback part. SecurityConfigurationPart skips null parts when it builds
		// its handler, and several subclasses override this.
		return null;
	}

	@Override
	public Map<String, Object> getWsSecInOptions() {
		return wsSecInOptions;
	}

	@Override
	public Map<String, Object> getWsSecOutOptions() {
		return wsSecOutOptions;
	}

}
