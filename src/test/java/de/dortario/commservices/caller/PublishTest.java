/*
 * Checks three ways a caller bundle gets an Echo service published: a modular config, a
 * JavaFirstConfig reached at the gaentwurf.server.port port, and an
 * AbstractWebServiceTrackerCustomizer whose setUp supplies the config. Each test runs a CallerJob
 * inside the caller bundle, calls the endpoint over HTTP and, where checked, requires exactly one
 * org.apache.cxf.endpoint.Server service.
 */
package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortario.commservices.caller.service.Echo;
import de.dortario.commservices.cxfintegration.Activator;
import de.dortario.commservices.cxfintegration.utils.EagleUtil;
import de.dortario.commservices.cxfintegration.webservice.JavaFirstConfig;
import de.dortario.commservices.cxfintegration.webservice.config.ModularWebServiceConfigFactory;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPServiceTransportConfigurationPart;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;
import de.dortario.commservices.cxfintegration.webservice.tracker.AbstractWebServiceTrackerCustomizer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.junit.jupiter.api.Test;

class PublishTest {

	@Test
	void publishesAModularConfigSentAsEvent() throws Exception {
		int port = Equinox.freePort();
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishModular.class, port);
			assertTrue(Equinox.call("http://localhost:" + port + "/modular", "echo", "modular", null).contains("Echo: modular"));
			// A single publish must register exactly one Server service.
			assertEquals(1, equinox.services("org.apache.cxf.endpoint.Server", null).length);
		}
	}

	public static class PublishModular extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			publish(new ModularWebServiceConfigFactory("modular", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0])).createWebserviceConfig());
			return null;
		}
	}

	@Test
	void publishesAJavaFirstConfigAtTheServerPortWithItsInterceptorsAndCallbackHandler() throws Exception {
		int port = Equinox.freePort();
		// The JavaFirstConfig has no transport part, so it is reached at this port. The property
		// is cleared in finally so other tests don't inherit it.
		System.setProperty("gaentwurf.server.port", String.valueOf(port));
		try (Equinox equinox = new Equinox(true)) {
			// No port argument is passed. The returned list is filled by the job's interceptors
			// while the HTTP call below runs.
			List<?> seen = (List<?>) equinox.inCaller(PublishJavaFirst.class);
			assertTrue(Equinox.call("http://localhost:" + port + "/plain", "echo", "plain", null).contains("Echo: plain"));
			// Exactly one entry per direction: the in interceptor found the same handler object on
			// the endpoint and the Eagle interceptor on the bus, and the out interceptor ran once.
			assertEquals(List.of("in: handler on endpoint, Eagle on bus", "out"), seen);
			assertEquals(1, equinox.services("org.apache.cxf.endpoint.Server", null).length);
		} finally {
			System.clearProperty("gaentwurf.server.port");
		}
	}

	public static class PublishJavaFirst extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			List<String> seen = new CopyOnWriteArrayList<String>();
			// The handler does nothing. Only its identity matters, since the in interceptor
			// compares the endpoint property with == to this object.
			CallbackHandler handler = callbacks -> {
			};
			JavaFirstConfig config = new JavaFirstConfig("plain");
			config.setInterfaze(Echo.class);
			config.setServiceImplementation(new Echo.Impl());
			config.setCallbackHandler(handler);
			// Runs at PRE_INVOKE on each request and records whether the configured callback
			// handler is visible as the ws-security.callback-handler property and whether the bus
			// has an EagleInterceptor.
			config.getAdditionalInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.PRE_INVOKE) {
				@Override
				public void handleMessage(Message message) {
					boolean eagle = message.getExchange().getBus().getInInterceptors().stream().anyMatch(i -> i instanceof EagleUtil.EagleInterceptor);
					seen.add("in: handler " + (message.getContextualProperty("ws-security.callback-handler") == handler ? "on endpoint" : "missing")
							+ (eagle ? ", Eagle on bus" : ""));
				}
			});
			// Runs at PRE_STREAM on each response, so "out" appears once per call.
			config.getAdditionalOutInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.PRE_STREAM) {
				@Override
				public void handleMessage(Message message) {
					seen.add("out");
				}
			});
			publish(config);
			return seen;
		}
	}

	@Test
	void trackerCustomizerPublishesItsSetUpConfigAndNothingForNull() throws Exception {
		int port = Equinox.freePort();
		try (Equinox equinox = new Equinox(true)) {
			// setUp returns null, so the customizer must publish nothing, and the job counts zero
			// events on the publish topic.
			assertEquals(0, equinox.inCaller(CustomizeNothing.class));
			equinox.inCaller(Customize.class, port);
			assertTrue(Equinox.call("http://localhost:" + port + "/tracked", "echo", "tracked", null).contains("Echo: tracked"));
		}
	}

	public static class Customize extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			// The customizer is only constructed here, and the later HTTP call shows that this
			// alone gets setUp's config published.
			new AbstractWebServiceTrackerCustomizer(context()) {
				@Override
				public IWebServiceConfig setUp() {
					// The bundle resource must belong to the customizer's own context and resolve
					// to a bundleentry URL with the caller bundle's id.
					assertSame(context, getBundleResource("keystores/cherry.jks").getBundleContext());
					assertTrue(getBundleResource("keystores/cherry.jks").getResourceURL().toString().startsWith("bundleentry://" + context.getBundle().getBundleId()));
					return new ModularWebServiceConfigFactory("tracked", "localhost", Echo.class, new Echo.Impl(),
							new HTTPServiceTransportConfigurationPart((Integer) args[0])).createWebserviceConfig();
				}
			};
			return null;
		}
	}

	public static class CustomizeNothing extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			List<Object> events = new CopyOnWriteArrayList<Object>();
			// Every event on this topic is collected, so a publish for the null config would raise
			// the count.
			Activator.register("WebAudraga/CXFIntegration/WebService", events::add);
			new AbstractWebServiceTrackerCustomizer(context()) {
				@Override
				public IWebServiceConfig setUp() {
					return null;
				}
			};
			try {
				// Waits 500 ms to give any wrongly sent event time to arrive. If interrupted, the
				// flag is restored and the count is returned anyway.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return events.size();
		}
	}
}
