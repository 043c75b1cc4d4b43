package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.utils.DumpMessageInInterceptor;
import de.dortario.commservices.cxfintegration.utils.DumpMessageOutInterceptor;
import de.dortario.commservices.cxfintegration.utils.LoggingInInterceptorWithRemoteAddress;

import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;

/**
 * This configuration part can be used to setup the used logging mechanisms
 * for the given service.
 * 
 */
public class LoggingConfigurationPart extends WebserviceConfigurationPartAdapter {

    /** The interceptor for logging incoming messages */
    private LoggingInInterceptor loggingInInterceptor = null;

    /** The interceptor for logging outgoing messages */
    private LoggingOutInterceptor loggingOutInterceptor = null;
    
    /** The interceptors dumping incoming and outgoing messages */
    private DumpMessageInInterceptor dumpMessageInInterceptor;
    private DumpMessageOutInterceptor dumpMessageOutInterceptor;

    /**
     * Creates a LoggingConfigurationPart with pretty logging.
     */
    public LoggingConfigurationPart() {
        this(true);
    }

    /**
     * Creates a LoggingConfigurationPart with the given pretty logging option.
     */
    public LoggingConfigurationPart(boolean prettyPrint) {
        // The in interceptor also logs the remote address. The pretty flag is set separately on
        // each logger because the constructors here do not take it.
        loggingInInterceptor = new LoggingInInterceptorWithRemoteAddress();
        loggingInInterceptor.setPrettyLogging(prettyPrint);
        loggingOutInterceptor = new LoggingOutInterceptor();
        loggingOutInterceptor.setPrettyLogging(prettyPrint);
        
        dumpMessageInInterceptor = new DumpMessageInInterceptor(prettyPrint);
        dumpMessageOutInterceptor = new DumpMessageOutInterceptor(prettyPrint);

        initInterceptors();
    }


    /**
     * Creates a LoggingConfigurationPart with the given pretty logging option
     * and the given size limit for the logged messages.
     */
    public LoggingConfigurationPart(boolean prettyPrint, int limit) {
        // The limit caps the size of each logged and dumped message, on both the logging and the
        // dump interceptors.
        loggingInInterceptor = new LoggingInInterceptorWithRemoteAddress(limit);
        loggingInInterceptor.setPrettyLogging(prettyPrint);
        loggingOutInterceptor = new LoggingOutInterceptor(limit);
        loggingOutInterceptor.setPrettyLogging(prettyPrint);
        
        dumpMessageInInterceptor = new DumpMessageInInterceptor(prettyPrint, limit);
        dumpMessageOutInterceptor = new DumpMessageOutInterceptor(prettyPrint, limit);

        initInterceptors();
    }



    private void initInterceptors() {
        addInInterceptor(loggingInInterceptor);
        // The same logging instances also serve the fault chains, so faults get logged too. The
        // dump interceptors are added to the normal chains only.
        addInFaultInterceptor(loggingInInterceptor);
        addOutInterceptor(loggingOutInterceptor);
        addOutFaultInterceptor(loggingOutInterceptor);
        
        addInInterceptor(dumpMessageInInterceptor);
        addOutInterceptor(dumpMessageOutInterceptor);
    }
    
    @Override
    public void applyOnEndpoint(Endpoint endpoint) {
        // These interceptors go on the endpoint, not on the bus, so they apply only to this
        // service.
        addAllConfiguredInterceptors(endpoint);
    }
}
