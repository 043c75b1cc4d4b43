/*
 * Loads a properties file that a BundleResource points to, and rewrites path-valued entries into
 * URLs resolved against the bundle. It also finds bundle resources by path. The combined loader
 * chains loading and path conversion, skipping conversion when loading gives null. Resource lookup
 * searches the bundle's own entries first, then its class-loader resources, and resolves the first
 * match through FileLocator.
 */
package de.dortario.commservices.cxfintegration.utils;

import de.dortario.commservices.basis.resources.BundleResource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class OSGiResourceUtils {
	private static final Logger logger = Logger.getLogger(OSGiResourceUtils.class.getCanonicalName());

	public static Properties loadPropertiesAndFixFilePathsUsingBundleResource(BundleResource bundleResource) {
		if (bundleResource == null) {
			throw new IllegalArgumentException("The argument 'bundleResource' must not be null!");
		}
		
		// Null when the file cannot be located or read, and then passed on as null without
		// conversion.
		Properties result = loadPropertiesUsingBundleResource(bundleResource);
		if (result != null) {
			convertAllFilePathsToBundleEntryURLs(bundleResource, result);
		}
		return result;
	}
	
	public static void convertAllFilePathsToBundleEntryURLs(BundleResource bundleResource, Properties properties) {
		if (bundleResource == null) {
			throw new IllegalArgumentException("The argument 'bundleResource' must not be null!");
		}
		if (properties == null) {
			throw new IllegalArgumentException("The argument 'result' must not be null!");
		}
		
		// stringPropertyNames returns a set that is not backed by the table, so setProperty inside
		// the loop is allowed. Only keys whose values are strings are visited.
		for (String stringKey : properties
				.stringPropertyNames()) {
			// Matches ".file" anywhere in the key, so "ssl.keystore.file" and "log.filename" both
			// count.
			if (stringKey.contains(".file")) { // TODO: Allow for other keywords to identify path properties...
				String filepath = properties.getProperty(stringKey);
				URL fileURL = bundleResource.resolveOtherLocalResource(filepath);
				// A path that cannot be resolved keeps its original value.
				if (fileURL != null) {
					properties.setProperty(stringKey, fileURL.toString());
				}
			}
		}
	}

	public static Properties loadPropertiesUsingBundleResource(BundleResource bundleResource) {
		if (bundleResource == null) {
			throw new IllegalArgumentException("The argument 'bundleResource' must not be null!");
		}
		
		Properties result = new Properties();
		URL propFilePathURL = bundleResource.getResourceURL();

		// Both a missing URL and a read error give null rather than an empty Properties.
		if (propFilePathURL != null) {
			try (InputStream inStream = propFilePathURL.openStream()) {
				result.load(inStream);
			} catch (IOException e) {
				logger.warning("Could not load properties-file at URL: '" + propFilePathURL
						+ "'! Returning null instead.");
				logger.throwing(OSGiResourceUtils.class.getCanonicalName(), "loadPropertiesUsingBundleResource", e);
				return null;
			}
		} else {
			logger.warning("Could not convert properties-filepath  '" + bundleResource.getLocalResource()
					+ "' to URL! Returning null instead.");
			return null;
		}
		return result;
	}

	public static URL getBundleResourceURL(BundleResource bundleResource) throws IOException {
		if (bundleResource == null) {
			throw new IllegalArgumentException("The argument 'bundleResource' must not be null!");
		}
		return getBundleResourceURL(bundleResource.getBundleContext().getBundle(), "/",
				bundleResource.getLocalResource());
	}

	/**
	 * findEntries searches the bundle and its fragments recursively from the pathSeparator root
	 * for names matching resourcePath. getResources goes through the bundle's class loader and is
	 * tried only when that search finds nothing.
	 */
	public static URL getBundleResourceURL(Bundle bundle, String pathSeparator, String resourcePath) throws IOException {
		URL resourceURL = null;

		Enumeration<?> emtlFiles = bundle.findEntries(pathSeparator, resourcePath, true);
		if (emtlFiles != null && emtlFiles.hasMoreElements()) {
			resourceURL = (URL) emtlFiles.nextElement(); // Only handle first file
		}
		if (resourceURL == null) {
			Enumeration<?> resources = bundle.getResources(resourcePath);
			if (resources != null && resources.hasMoreElements()) {
				resourceURL = (URL) resources.nextElement(); // Only handle first file
			}
		}

		if (resourceURL != null) {
			// FileLocator.resolve turns a bundle URL into one Java can open natively, such as a
			// file: or jar: URL.
			resourceURL = FileLocator.resolve(resourceURL);
		}
		return resourceURL;
	}
}
