package de.dortario.commservices.caller;

import de.dortario.commservices.caller.service.Echo;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Function;

import javax.net.ssl.SSLContext;

import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * An in-process Equinox with the Eclipse runtime, EventAdmin, the basis stand-in, this bundle
 * (target/classes) and the tests' caller bundle (target/test-classes), set up as the README's
 * start command does.
 */
final class Equinox implements AutoCloseable {
	/**
	 * %1$s repeats the operation name in the closing tag; the namespace is the caller's service
	 * package.
	 */
	static final String SOAP = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ "<c:%s xmlns:c=\"http://service.caller.commservices.dortario.de/\"><arg0>%s</arg0></c:%1$s></soap:Body></soap:Envelope>";
	private static final String BUNDLES = System.getProperty("bundles.dir", "target/bundles");
	private static final String[] RUNTIME = { "org.eclipse.equinox.common", "org.eclipse.core.jobs",
			"org.eclipse.equinox.registry", "org.eclipse.equinox.preferences", "org.osgi.service.prefs",
			"org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime" };

	final Framework framework;
	final BundleContext context;
	final Bundle basis, cxfIntegration, caller;

	/** @param startBasis whether the basis stand-in is started before this bundle */
	Equinox(boolean startBasis) throws Exception {
		// Fresh temporary storage, cleaned on first init, so no bundle state carries over between
		// tests.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
				Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("equinox").toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
				"osgi.parentClassloader", "app", "osgi.compatibility.bootdelegation", "true",
				// one copy of the service types for the caller bundle and the test's clients
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "de.dortario.commservices.caller.service"));
		framework.start();
		context = framework.getBundleContext();
		List<Bundle> runtime = new ArrayList<Bundle>();
		// All runtime bundles are installed before any starts, so each can resolve against the
		// others.
		for (String name : RUNTIME) {
			runtime.add(install(BUNDLES + "/" + name + ".jar"));
		}
		for (Bundle bundle : runtime) {
			// Honors each bundle's lazy activation policy instead of forcing activation.
			bundle.start(Bundle.START_ACTIVATION_POLICY);
		}
		install(BUNDLES + "/org.apache.felix.eventadmin.jar").start();
		basis = install(BUNDLES + "/de.dortario.commservices.basis.jar");
		// Leaving basis stopped lets a test check that this bundle waits for it.
		if (startBasis) {
			basis.start();
		}
		// Installed by reference from the build directories, so the current classes run without
		// packaging.
		cxfIntegration = install("target/classes");
		cxfIntegration.start();
		caller = install("target/test-classes");
		caller.start();
	}

	private Bundle install(String path) throws Exception {
		return context.installBundle("reference:" + new File(path).getAbsoluteFile().toURI());
	}

	/** Runs the job in the caller bundle, with that bundle's view of the classes. */
	@SuppressWarnings("unchecked")
	Object inCaller(Class<? extends CallerJob> job, Object... args) throws Exception {
		// Loaded through the caller bundle so the job runs with that bundle's classes; cast to
		// Function, which both sides share from the JDK.
		return ((Function<Object[], Object>) caller.loadClass(job.getName()).getConstructor().newInstance()).apply(args);
	}

	ServiceReference<?>[] services(String clazz, String filter) throws Exception {
		ServiceReference<?>[] references = context.getAllServiceReferences(clazz, filter);
		// getAllServiceReferences gives null, not an empty array, when nothing matches.
		return references == null ? new ServiceReference<?>[0] : references;
	}

	/** Waits until this many endpoints are published, each as a {@link Server} service once it is set up. */
	void awaitServers(int count) throws Exception {
		// Gives up after 100 tries of 100 ms, about 10 seconds, without failing; the following
		// assertion reports it.
		for (int tries = 0; services(Server.class.getName(), null).length < count && tries < 100; tries++) {
			Thread.sleep(100);
		}
	}

	static int freePort() throws IOException {
		// Port 0 asks the system for a free port; it is released on return, so something else
		// could take it before use.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Posts the SOAP call of the operation with the argument, waiting for the endpoint to be published. */
	static String call(String url, String operation, String arg, SSLContext ssl) throws Exception {
		HttpClient client = (ssl == null ? HttpClient.newBuilder() : HttpClient.newBuilder().sslContext(ssl)).build();
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "text/xml; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(String.format(SOAP, operation, arg))).build();
		for (int tries = 0;; tries++) {
			try {
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
				// A 404 means the endpoint is not published yet; after 100 retries the body is
				// returned anyway.
				if (response.statusCode() != 404 || tries > 100) {
					return response.body();
				}
			} catch (ConnectException e) {
				if (tries > 100) {
					throw e;
				}
			}
			Thread.sleep(100);
		}
	}

	/** A JAX-WS client of the caller's service, with WS-Security out and in actions where given. */
	static Echo client(String url, Map<String, Object> securityOut, Map<String, Object> securityIn) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setAddress(url);
		if (securityOut != null) {
			factory.getOutInterceptors().add(new WSS4JOutInterceptor(securityOut));
		}
		if (securityIn != null) {
			factory.getInInterceptors().add(new WSS4JInInterceptor(securityIn));
		}
		return factory.create(Echo.class);
	}

	/** Stops the endpoints, which outlive the framework, and the framework. */
	@Override
	public void close() throws Exception {
		// Servers are destroyed first, since the endpoints outlive the framework and would keep
		// their ports bound.
		for (ServiceReference<?> reference : services(Server.class.getName(), null)) {
			((Server) context.getService(reference)).destroy();
		}
		framework.stop();
		framework.waitForStop(10000);
		// The default bus is shut down too, so the next test's framework starts with fresh CXF
		// state.
		BusFactory.getDefaultBus().shutdown(true);
	}
}
