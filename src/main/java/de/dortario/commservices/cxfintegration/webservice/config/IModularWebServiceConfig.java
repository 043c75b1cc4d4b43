package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.interfaces.IApplicableConfigurationPart;
import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart;

import java.util.List;

/**
 * This interface is an extension of the {@link IWebServiceConfig} interface, which
 * allows the decomposition of the configurations in so called
 * WebServiceConfigurationParts.
 * 
 */
public interface IModularWebServiceConfig extends IWebServiceConfig, IApplicableConfigurationPart {

    /**
     * Creates a webservice using this webserviceconfig class as configuration.
     * 
     * @return  The created webservice.
     */
    public IWebService createWebservice();
    
    /**
     * Returns the list of configuration parts.
     * 
     * @return  The list of configuration parts, which contain the real
     *          configuration options.
     */
    public List<IWebServiceConfigurationPart> getConfigurationParts();
    
    
    /**
     * Adds the given configuration part to the set of configuration
     * parts.
     * 
     * @param part
     */
    public void addConfigurationPart(IWebServiceConfigurationPart part);
}
