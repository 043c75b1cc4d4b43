/*
 * Starts a real Equinox framework and checks how the CXFIntegration bundle announces itself and
 * how it survives restarts of basis and of itself. It also checks how its static resource and
 * event helpers behave. Jobs run inside the caller bundle through Equinox.inCaller, and
 * try-with-resources closes each framework and destroys its endpoints.
 */
package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.Activator;
import de.dortario.commservices.cxfintegration.utils.OSGiResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

class ActivatorTest {
	private static final String CXF_INTEGRATION = "de.dortario.commservices.cxfintegration.interfaces.ICXFIntegration";

	@Test
	void registersTheServiceOnceWhenTheBasisFrameworkComesAfterOrBefore() throws Exception {
		// false leaves basis installed but stopped, so no ICXFIntegration service exists until
		// basis is started.
		try (Equinox equinox = new Equinox(false)) {
			assertEquals(0, equinox.services(CXF_INTEGRATION, null).length);
			equinox.basis.start();
			assertEquals(1, equinox.services(CXF_INTEGRATION, null).length);
			// Stopping and restarting basis must not add a second registration: the count stays 1.
			equinox.basis.stop();
			equinox.basis.start();
			assertEquals(1, equinox.services(CXF_INTEGRATION, null).length);
			// Exactly one event handler must listen on the webservice topic after the restart.
			assertEquals(1, equinox.services("org.osgi.service.event.EventHandler",
					"(event.topics=WebAudraga/CXFIntegration/WebService)").length);

			equinox.cxfIntegration.stop();
			// The class is loaded through the bundle itself so the static field read is the one
			// the running bundle set; stopping must leave it null.
			assertNull(equinox.cxfIntegration.loadClass("de.dortario.commservices.cxfintegration.Activator").getField("context").get(null));

			// after a restart the bundle listens again and publishes what it is sent
			equinox.cxfIntegration.start();
			int port = Equinox.freePort();
			// The port is handed to the job as its argument; Equinox.call retries on 404 and on
			// refused connections until the endpoint appears.
			equinox.inCaller(PublishTest.PublishModular.class, port);
			assertTrue(Equinox.call("http://localhost:" + port + "/modular", "echo", "again", null).contains("Echo: again"));
		}
		try (Equinox equinox = new Equinox(true)) {
			assertEquals(1, equinox.services(CXF_INTEGRATION, null).length);
		}
	}

	@Test
	void helpersFindResourcesAndRegisterEventHandlersInTheRunningFramework() throws Exception {
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(UseActivatorHelpers.class);
		}
	}

	public static class UseActivatorHelpers extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			Bundle caller = context().getBundle();
			// The helper must return the same bundles, in the same order, as the caller's own
			// context.
			assertArrayEquals(context().getBundles(), Activator.getAllInstalledBundles());
			// The any-bundle lookup must find the keystore yet give null for
			// merlin/merlin.properties, which the caller bundle does hold, as the by-name lookup
			// right after shows.
			assertOpens(Activator.getResourceURLInAnyBundle("keystores/cherry.jks"));
			assertNull(Activator.getResourceURLInAnyBundle("merlin/merlin.properties"));
			assertOpens(Activator.getResourceURLByBundleName(caller.getSymbolicName(), "merlin/merlin.properties"));
			assertNull(Activator.getResourceURLByBundleName(caller.getSymbolicName(), "merlin/missing.properties"));
			// The one-argument getResourceURL behaves the same way; the caller's merlin files are
			// reached only by bundle id or Bundle.
			assertOpens(Activator.getResourceURL("keystores/truststore.jks"));
			assertNull(Activator.getResourceURL("merlin/merlin.properties"));
			assertOpens(Activator.getResourceURL(caller.getBundleId(), "merlin/merlin.properties"));
			assertOpens(Activator.getResourceURL(caller, "merlin/paths.properties"));
			assertNull(Activator.getResourceURL(caller, "merlin/missing.properties"));

			List<String> topics = new CopyOnWriteArrayList<String>();
			// The handler is registered for one topic only. sendEvent delivers synchronously, so
			// by the assert the handler has run, and the caller/other event must not have reached
			// it.
			Activator.register("caller/wanted", event -> topics.add(event.getTopic()));
			EventAdmin eventAdmin = context().getService(context().getServiceReference(EventAdmin.class));
			eventAdmin.sendEvent(new Event("caller/other", Map.of()));
			eventAdmin.sendEvent(new Event("caller/wanted", Map.of()));
			assertEquals(List.of("caller/wanted"), topics);
			return null;
		}
	}

	@Test
	void resourceUtilsLoadPropertiesAndTurnFilePathsIntoBundleURLs() throws Exception {
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(UseResourceUtils.class);
		}
	}

	public static class UseResourceUtils extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			BundleResource paths = resource("merlin/paths.properties");
			assertEquals("keystores/cherry.jks", OSGiResourceUtils.loadPropertiesUsingBundleResource(paths).getProperty("store.file"));
			// The fixing variant turns the existing relative path into a URL that opens. It leaves
			// the path to a missing file and the key named plain unchanged.
			Properties fixed = OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(paths);
			assertOpens(toURL(fixed.getProperty("store.file")));
			assertEquals("keystores/missing.jks", fixed.getProperty("missing.file"));
			assertEquals("keystores/cherry.jks", fixed.getProperty("plain"));
			try {
				URL resolved = OSGiResourceUtils.getBundleResourceURL(paths);
				// Expected to be a file: URL, since the caller bundle is installed by reference
				// from a directory.
				assertEquals("file", resolved.getProtocol());
				assertOpens(resolved);
				assertNull(OSGiResourceUtils.getBundleResourceURL(resource("merlin/missing.properties")));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			assertNull(OSGiResourceUtils.loadPropertiesUsingBundleResource(resource("merlin/missing.properties")));
			assertNull(OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(resource("merlin/missing.properties")));
			// All three utilities refuse null with IllegalArgumentException, while a missing
			// resource gives null.
			assertThrows(IllegalArgumentException.class, () -> OSGiResourceUtils.loadPropertiesUsingBundleResource(null));
			assertThrows(IllegalArgumentException.class, () -> OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(null));
			assertThrows(IllegalArgumentException.class, () -> OSGiResourceUtils.getBundleResourceURL((BundleResource) null));
			return null;
		}

		private static URL toURL(String url) {
			try {
				return new URL(url);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Fails, naming the URL, unless it is non-null and its stream opens; the stream is closed
	 * right away.
	 */
	static void assertOpens(URL url) {
		assertNotNull(url);
		try (InputStream in = url.openStream()) {
			assertNotNull(in);
		} catch (IOException e) {
			throw new AssertionError(url + " does not open", e);
		}
	}
}
