package de.dortario.commservices.cxfintegration;

import de.dortario.commservices.basis.interfaces.IBasisFramework;
import de.dortario.commservices.cxfintegration.interfaces.ICXFIntegration;

import java.net.URL;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.pmw.tinylog.Logger;

/**
 * Bundle activator: publishes the ICXFIntegration service once an IBasisFramework service is
 * known, and offers static helpers that all read the static context.
 */
public class Activator implements BundleActivator {


	/**
	 * Set in start and cleared in stop; every static helper below throws NullPointerException if
	 * called while the bundle is not started.
	 */
	public static BundleContext context;
	 private ServiceTracker<IBasisFramework, IBasisFramework> basisServiceTracker;
	
	private static CXFIntegration cxfIntegration;

	/**
	 * This class tracks the registration of the {@link IBasisFramework} service and
	 * tries to start this service once it becomes available
	 */
	private class BasisServiceTrackerCustomizer implements ServiceTrackerCustomizer<IBasisFramework, IBasisFramework>
	{
		/**
		 * Called by the tracker, possibly on another thread, when a basis service appears; stores
		 * it in the shared static field and retries the start.
		 */
		@Override
		public IBasisFramework addingService(final ServiceReference<IBasisFramework> reference)
		{
			// The last added basis service wins; removedService never clears this field, so a
			// removed service stays referenced.
			Activator.basisFramework = context.getService(reference);
			tryToStartService();
			return Activator.basisFramework;
		}
		@Override
		public void modifiedService(final ServiceReference<IBasisFramework> reference, final IBasisFramework service){}
		@Override
		public void removedService(final ServiceReference<IBasisFramework> reference, final IBasisFramework service){}
	}
	
	public static IBasisFramework basisFramework = null;

	/** Indicates, if the {@link ICXFIntegration} service has been started */
	 private boolean started = false;
	
	/**
	 * The tracker is opened before the direct lookup, so a service registered in between is still
	 * caught; tryToStartService is synchronized and guarded by started, so the customizer and this
	 * path register ICXFIntegration at most once per activator.
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;

		Logger.trace("[CXFIntegration] CXFIntegration is starting with context: '" + context + "'");

		// The customizer's addingService also runs inside open() for every service already
		// registered.
		basisServiceTracker = new ServiceTracker<IBasisFramework, IBasisFramework>(context, IBasisFramework.class.getName(), new BasisServiceTrackerCustomizer());
		basisServiceTracker.open();
		// Null when no basis service exists yet; the tracker then starts the service later.
		final ServiceReference<IBasisFramework> basisServiceReference = context.getServiceReference(IBasisFramework.class);
		if (basisServiceReference != null){
			basisFramework = context.getService(basisServiceReference);
		}
		tryToStartService();

		Logger.trace("[CXFIntegration] CXFIntegration successfully started with context: '" + context + "'");
	}

	/**
	 * The tracker is not closed and started is not reset; the CXFIntegration singleton is dropped,
	 * since its event handler registration ends with the bundle, so the next start registers a new one.
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		Logger.trace("[CXFIntegration] CXFIntegration is stopping: '" + context + "'");
		
		CXFIntegration.instance = null;
		context = null;

		// Logs "null" because the context was cleared just above.
		Logger.trace("[CXFIntegration] CXFIntegration has been stopped: '" + context + "'");
	}

	/** tries to start the service */
	 private synchronized void tryToStartService(){
		// Needs both a basis framework and a non-null context; getInstance registers the event
		// handler through the context.
		if (!this.started && basisFramework != null){
			
			Logger.debug("[CXFIntegration] Basisframework fetched - starting cxfIntegration");
			cxfIntegration = CXFIntegration.getInstance();
			// No properties are passed, so consumers find the service by interface only.
			context.registerService(ICXFIntegration.class, cxfIntegration, null);
			this.started = true;
			Logger.debug("[CXFIntegration] CXFIntegration Service has been registered");
		}
	}


	// ******************* //
	// Utility methods
	// ******************* //

	//TODO: Check for multithreading

