package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.security.ISecurityFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPServiceTransportConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.transport.IServiceTransportConfigurationPart;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.databinding.DataBinding;

/**
 * This factory class creates an IModularWebServiceConfig instance and should
 * be used instead of direct access to the ModularWebServiceConfig.
 * <p>
 *  This factory should be used as described in the following steps:
 *      1. Set the basic configuration options, namely the name of the webservice
 *      and its host name as well as the service implementation object instance and
 *      the interfaze.
 *      The constructors taking a host name use HTTP as default transport layer
 *      configuration. The transport layer configuration can be replaced by calling
 *      {@link ModularWebServiceConfigFactory#setTransportLayerConfiguration(IServiceTransportConfigurationPart)}.
 *      2. Adding configuration parts, based on the given service implementation
 *         - data binding 
 *         - security configuration
 *              Tokens and security features should be added calling the {@link ModularWebServiceConfigFactory#addSecurityConfigPart(ISecurityFeatureConfig)}.
 *              An {@link IllegalStateException} is thrown,
 *              if {@link ModularWebServiceConfigFactory#securityConfigPart} is equal to null.
 *      
 *      3. Adding additional configuration parts
 *      4. Create the IModularWebserviceConfig by calling {@link ModularWebServiceConfigFactory#createWebserviceConfig()}
 * 
 * Do not reset or change any configuration, after the config was created!
 * 
 */
public class ModularWebServiceConfigFactory {

    /** The name of the webservice */
    private String name = null;

    /** The webservice can only be reached by this hostname or IP address */
    private String hostName = "0.0.0.0";

    /** The webservice class */
    private Class<?> interfaze = null;

    /** An instance of the webservice class */
    private Object serviceImplementation = null;
    
    /** The service protocol configuration part (HTTP or HTTPS) */
    private IServiceTransportConfigurationPart transportProtocolConfigurationPart = null;

    /** The generated IModularWebServiceConfig */
    private IModularWebServiceConfig config;

    /** The data binding for the streaming */
    private DataBindingConfigurationPart dataBindingPart = null;

    /** The SecurityConfigurationPart */
    private SecurityConfigurationPart securityConfigPart = new SecurityConfigurationPart();

    /** The list of further additional configuration parts */
    private List<IWebServiceConfigurationPart> additionalConfigurationParts = new ArrayList<IWebServiceConfigurationPart>();

    /**
     * These fields are not read or written anywhere in this class.
     */
    private BundleResource propSigBR = null;
    private BundleResource propEncBR = null;
    private String keyPassword = null;

    /**
     * Creates an empty instance of this ModularWebServiceConfigFactory. No
     * transport layer configuration is set.
     */
    public ModularWebServiceConfigFactory() {
    }

    /**
     * Constructs a ModularWebServiceConfigFactory.
     * 
     * @param name
     * @param interfaze
     * @param serviceImplementation
     * 
     */
    public ModularWebServiceConfigFactory(String name, Class<?> interfaze,
            Object serviceImplementation) {
        this( name, "0.0.0.0", interfaze, serviceImplementation );
    }

    /**
     * Constructs a ModularWebServiceConfigFactory.
     * 
     * @param name
     * @param interfaze
     * @param serviceImplementation
     * 
     */
    public ModularWebServiceConfigFactory(String name, String hostName, Class<?> interfaze,
            Object serviceImplementation) {
        // The HTTP transport part with its defaults is used. It can be replaced before
        // createWebserviceConfig is called.
        this(name, hostName, interfaze, serviceImplementation, new HTTPServiceTransportConfigurationPart() );
    }

    /**
     * Constructs a ModularWebServiceConfigFactory.
     * 
     * @param name
     * @param interfaze
     * @param serviceImplementation
     * 
     */
    public ModularWebServiceConfigFactory( String name, String hostName, Class<?> interfaze,
            Object serviceImplementation, IServiceTransportConfigurationPart transportConfigurationPart) {
        // The no-arg constructor leaves the transport part null. createWebserviceConfig then fails
        // because ModularWebServiceConfig reads the port from that part.
        this();
        this.name = name;
        this.hostName = hostName;
        this.interfaze = interfaze;
        this.serviceImplementation = serviceImplementation;
        this.transportProtocolConfigurationPart = transportConfigurationPart;
    }

