package de.dortario.commservices.cxfintegration.webservice;

import de.gaentwurf.constants.SystemProperties;
import de.dortario.commservices.cxfintegration.databinding.AUTEGOutInterceptor;
import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.utils.EagleUtil;
import de.dortario.commservices.cxfintegration.utils.LoggingInInterceptorWithRemoteAddress;
import de.dortario.commservices.cxfintegration.utils.WSUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Set;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.BusFactory;
import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.FiltersType;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.interceptor.InterceptorProvider;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.invoker.BeanInvoker;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.osgi.framework.BundleContext;
import org.pmw.tinylog.Logger;

/**
 * Builds and publishes one CXF endpoint from an IWebServiceConfig and registers the resulting
 * Server as an OSGi service. The config must supply the interface, the implementation and the name
 * before register() is called.
 */
public class WebService implements IWebService {

	private static final String HOST_NAME = "0.0.0.0";
	/**
	 * 10 * 1024 = 10240, passed as the limit to both logging interceptors.
	 */
	private static final  int LOGGING_LIMIT_KB = 10 * 1024;

	private IWebServiceConfig config;
	private BundleContext bc;
	
	private URL webserviceURL = null;
	
	
	public WebService(BundleContext bc, IWebServiceConfig config) {
		this.bc = bc;
		setConfig(config);

		// versuche die zentrale Webserver-Adresse zu setzen
		try {
			// First choice is an address with the server port from SystemProperties. If that
			// address is malformed, webserviceURL stays null and the port-less local address below
			// is used instead.
			webserviceURL = WSUtils.createWSAddress(config.getTransportProtocolType(), HOST_NAME, config.getName(), SystemProperties.getServerPort());
		} 
		catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
		
		// und wenn es scheitert ...
		if(webserviceURL == null) {
			// setze die lokale Webserver-Adresse
			try {
				// If this call also fails, webserviceURL stays null, and register() will fail at
				// webserviceURL.toString().
				webserviceURL = WSUtils.createWSAddress(config.getTransportProtocolType(), HOST_NAME, config.getName());
			} 
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} 
	}
	
