package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.databinding.AUTEGOutInterceptor;

import org.apache.cxf.Bus;
import org.apache.cxf.databinding.DataBinding;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

/**
 * This class represents a configuration part, which can contain a data binding.
 * Its intention is, to set a data binding in a {@link JaxWsServerFactoryBean}.
 * Also, it will manipulate the given bus to describe the activation of the AUTEG.
 * 
 */
public class DataBindingConfigurationPart extends
        WebserviceConfigurationPartAdapter {

    /** The data binding, which will be set */
    private final DataBinding dataBinding;

    /**
     * Null value is allowed, indicating that no data binding was desired.
     * 
     * @param dataBinding
     */
    public DataBindingConfigurationPart(DataBinding dataBinding) {
        // A null binding is kept as is, so applyOnServerFactory passes null to the factory bean
        // and applyOnBus adds no interceptor.
        this.dataBinding = dataBinding;
    }

    @Override
    public void applyOnServerFactory(JaxWsServerFactoryBean sf) {
        sf.setDataBinding(dataBinding);
    }

    @Override
    public void applyOnBus(Bus bus) {
        // The out interceptor is added only when a binding was given. Each call adds one more
        // instance to the bus, so applying twice registers it twice.
        if (getDataBinding() != null) {
            // add the autegoutinterceptor to the list of out interceptors
            bus.getOutInterceptors().add(new AUTEGOutInterceptor(null));
        }
    }

    /**
     * @return the dataBinding
     */
    public DataBinding getDataBinding() {
        return dataBinding;
    }

}