    /** Getters and Setters of this class */

    /**
     * Sets the name of the webservice.
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
        if (config != null) {
            config.setName(name);
        }
    }

    /**
     * The address (hostName) of the webservice. 
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
        if (config != null) {
            config.setHostName(hostName);
        }
        
    }

    /**
     * Sets the interface of the webservice implementation class.
     * 
     * @param interfaze
     */
    public void setInterfaze(Class<?> interfaze) {
        this.interfaze = interfaze;
        if (config != null) {
            config.setInterfaze(interfaze);
        }
    }

    /**
     * Sets the used instance of the webservice implementation.
     * 
     * @param serviceImplementation
     * 
     */
    public void setServiceImplementation(Object serviceImplementation) {
        this.serviceImplementation = serviceImplementation;
        if (config != null) {
            config.setServiceImplementation(serviceImplementation);
        }
    }
    
    /**
     * Sets the transport layer configuration part.
     */
    public void setTransportLayerConfiguration( IServiceTransportConfigurationPart transportConfigurationPart) {
        // This has no effect on a config that was already created, since the transport part is
        // read only when that config is constructed.
        this.transportProtocolConfigurationPart = transportConfigurationPart;
    }

    /**
     * Creates the IModularWebServiceConfig.
     * 
     * If called a second time, the already created config will not be
     * replaced, but the configuration parts of this factory are added to it
     * again.
     * 
     * @return  The ModularWebServiceConfig corresponding to the given attributes.
     */
    public IModularWebServiceConfig createWebserviceConfig() {

        // The config is created only once. Later changes to name, transport and the other base
        // settings reach it only through the setters' forwarding.
        if (config == null) {
            config = new ModularWebServiceConfig(
                    name,
                    hostName,
                    interfaze,
                    serviceImplementation, transportProtocolConfigurationPart);
        }

        // if desired, add the DataBindingConfigurationPart
        if (dataBindingPart != null) {
            // A repeated call adds this same part instance again, so its bus interceptor and
            // settings are applied twice.
            config.addConfigurationPart(dataBindingPart);
        }

        // add the securityConfigPart
        if (securityConfigPart != null) {
            // This is always non-null unless it is changed elsewhere, so an empty security part is
            // still added.
            config.addConfigurationPart(securityConfigPart);
        }
        // configure the passed in additional configuration parts.
        // Any of the additional configuration parts can overwrite a
        // configuration, that is already configured.
        for (IWebServiceConfigurationPart configPart : additionalConfigurationParts) {
            // The additional parts come last, so their settings override the earlier parts. They
            // are re-added on every call.
            config.addConfigurationPart(configPart);
        }

        // return the webserviceconfig
        return config;
    }

    /**
     * Sets an initial data binding into the webservice configuration, that will
     * later be built by this factory.
     * 
     * @param dataBinding
     */
    public void setDataBinding(DataBinding dataBinding) {
        // Passing null still creates a part, which then sets a null binding on the server factory
        // and adds no bus interceptor.
        this.dataBindingPart = new DataBindingConfigurationPart(dataBinding);
    }

    /**
     * Adds a security feature to the webservice configuration.
     * 
     * @param secFeatureConfig
     */
    public void addSecurityConfigPart(ISecurityFeatureConfig secFeatureConfig) {

        if (securityConfigPart == null) {
            throw new IllegalStateException(
                    "The field 'securityConfigPart' must not be null!");
        }

        this.securityConfigPart.addSecurityFeature(secFeatureConfig);
    }

    public int sizeOfAdditionalConfigurationPartList() {
        return additionalConfigurationParts.size();
    }

    public boolean addAdditionalConfigurationPart(IWebServiceConfigurationPart part) {
        return additionalConfigurationParts.add(part);
    }

    public boolean removeAdditionalConfigurationPart(IWebServiceConfigurationPart part) {
        return additionalConfigurationParts.remove(part);
    }

    public void clearAdditionalConfigurationParts() {
        additionalConfigurationParts.clear();
    }

}
