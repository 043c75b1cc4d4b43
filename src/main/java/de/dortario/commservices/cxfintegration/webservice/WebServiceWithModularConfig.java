package de.dortario.commservices.cxfintegration.webservice;

import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.webservice.config.IModularWebServiceConfig;

import java.util.HashMap;

import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.InterceptorProvider;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.pmw.tinylog.Logger;

public class WebServiceWithModularConfig implements IWebService {
	private IModularWebServiceConfig config;
	
	public WebServiceWithModularConfig(IModularWebServiceConfig config) {
		setConfig(config);
	}
	
	@Override
	public Server register() {
		// CXF Webservice bauen
		JaxWsServerFactoryBean sf = new JaxWsServerFactoryBean();

		HashMap<String, Object> properties = new HashMap<>();
		// Adds String[] as an extra JAXB context class. This is set before applyOnServerFactory,
		// so the config can still overwrite the properties.
		properties.put("jaxb.additionalContextClasses", new Class<?>[] {String[].class});
		sf.setProperties(properties);
		
		//TODO: ServiceFactory, ServiceClass, ...??
		config.applyOnServerFactory(sf);
		
		// Konfiguriere Bus
		Bus bus = sf.getBus();
		// Order matters: factory and bus are configured before create(). Server and endpoint can
		// only be configured after create() returns them, so the server is started only afterwards.
		config.applyOnBus(bus);
		
		sf.setStart(false);
		Server server = sf.create();
		config.applyOnServer(server);
		
		Endpoint endpoint = server.getEndpoint();
		config.applyOnEndpoint(endpoint);
		server.start();

		Logger.info("[WEBSERVICE] Webservice deployed in OSGi-Container and at " + endpoint.getEndpointInfo().getAddress());
		
		return server;
	}

	@Deprecated
	public JaxWsServerFactoryBean configureSSL(JaxWsServerFactoryBean sf, int port) {
		return sf;
	}

	
	@Override
	public IModularWebServiceConfig getConfig() {
		return this.config;
	}

	
	public void setConfig(IWebServiceConfig config) {
		// A null config also fails instanceof, so it is rejected with the same exception.
		if(config instanceof IModularWebServiceConfig) {
			this.config = (IModularWebServiceConfig) config;
		} else {
			throw new IllegalArgumentException("The configuration for this modular webservice MUST be an instance of IWebServiceConfig!!");
		}	
	}
	
    /**
     * Add a logging interceptors to the provider.
     * 
     * @param interceptorProvider
     */
    public static void addLoggingInterceptors(InterceptorProvider interceptorProvider) {
        // Static helper that adds pretty logging interceptors. Unlike WebService's helper, it uses
        // default limits and no fault interceptors.
        addLoggingInterceptors(interceptorProvider, true);
    }

    /**
     * Add a logging interceptors to the provider.
     * 
     * @param interceptorProvider
     * @param prettyLogging If pretty logging should be enabled on the interceptors.
     */
    public static void addLoggingInterceptors(InterceptorProvider interceptorProvider, boolean prettyLogging) {
        LoggingInInterceptor loggingInInterceptor = new LoggingInInterceptor();
        loggingInInterceptor.setPrettyLogging(prettyLogging);
        interceptorProvider.getInInterceptors().add(loggingInInterceptor);

        LoggingOutInterceptor loggingOutInterceptor = new LoggingOutInterceptor();
        loggingOutInterceptor.setPrettyLogging(prettyLogging);
        interceptorProvider.getOutInterceptors().add(loggingOutInterceptor);
    }
}
