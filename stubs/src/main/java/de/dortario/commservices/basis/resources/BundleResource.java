// STAND-IN for the maker's "basis" framework bundle and constants, which cannot be had here (see README).
package de.dortario.commservices.basis.resources;

import java.net.URL;

import org.osgi.framework.BundleContext;

/**
 * STAND-IN for the maker's bundle resource reference: a path inside the bundle of the given
 * context.
 */
public class BundleResource {

	private final BundleContext bundleContext;
	private final String localResource;

	public BundleResource(BundleContext bundleContext, String localResource) {
		this.bundleContext = bundleContext;
		this.localResource = localResource;
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}

	public String getLocalResource() {
		return localResource;
	}

	/**
	 * @return the URL of this resource's entry in its bundle, or null if there is none
	 */
	public URL getResourceURL() {
		return resolveOtherLocalResource(localResource);
	}

	/**
	 * @return the URL of another entry of the same bundle, or null if there is none
	 */
	public URL resolveOtherLocalResource(String otherLocalResource) {
		return otherLocalResource == null ? null : bundleContext.getBundle().getEntry(otherLocalResource);
	}
}