	@Override
	public Server register() {
		// CXF Webservice bauen
		JaxWsServerFactoryBean sf = new JaxWsServerFactoryBean();
		// Konfiguriere das Service Interface
		sf.setServiceClass(config.getInterfaze());
		// Konfiguriere ServerAdresse
		sf.setAddress(webserviceURL.toString());
		// Konfiguriere Bus
		sf.setBus( BusFactory.newInstance().createBus() );
		
		// Konfiguriere den ServiceInvoker
		BeanInvoker invoker = new BeanInvoker(config.getServiceImplementation());
		// The invoker has to be set on the service factory before sf.create(). Calls are then
		// dispatched to the configured implementation object.
		sf.getServiceFactory().setInvoker(invoker);

		// Solange kein DataBinding gesetzt wurde, wird das Standard-DataBinding benutzt
		if(config.getDataBinding() != null) {
			sf.setDataBinding(config.getDataBinding());
			// Interceptor, um Typinformationen mit in SOAP-Envelope zu packen
			sf.getBus().getOutInterceptors().add(new AUTEGOutInterceptor(null));
		}
		
		// Konfiguriere zusätzliche Interceptoren
		Set<Interceptor<? extends Message>> additionalOutInterceptors =  config.getAdditionalOutInterceptors();
		sf.getOutInterceptors().addAll(additionalOutInterceptors);

		Set<Interceptor<? extends Message>> additionalInInterceptors = config.getAdditionalInInterceptors();
		sf.getInInterceptors().addAll(additionalInInterceptors);
		
		if(WSUtils.isHTTPSCommunication(config.getTransportProtocolType())) {
			// TLS is configured for the port of the webservice address before sf.create() builds
			// the server.
			sf = configureSSL(sf, webserviceURL.getPort());
		}
        
		// The server is started only once the callback handler and Eagle are in place below.
		sf.setStart(false);
		Server server = sf.create();
		Endpoint endpoint = server.getEndpoint();
		
		// Registriere Server (den Service) bei OSGi
		bc.registerService(Server.class.getName(), server, null);  

		// Setze eventuell vorhandenen CallbackHandler
		if (config.getCallbackHandler() != null) {
            // The callback handler is put on the endpoint after creation, under the WS-Security
            // property key.
            endpoint.put("ws-security.callback-handler", config.getCallbackHandler());
        }

		// Fügt die von EAGLe benötigten Interceptoren hinzu
		EagleUtil.getInstance().registerEagleInterceptors(sf.getBus());
		server.start();
		
		Logger.info("[WEBSERVICE] Webservice deployed in OSGi-Container and at " + endpoint.getEndpointInfo().getAddress());

		return server;
	}
	
	
	/**
	 * Puts the TLS parameters on a new JettyHTTPServerEngineFactory for the given port and returns
	 * sf unchanged. A failure to build them throws an IllegalStateException; only Jetty's refusal
	 * to change the TLS parameters of a port that already serves is printed.
	 */
	public JaxWsServerFactoryBean configureSSL(JaxWsServerFactoryBean sf, int port) {
		try {
	    	TLSServerParameters tlsParams = new TLSServerParameters();
	    	KeyStore keyStore = KeyStore.getInstance("JKS");
			// TODO überarbeiten??
			URL url = bc.getBundle().getEntry("keystores/cherry.jks");
			Logger.info(url);
			
			if (url != null) {
				InputStream input = url.openStream();
				// If the bundle has no keystores/cherry.jks, keyStore is never loaded.
				// keyFactory.init then throws, and so does this method.
				keyStore.load(input, config.getKeyStorePassword().toCharArray());
			}
			
			KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyFactory.init(keyStore, config.getKeyStorePassword().toCharArray());
			KeyManager[] km = keyFactory.getKeyManagers();
			tlsParams.setKeyManagers(km);
		
			// TODO überarbeiten??
			url = bc.getBundle().getEntry("keystores/truststore.jks");
			Logger.info(url);
		
			if (url != null) {
				InputStream input = url.openStream();
				keyStore.load(input, config.getTrustStorePassword().toCharArray());
			}
			
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(keyStore);
			TrustManager[] tm = trustFactory.getTrustManagers();
			tlsParams.setTrustManagers(tm);
			
			FiltersType filter = new FiltersType();
			// Excludes export-grade, DES, null-encryption and anonymous Diffie-Hellman suites.
			// Only suites that also match the AES include pattern remain.
			filter.getExclude().add(".*_EXPORT_.*");
			filter.getExclude().add(".*_EXPORT1024_.*");
			filter.getExclude().add(".*_WITH_DES_.*");
			filter.getExclude().add(".*_WITH_NULL_.*");
			filter.getExclude().add(".*_DH_anon_.*");
			filter.getInclude().add(".*_WITH_AES_.*"); 
			tlsParams.setCipherSuitesFilter(filter);
		
			
		    ClientAuthentication ca = new ClientAuthentication();
		    // Required client authentication means the TLS handshake fails for any client that
		    // does not present a certificate accepted by the trust managers.
		    ca.setRequired(true);
		    ca.setWant(true);
		    tlsParams.setClientAuthentication(ca);

			JettyHTTPServerEngineFactory factory = new JettyHTTPServerEngineFactory();
			try {
				factory.setTLSServerParametersForPort(port, tlsParams);
			}
			catch (IOException ioe) {
				// The port already serves, e.g. an earlier service on the server port: its engine
				// keeps its TLS parameters and serves this endpoint with them.
				ioe.printStackTrace();
			}
		} 
		catch (KeyStoreException kse) {
			throw new IllegalStateException("Could not configure SSL for port " + port, kse);
		}	
		catch (NoSuchAlgorithmException nsa) {
			throw new IllegalStateException("Could not configure SSL for port " + port, nsa);
		} 
		catch (FileNotFoundException fnfe) {
			throw new IllegalStateException("Could not configure SSL for port " + port, fnfe);
		} 
		catch (UnrecoverableKeyException uke) {
			throw new IllegalStateException("Could not configure SSL for port " + port, uke);
		} 
		catch (CertificateException ce) {
			throw new IllegalStateException("Could not configure SSL for port " + port, ce);
		} 
		catch (GeneralSecurityException gse) {
			throw new IllegalStateException("Could not configure SSL for port " + port, gse);
		}
		catch (IOException ioe) {
			throw new IllegalStateException("Could not configure SSL for port " + port, ioe);
		}
		
		return sf;
	}

	
	

	@Override
	public IWebServiceConfig getConfig() {
		return this.config;
	}

	public void setConfig(IWebServiceConfig config) {
		this.config = config;
	}
	
    /**
     * Add a logging interceptors to the provider.
     * 
     * @param interceptorProvider
     */
    private static void addLoggingInterceptors(InterceptorProvider interceptorProvider) {
        addLoggingInterceptors(interceptorProvider, true);
    }

    /**
     * Add a logging interceptors to the provider.
     * 
     * @param interceptorProvider
     * @param prettyLogging If pretty logging should be enabled on the interceptors.
     */
    private static void addLoggingInterceptors(InterceptorProvider interceptorProvider, boolean prettyLogging) {
        LoggingInInterceptor loggingInInterceptor = new LoggingInInterceptorWithRemoteAddress(LOGGING_LIMIT_KB);
        loggingInInterceptor.setPrettyLogging(prettyLogging);
        interceptorProvider.getInInterceptors().add(loggingInInterceptor);

        LoggingOutInterceptor loggingOutInterceptor = new LoggingOutInterceptor(LOGGING_LIMIT_KB);
        loggingOutInterceptor.setPrettyLogging(prettyLogging);
        interceptorProvider.getOutInterceptors().add(loggingOutInterceptor);

        interceptorProvider.getInFaultInterceptors().add(loggingInInterceptor);
        interceptorProvider.getOutFaultInterceptors().add(loggingOutInterceptor);
    }
}
