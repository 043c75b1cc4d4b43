package de.dortario.commservices.cxfintegration;

import de.dortario.commservices.cxfintegration.interfaces.ICXFIntegration;
import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.utils.WSUtils;
import de.dortario.commservices.cxfintegration.webservice.WebService;
import de.dortario.commservices.cxfintegration.webservice.config.IModularWebServiceConfig;

import java.util.Dictionary;
import java.util.Hashtable;

import org.apache.cxf.endpoint.Server;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.pmw.tinylog.Logger;

/**
 * The Main Class of the CXFIntegration bundle. It listens for webservice configurations
 * sent as events and registers the described webservices.
 */
public class CXFIntegration implements ICXFIntegration {
	/** The static instance of the CXFIntegration; Activator.stop drops it with its event handler registration */
	static CXFIntegration instance = null;
	
	/** This {@link EventHandler} is needed to catch events and register interfaces, serviceimplementations into webservices */
	private EventHandler webserviceHandler = new EventHandler(){

		/* (non-Javadoc)
		 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
		 */
		@Override
		public void handleEvent(Event event) {
			Logger.debug("[CXFIntegration] EVENT CAUGHT: " + event);
			// A missing DATA property gives null: null fails the instanceof below and then throws
			// in the else branch.
			IWebServiceConfig config = (IWebServiceConfig) event.getProperty("DATA");
			
			// Modular configs build their own web service; the resulting CXF Server is published
			// as an OSGi service so others can find it.
			if (config instanceof IModularWebServiceConfig){
				IModularWebServiceConfig modularConfig = (IModularWebServiceConfig) config;
				
				IWebService service = modularConfig.createWebservice();
				Server server = service.register();
				Logger.info("[CXFIntegration] Registering Webservice with context: '" + Activator.context + "'");
				// The registration is not kept, so it is never unregistered explicitly.
				Activator.context.registerService(Server.class.getName(), server, null);
			} else{
			
				Logger.debug("[WEBSERVICE] WebserviceInterface = " + config.getInterfaze().getName());
				Logger.debug("[WEBSERVICE] WebserviceImplementation = " + config.getServiceImplementation().getClass().getName());
				Logger.debug("[WEBSERVICE] WebserviceName = " + config.getName());
				Logger.debug("[WEBSERVICE] UsedTransportProtocol = " + config.getTransportProtocolType());
				
				// Plain configs are registered directly, and the returned Server is not published.
				IWebService service = new WebService(Activator.context, config);
				service.register();
			}
		}
	};
	
	/**
	 * Constructor for the CXFIntegration Class
	 * It currently only registers the {@link EventHandler} for the {@link IWebService}
	 * registering
	 */
	private CXFIntegration() {
		// Runs inside getInstance, so Activator.context must already be set or this throws
		// NullPointerException.
		Dictionary<String, String> props = new Hashtable<String, String>();
		// Senders must post to exactly this topic for their configs to be picked up.
		props.put(EventConstants.EVENT_TOPIC, WSUtils.CXF_INTEGRATION_WEB_SERVICE_VARIABLE_KEY);
		Activator.context.registerService(EventHandler.class, webserviceHandler, props);
	}

	/**
	 * A static method for getting the instance of this class.
	 * It ensures that there is only one instance of {@link CXFIntegration}
	 * available
	 *
	 * @return The instance of {@link CXFIntegration}
	 */
	public static synchronized CXFIntegration getInstance() {
		// Synchronized so concurrent first calls cannot register the event handler twice.
		if(instance == null)
			instance = new CXFIntegration();
		return instance;
	}
}
