package de.dortario.commservices.cxfintegration.webservice.tracker;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.Activator;
import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.utils.WSUtils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.pmw.tinylog.Logger;

/**
 * This {@link AbstractWebServiceTrackerCustomizer} class is to be implemented
 * if a WebService is to be started using this CXFIntegration-Bundle. In the
 * {@link #setUp()}-method, the construction of the {@link IWebServiceConfig}
 * needs to be defined.
 *
 */
public abstract class AbstractWebServiceTrackerCustomizer implements ServiceTrackerCustomizer<IWebService, IWebService> {

	protected final BundleContext context;
	private IWebServiceConfig config;

	/**
	 * This is the {@link AbstractWebServiceTrackerCustomizer} constructor
	 * taking a {@link BundleContext} to be used for getting
	 * {@link BundleResource}-references. The config created by
	 * {@link #setUp()} is published in the basis framework.
	 * 
	 * Tip: If this customizer is part of a bundle, use the {@link BundleContext}
	 * given to the whole bundle.
	 * 
	 * @param ctx the {@link BundleContext} used for services and resources
	 */
	public AbstractWebServiceTrackerCustomizer(BundleContext ctx) {
		this.context = ctx;
		// setUp() is called from this constructor, so an overriding subclass runs it before its
		// own fields are initialised; it may use only the context set just above.
		this.config = this.setUp();
		if (this.config != null) {
			Logger.info("[TRACKER] WebserviceConfig created for {0}", this.config.getName());
			try {
				// The config is published under a fixed path, so every customizer built in the
				// same framework writes to the same variable. Failures are printed and swallowed,
				// leaving the object constructed.
				Activator.basisFramework.setVariable(WSUtils.CXF_INTEGRATION_WEB_SERVICE_VARIABLE_KEY, config, false, true);
				Logger.trace("[TRACKER] WebServiceConfig published in {0}", WSUtils.CXF_INTEGRATION_WEB_SERVICE_VARIABLE_KEY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Logger.warn("[TRACKER] WebServiceConfig was null, so no webservice was started for this config.");
		}
	}

	/**
	 * This method needs to instantiate the IWebServiceConfig.
	 * 
	 * @return An IWebServiceConfig for the web service or <code>null</code> if
	 *         no web service should be started.
	 */
	public abstract IWebServiceConfig setUp();

	/**
	 * This is a helper method to ensure that every part of this bundle uses the
	 * right {@link BundleContext} instance.
	 * 
	 * @param localResource the path of the resource inside the bundle
	 * @return The {@link BundleResource} reference for the given local resource.
	 */
	protected BundleResource getBundleResource(String localResource) {
		return new BundleResource(this.context, localResource);
	}

	@Override
	public IWebService addingService(ServiceReference<IWebService> reference) {
		// A null result here makes the tracker ignore this reference.
		IWebService result = this.context.getService(reference);
		return result;
	}

	@Override
	public void modifiedService(ServiceReference<IWebService> reference, IWebService service) {
		// Releasing and re-acquiring keeps the usage count balanced at one per tracked reference;
		// the returned object is discarded, so the tracked service stays the one from
		// addingService.
		this.context.ungetService(reference);
		this.context.getService(reference);
	}

	@Override
	public void removedService(ServiceReference<IWebService> reference, IWebService service) {
		// Balances the getService call made in addingService so the framework can free the
		// service.
		this.context.ungetService(reference);
	}

}
