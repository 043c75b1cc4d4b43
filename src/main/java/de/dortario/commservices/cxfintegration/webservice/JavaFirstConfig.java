/*
 * Holds the settings a web service is built from: service interface and implementing object, a
 * name, transport protocol, key and trust store data, WS-Security option maps, extra interceptors,
 * a data binding and a security callback handler. WebService.register reads them to build and
 * start a CXF server, so all needed values must be set before that call. Only the name is given at
 * construction; everything else is set afterwards or keeps its default.
 */
package de.dortario.commservices.cxfintegration.webservice;

import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;

public class JavaFirstConfig implements IWebServiceConfig {

	 private Class<?> interfaze;
	 private Object serviceImplementation;
	 private String name;
	 /**
	  * With HTTP, WebService.register skips configureSSL; it runs only for a type
	  * WSUtils.isHTTPSCommunication accepts.
	  */
	 private TransportProtocolType transportProtocolType = TransportProtocolType.HTTP;
	 private String trustStore;
	 private String trustStorePassword;
	 private String keyStore;
	 private String keyStorePassword;

	 /**
	  * Null until set, so the getters return null rather than an empty map.
	  */
	 private Map<String, Object> wsSecInOptions = null;
	 private Map<String, Object> wsSecOutOptions = null;
	 /**
	  * Created here with no setters: callers add interceptors to the set the getter returns, and
	  * WebService copies each set into the factory with addAll. As a HashSet, an instance added
	  * twice is kept once.
	  */
	 private Set<Interceptor<? extends Message>> additionalInInterceptors = new HashSet<Interceptor<? extends Message>>();
	 private Set<Interceptor<? extends Message>> additionalOutInterceptors = new HashSet<Interceptor<? extends Message>>();
	 
	 /**
	  * Left null, WebService keeps CXF's default data binding and adds no AUTEGOutInterceptor.
	  */
	 DataBinding dataBindingType = null;

	 // TODO eigenständigen CallbackHandler bauen?!
	 private CallbackHandler securityCallbackHandler = null;

	 private String hostName = "0.0.0.0";

	
	 /**
	  * WebService passes the name to WSUtils.createWSAddress to build the service address.
	  */
	 public JavaFirstConfig(String name) {
	 	this.name = name;
	 }
	
	 public Class<?> getInterfaze() {
	 	return interfaze;
	 }
	
	 public void setInterfaze(Class<?> interfaze) {
	 	this.interfaze = interfaze;
	 }
	
	 public Object getServiceImplementation() {
	 	return serviceImplementation;
	 }
	
	 public void setServiceImplementation(Object serviceImplementation) {
	 	this.serviceImplementation = serviceImplementation;
	 }
	
	 public String getName() {
	 	return name;
	 }
	
	 public void setName(String name) {
	 	this.name = name;
	 }
	
	 public String getTrustStore() {
	 	return trustStore;
	 }

	public String getKeyStore() {
		return keyStore;
	}

	 /**
	  * Path and password are always replaced together.
	  */
	 public void setTrustStore(String trustStore, String password) {
	 	this.trustStore = trustStore;
	 	this.trustStorePassword = password;
	 }

	public void setKeyStore(String keyStore, String password) {
		this.keyStore = keyStore;
		this.keyStorePassword = password;
	}

	 /**
	  * For HTTPS, configureSSL calls toCharArray on the key store password, so it must be set
	  * before register.
	  */
	 public String getTrustStorePassword() {
	 	return trustStorePassword;
	 }
	
	 public String getKeyStorePassword() {
	 	return keyStorePassword;
	 }
	
	 public void setWSSecInOptions(Map<String, Object> inOptions) {
	 	this.wsSecInOptions = inOptions;
	 }

	 public void setWSSecOutOptions(Map<String, Object> outOptions) {
	 	this.wsSecOutOptions = outOptions;
	 }
	
	 public Map<String, Object> getWSSecInOptions() {
	 	return wsSecInOptions;
	 }

	 public Map<String, Object> getWSSecOutOptions() {
	 	return wsSecOutOptions;
	 }
	
    public DataBinding getDataBinding() {
        return dataBindingType;
    }
    
    public void setDataBinding(DataBinding dataBinding) {
        this.dataBindingType = dataBinding;
    }
    
    public TransportProtocolType getTransportProtocolType() {
        return this.transportProtocolType;
    }
    
    public void setTransportProtocolType(TransportProtocolType transportProtocolType) {
    	this.transportProtocolType = transportProtocolType;
    }
    
    /**
     * WebService puts a non-null handler on the endpoint under "ws-security.callback-handler"
     * before starting the server.
     */
    public CallbackHandler getCallbackHandler() {
        return securityCallbackHandler;
    }
    
    public void setCallbackHandler(CallbackHandler securityCallbackHandler) {
        this.securityCallbackHandler = securityCallbackHandler;
    }
    
   
    public Set<Interceptor<? extends Message>> getAdditionalOutInterceptors() {
        return additionalOutInterceptors;
    }

    public Set<Interceptor<? extends Message>> getAdditionalInInterceptors() {
        return additionalInInterceptors;
    }
    
    
    public String getHostName() {
    	return this.hostName;
    }


	@Override
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
}