	/**
	 * Returns the current active {@link BundleContext}.
	 *
	 * @return current active {@link BundleContext}.
	 */
	static BundleContext getContext() {
		return context;
	}

	/**
	 * Get an {@link Array} of all installed {@link Bundle}s.
	 * @return all installed {@link Bundle}s.
	 */
	public static Bundle[] getAllInstalledBundles(){
		// Returns every bundle known to the framework, not only the resolved ones.
		return getContext().getBundles();
	}

	/**
	 *
	 * @param resourceFilepath the internal filepath as described in the {@link Class} in {@link Type} {@link String} used by the JVM
	 * @return the {@link URL} to access the resource.
	 */
	public static URL getResourceURLInAnyBundle(final String resourceFilepath){
		//get the current bundle
		final Bundle bundle = getContext().getBundle();
		// getEntry reads only this bundle's own entries, not fragments or the class path, and
		// returns null if nothing matches, despite the method name.
		final URL entry = bundle.getEntry(resourceFilepath);
		return entry;
	}

	/**
	 *
	 * @param bundleSymbolicName The canonical bundle name from plugin.xml
	 * @param resourceFilepath the internal filepath as described in the class in {@link Type} {@link String} used by the JVM
	 * @return the {@link URL} to access the resource.
	 */
	public static URL getResourceURLByBundleName(final String bundleSymbolicName, final String resourceFilepath){

		// Platform.getBundle returns null for an unknown or uninstalled name, which makes the next
		// line throw NullPointerException.
		final Bundle bundle = Platform.getBundle(bundleSymbolicName);
		return getResourceURL(bundle.getBundleId(), resourceFilepath);
	}

	/**
	 * Access a resource provided by the current active bundle.
	 * @param resourceFilepath the internal filepath as described in the class in {@link Type} {@link String} used by the JVM
	 * @return the {@link URL} to access the resource.
	 */
	public static URL getResourceURL(final String resourceFilepath){
		//get the current bundle
		final Bundle bundle = getContext().getBundle();
		// Uses the FileLocator overload, which also searches fragments, unlike
		// getResourceURLInAnyBundle.
		return getResourceURL(bundle, resourceFilepath);
	}

	/**
	 * You can access the {@link Bundle} resources of any installed bundle with this method, if you know the bundleID.
	 * @param bundleId the unique bundle id that can be obtained with {@link Bundle#getBundleId()}
	 * @param resourceFilepath the internal filepath as described in the class in {@link Type} {@link String} used by the JVM
	 * @return the {@link URL} to access the resource.
	 */
	public static URL getResourceURL(final long bundleId, final String resourceFilepath){
		//get the bundle with the given id
		final Bundle bundle = getContext().getBundle(bundleId);
		// getBundle(id) returns null for an unknown id; the call below then receives a null
		// bundle.
		return getResourceURL(bundle, resourceFilepath);
	}


	/**
	 * You can access the {@link Bundle} resources of any installed bundle with this method, if you know the {@link Bundle}.
	 * @param bundle the bundle itself.
	 * @param resourceFilepath the internal filepath as described in the class in {@link Type} {@link String} used by the JVM
	 * @return the {@link URL} to access the resource.
	 */
	public static URL getResourceURL(final Bundle bundle, final String resourceFilepath){
		final Path path = new Path(resourceFilepath);
		// An empty map means no $nl$/$os$/$ws$ variable substitution overrides are passed.
		final URL url = FileLocator.find(bundle, path, Collections.EMPTY_MAP);
		return url;
	}

	/**
	 * Registers the given {@link EventHandler} for the given event topic.
	 * @param topic
	 * @param handler
	 */
	public static void register(String topic, EventHandler handler) {
		// EventAdmin delivers an event only to handlers whose EVENT_TOPIC matches the event topic.
		Dictionary<String, String> props = new Hashtable<String, String>();
		props.put(EventConstants.EVENT_TOPIC, topic);
		// The returned registration is dropped, so the handler stays registered until the bundle
		// stops.
		context.registerService(EventHandler.class, handler, props);
	}
}
