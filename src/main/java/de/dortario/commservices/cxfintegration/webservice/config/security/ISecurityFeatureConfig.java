package de.dortario.commservices.cxfintegration.webservice.config.security;

import de.dortario.commservices.cxfintegration.security.handler.ISecurityCallbackHandlerPart;

import java.util.Map;
import java.util.Set;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;

/**
 * This interface defines all necessary nuts and bolts for configuring a specific security behavior per Feature, simply
 * by adding
 * 
 * <ul>
 * <li>In- and Out- interceptors containing additional interceptors for this Feature</li>
 * <li>The options the {@link WSS4JInInterceptor} and the {@link WSS4JOutInterceptor} need</li>
 * <li>An instance of the callback handler</li>
 * </ul>
 * 
 * Additionally there is the possibility to return <code>null</code> as callback handler, the maps as empty instances, or
 * empty collections.
 */
public interface ISecurityFeatureConfig {

	/**
	 * @return the additional in Interceptors
	 */
	public Set<Interceptor<? extends Message>> getAdditionalInInterceptors();

	/**
	 * @return the additional out interceptors
	 */
	public Set<Interceptor<? extends Message>> getAdditionalOutInterceptors();

	/**
	 * @return the Callbackhandler to use
	 */
	public ISecurityCallbackHandlerPart getCallbackHandlerPart();

	/**
	 * @return the optionen for the in-Interceptor
	 */
	public Map<String, Object> getWsSecInOptions();

	/**
	 * @return the options for the out-Interceptor
	 */
	public Map<String, Object> getWsSecOutOptions();

}
