/*
 * Holds one webservice's configuration as an ordered list of parts and sends each CXF setup step
 * (server factory, server, endpoint, bus) to every part in turn, so list order decides which
 * part's setting on a shared object is applied last. The general part is built from the arguments
 * plus the port and protocol of the transport part. The name, interface and implementation
 * accessors and setHostName go to the general part, while the store, security-option, interceptor,
 * data-binding, protocol, callback and host-name getters and setters throw IllegalAccessError.
 * Callers build the config, add further parts, then call createWebservice.
 */
package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart;
import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;
import de.dortario.commservices.cxfintegration.webservice.WebServiceWithModularConfig;
import de.dortario.commservices.cxfintegration.webservice.config.transport.IServiceTransportConfigurationPart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.Bus;
import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;

/**
 * This class contains a list of
 * {@link de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart}
 * instances containing the concrete configuration of a webservice. It always
 * starts with the general webservice configuration and the transport protocol
 * configuration; further parts can be added. Every apply method is delegated
 * to all parts in the order they were added.
 */
public class ModularWebServiceConfig implements IModularWebServiceConfig {

    /** The list of configuration parts */
    private List<IWebServiceConfigurationPart> configurationParts = new ArrayList<IWebServiceConfigurationPart>();

    /** The webservice configuration part containing general configuration options */
    private GeneralConfigurationPart generalConfigurationPart = null;

    /** The service protocol configuration part (HTTP or HTTPS) */
    private IServiceTransportConfigurationPart serviceTransportProtocolConfigurationPart = null;

    /**
     * Creates a ModularWebServiceConfig with all needed parameters. The
     * configuration part for the service transport protocol must be given,
     * because it provides the port and the transport protocol type of the
     * general configuration part.
     * 
     * @param name
     * @param hostName
     * @param interfaze
     * @param serviceImplementation
     * @param serviceTransportProtocolConfigurationPart
     */
    public ModularWebServiceConfig(String name, String hostName,
            Class<?> interfaze, Object serviceImplementation,
            IServiceTransportConfigurationPart serviceTransportProtocolConfigurationPart) {
        // The transport part is read before it is stored, so a null one fails here with a
        // NullPointerException. Its port and protocol type go into the address that
        // GeneralConfigurationPart computes once in its constructor, and that constructor throws
        // IllegalArgumentException if the address cannot be built.
        generalConfigurationPart = new GeneralConfigurationPart(name,
                hostName, serviceTransportProtocolConfigurationPart.getWSPort(), interfaze,
                serviceImplementation, serviceTransportProtocolConfigurationPart.getTransportProtocolType());
        // Being first, the general part sets service class, address, default bus and invoker on
        // the server factory before the transport part or any added part runs, so those later
        // parts can override what it set.
        configurationParts.add(generalConfigurationPart);

        this.serviceTransportProtocolConfigurationPart = serviceTransportProtocolConfigurationPart;
        // As the second entry it is applied right after the general part and before any part
        // passed to addConfigurationPart.
        configurationParts.add(serviceTransportProtocolConfigurationPart);
    }

    @Override
    public IWebService createWebservice() {
        // Each call builds a new webservice object and hands it this config itself, not a copy of
        // its parts.
        return new WebServiceWithModularConfig(this);
    }

    @Override
    public void applyOnServerFactory(JaxWsServerFactoryBean sf) {
        // Iterates the live list in insertion order. Adding a part through addConfigurationPart or
        // getConfigurationParts while this loop runs makes the ArrayList iterator throw
        // ConcurrentModificationException, and a null entry fails here with a
        // NullPointerException.
        for (IWebServiceConfigurationPart configPart : configurationParts) {
            configPart.applyOnServerFactory(sf);
        }
    }

    @Override
    public void applyOnServer(Server server) {
        // Same order as the factory pass: for example, a part added third is applied to the server
        // after the general and transport parts.
        for (IWebServiceConfigurationPart configPart : configurationParts) {
            configPart.applyOnServer(server);
        }
    }

