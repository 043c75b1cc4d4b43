// STAND-IN for the maker's "basis" framework bundle and constants, which cannot be had here (see README).
package de.dortario.commservices.basis;

import de.dortario.commservices.basis.interfaces.IBasisFramework;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * STAND-IN for the maker's basis framework service: keeps variables in memory and posts each
 * change through the OSGi EventAdmin.
 */
class BasisFramework implements IBasisFramework {

	private final Map<String, Object> variables = new ConcurrentHashMap<String, Object>();
	private final ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker;

	BasisFramework(ServiceTracker<EventAdmin, EventAdmin> eventAdminTracker) {
		this.eventAdminTracker = eventAdminTracker;
	}

	@Override
	public void setVariable(String name, Object value, boolean persistent, boolean notify) {
		variables.put(name, value);
		if (notify) {
			EventAdmin eventAdmin = eventAdminTracker.getService();
			if (eventAdmin == null) {
				throw new IllegalStateException("No EventAdmin service available to post '" + name + "'");
			}
			eventAdmin.postEvent(new Event(name, Map.of("DATA", value)));
		}
	}
}
