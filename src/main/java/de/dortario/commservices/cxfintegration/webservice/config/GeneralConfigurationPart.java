package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;
import de.dortario.commservices.cxfintegration.utils.WSUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.service.invoker.BeanInvoker;

/**
 * This configuration part encapsulates the most important properties that are
 * listed in the {@link IWebServiceConfig} interface.
 * 
 */
public class GeneralConfigurationPart extends
        WebserviceConfigurationPartAdapter {

    /** Standard logger */
    private static final Logger logger = Logger.getLogger(GeneralConfigurationPart.class.getCanonicalName());


    /** The name of the webservice */
    private String name = null;

    /** The webservice can only be reached by this hostname or IP address */
    private String hostName = "0.0.0.0";

    /** The webservice class */
    private Class<?> interfaze = null;

    /** An instance of the webservice class */
    private Object serviceImplementation = null;

    /** Transport protocol type */
    private TransportProtocolType transportProtocolType = TransportProtocolType.HTTP;
    
    /** The port of the webservice, used by the transport protocol*/
    private int wsPort;

    /** The webservice address */
    private URL webserviceURL;

    /**
     * Constructs a GeneralConfigurationPart using HTTP as transport protocol.
     */
    public GeneralConfigurationPart(String name, String hostName, int wsPort,
            Class<?> interfaze, Object serviceImplementation) {
        this( name, hostName, wsPort, interfaze, serviceImplementation, TransportProtocolType.HTTP);
    }

    /**
     * Constructs a GeneralConfigurationPart and computes the webservice address.
     */
    public GeneralConfigurationPart(String name, String hostName, int wsPort,
            Class<?> interfaze, Object serviceImplementation,
            TransportProtocolType transportProtocolType) {
        super();
        this.name = name;
        this.hostName = hostName;
        this.interfaze = interfaze;
        this.serviceImplementation = serviceImplementation;
        this.transportProtocolType = transportProtocolType;
        this.wsPort = wsPort;
        
        // The URL is computed once, here. The setters below do not recompute it, so after changing
        // name or host the caller must call computeWebserviceURL again.
        if (computeWebserviceURL() == null) {
            throw new IllegalArgumentException("The webserviceURL could not be constructed properly!");
        }
    }
    
    public URL computeWebserviceURL() {

        try {
            webserviceURL = WSUtils.createWSAddress(getTransportProtocolType(), getHostName(), getName(), wsPort);
            return webserviceURL;
        } catch (MalformedURLException e) {
            logger.warning("The webserviceURL could not be constructed properly!");
            logger.throwing(GeneralConfigurationPart.class.getCanonicalName(), "computeWebserviceURL", e);
            e.printStackTrace();
        }
        // On a malformed URL the field stays null, which the constructor refuses, or keeps its
        // old value on a later call.
        return null;

    }

    @Override
    public void applyOnServerFactory(JaxWsServerFactoryBean sf) {
        sf.setServiceClass(getInterfaze());
        // The constructor made sure that webserviceURL is non-null.
        sf.setAddress(webserviceURL.toString());
        // The default bus is always used here. Bus-level settings from other parts must therefore
        // target that same default bus.
        sf.setBus(BusFactory.getDefaultBus());

        // Every request is served by this single implementation instance, so that instance must
        // handle concurrent calls.
        sf.getServiceFactory().setInvoker(new BeanInvoker(getServiceImplementation()));

        // Interceptors registered on this part through the adapter are attached to the factory
        // bean here, after the bean setup above.
        addAllConfiguredInterceptors(sf);
    }

    /**
     * SSL is not configured here; this method always throws.
     * 
     * @param sf
     * @param port
     * @return never returns normally
     */
    private JaxWsServerFactoryBean configureSSL(JaxWsServerFactoryBean sf, int port) {
        // Always throws, so it cannot be used to set up SSL from this class.
        throw new IllegalStateException("This method should be used at another place");
    }
    
    /** Getters and Setters */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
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

    public TransportProtocolType getTransportProtocolType() {
        return transportProtocolType;
    }

    public void setTransportProtocolType(TransportProtocolType transportProtocolType) {
        this.transportProtocolType = transportProtocolType;
    }
}
