/*
 * Describes one webservice to publish: the service interface and implementation object with its
 * name and host, plus transport protocol, key and trust store passwords, data binding, a callback
 * handler and extra in and out interceptors. Only name, interface, implementation and host can be
 * set through this type, and the host cannot be read back.
 */
package de.dortario.commservices.cxfintegration.interfaces;

import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;

import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;

/**
 * The configuration of a webservice: its interface, implementation and name, and the options
 * used to publish it.
 */
public interface IWebServiceConfig {

	public Class<?> getInterfaze();

	public void setInterfaze(Class<?> interfaze);

	public Object getServiceImplementation();

	public void setServiceImplementation(Object serviceImplementation);

	public String getName();

	public void setName(String name);

	public void setHostName(String hostName);

	/**
	 * Implementations may refuse this: the modular config checked in ConfigRulesTest throws
	 * IllegalAccessError here.
	 */
	public TransportProtocolType getTransportProtocolType();

	public String getKeyStorePassword();

	public String getTrustStorePassword();

	public DataBinding getDataBinding();

	public CallbackHandler getCallbackHandler();

	public Set<Interceptor<? extends Message>> getAdditionalInInterceptors();

	public Set<Interceptor<? extends Message>> getAdditionalOutInterceptors();
}
