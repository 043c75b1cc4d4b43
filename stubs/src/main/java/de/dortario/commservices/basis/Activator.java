// STAND-IN for the maker's "basis" framework bundle and constants, which cannot be had here (see README).
package de.dortario.commservices.basis;

import de.dortario.commservices.basis.interfaces.IBasisFramework;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * STAND-IN for the activator of the maker's basis framework bundle: registers the
 * {@link IBasisFramework} service.
 */
public class Activator implements BundleActivator {

	private ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker;

	@Override
	public void start(BundleContext context) {
		eventAdminTracker = new ServiceTracker<EventAdmin, EventAdmin>(context, EventAdmin.class, null);
		eventAdminTracker.open();
		context.registerService(IBasisFramework.class, new BasisFramework(eventAdminTracker), null);
	}

	@Override
	public void stop(BundleContext context) {
		eventAdminTracker.close();
	}
}
