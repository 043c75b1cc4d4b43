package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.utils.EagleUtil;

import org.apache.cxf.Bus;

/**
 * This class represents a configuration part that enables the Eagle
 * functionality.
 * 
 */
public class EagleConfigurationPart extends WebserviceConfigurationPartAdapter {

    public EagleConfigurationPart() {
    }

    @Override
    public void applyOnBus(Bus bus) {
        // This acts on the bus and not on the endpoint, so each service sharing that bus gets the
        // interceptors EagleUtil registers.
        EagleUtil.getInstance().registerEagleInterceptors(bus);
    }
}