    @Override
    public void applyOnEndpoint(Endpoint endpoint) {
        // LoggingConfigurationPart acts at this step, adding its logging and dump interceptors to
        // the endpoint; every other part is still called.
        for (IWebServiceConfigurationPart configPart : configurationParts) {
            configPart.applyOnEndpoint(endpoint);
        }
    }

    @Override
    public void applyOnBus(Bus bus) {
        // DataBindingConfigurationPart and EagleConfigurationPart act on the bus here; a
        // DataBindingConfigurationPart with a non-null binding adds a new AUTEGOutInterceptor each
        // time this pass runs.
        for (IWebServiceConfigurationPart configPart : configurationParts) {
            configPart.applyOnBus(bus);
        }
    }

    @Override
    public List<IWebServiceConfigurationPart> getConfigurationParts() {
        // Returns the internal list itself, so changes made through it alter which parts every
        // later apply pass reaches.
        return this.configurationParts;
    }

    @Override
    public void addConfigurationPart(IWebServiceConfigurationPart part) {
        // There is no check for null or duplicates. A part added twice is applied twice per pass,
        // which happens when the factory's createWebserviceConfig is called again for the same
        // config.
        configurationParts.add(part);
    }

    /** Getters and Setter of class fields */

    @Override
    public Class<?> getInterfaze() {
        // Reads go to the general part, so they reflect any setter call made after construction.
        return generalConfigurationPart.getInterfaze();
    }

    @Override
    public void setInterfaze(Class<?> interfaze) {
        generalConfigurationPart.setInterfaze(interfaze);
    }

    @Override
    public Object getServiceImplementation() {
        return generalConfigurationPart.getServiceImplementation();
    }

    @Override
    public void setServiceImplementation(Object serviceImplementation) {
        generalConfigurationPart.setServiceImplementation(serviceImplementation);
    }

    @Override
    public String getName() {
        return generalConfigurationPart.getName();
    }

    @Override
    public void setName(String name) {
        // Only the stored name changes; the address already computed from the old name stays in
        // use unless the general part's computeWebserviceURL is called again.
        generalConfigurationPart.setName(name);
    }

    /**
     * The following methods (setters and getters) are just kept for legacy
     * reasons. They are not supported by a {@link IModularWebServiceConfig},
     * because the functionality is encapsulated inside the configuration
     * parts, and, but for setHostName, always throw an {@link IllegalAccessError}.
     */

    public void setTrustStore(String trustStore, String password) {
        // IllegalAccessError is an Error, not an Exception, so a catch of Exception around these
        // calls does not stop it.
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public void setKeyStore(String keyStore, String password) {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public void setWSSecInOptions(Map<String, Object> inOptions) {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public void setWSSecOutOptions(Map<String, Object> outOptions) {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public String getTrustStore() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public String getTrustStorePassword() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public String getKeyStore() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public String getKeyStorePassword() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public Map<String, Object> getWSSecInOptions() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public Map<String, Object> getWSSecOutOptions() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public Set<Interceptor<? extends Message>> getAdditionalOutInterceptors() {
        // Interceptors are not collected here; parts such as LoggingConfigurationPart add theirs
        // to the endpoint during applyOnEndpoint.
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public Set<Interceptor<? extends Message>> getAdditionalInInterceptors() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public DataBinding getDataBinding() {
        // The data binding is held by a DataBindingConfigurationPart instead, which sets it on the
        // server factory in applyOnServerFactory.
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public void setDataBinding(DataBinding type) {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public TransportProtocolType getTransportProtocolType() {
        // Throws even though the general part holds the protocol type that was taken from the
        // transport part.
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public void setTransportProtocolType(TransportProtocolType transportProtocolType) {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public CallbackHandler getCallbackHandler() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    /**
     * getHostName throws here too; setHostName sets the general part's host name, as setName does.
     */
    public String getHostName() {
        throw new IllegalAccessError(
                "This method should not be called for the new modular webservice configuration!"
                        + "The inheritance of IWebServiceConfig is "
                        + "just kept for compatibility reasons and should be removed!");
    }

    @Override
    public void setHostName(String hostName) {
        // Like setName, this changes only the stored host name; the address built in the general
        // part's constructor is kept.
        generalConfigurationPart.setHostName(hostName);
    }
}
