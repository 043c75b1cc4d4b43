/*
 * Publishes the Echo service over HTTPS inside Equinox and checks that only a client presenting
 * the trusted certificate gets a reply. A plain JavaFirstConfig is served on the port taken from
 * the gaentwurf.server.port system property. Modular configs bring their own stores, loaded from
 * bundle resources or merlin properties. Wrong store passwords must make registration throw
 * IllegalStateException.
 */
package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortario.commservices.caller.service.Echo;
import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;
import de.dortario.commservices.cxfintegration.webservice.JavaFirstConfig;
import de.dortario.commservices.cxfintegration.webservice.WebService;
import de.dortario.commservices.cxfintegration.webservice.config.ModularWebServiceConfigFactory;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPSServiceTransportConfigurationPart;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;

/** TLS with required client certificates, served with this bundle's and with the caller's key stores, and refused for a wrong store password. */
class HttpsTest {

	/**
	 * Reads the JKS file straight from the source tree, not through a bundle, with the one
	 * password all test stores share.
	 */
	static KeyStore keyStore(String name) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = Files.newInputStream(Path.of("src/main/resources/keystores", name))) {
			keyStore.load(in, "cherrypass".toCharArray());
		}
		return keyStore;
	}

	/** @param withCertificate whether the client presents the trusted certificate */
	static SSLContext client(boolean withCertificate) throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore("truststore.jks"));
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore("cherry.jks"), "cherrypass".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Without key managers the client offers no certificate, which the server must refuse in
		// the handshake; the trust managers are kept either way so the client still accepts the
		// server.
		ssl.init(withCertificate ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
		return ssl;
	}

	static void assertServesOnlyTrustedClients(String url) throws Exception {
		assertTrue(Equinox.call(url, "echo", "secure", client(true)).contains("Echo: secure"));
		// The refused handshake surfaces from HttpClient as an IOException, not as an HTTP status.
		assertThrows(IOException.class, () -> Equinox.call(url, "echo", "anonymous", client(false)));
	}

	@Test
	void plainConfigIsServedWithThisBundlesKeyStoresOnTheServerPort() throws Exception {
		int port = Equinox.freePort();
		// Set before the framework starts and cleared in finally, so no later test sees the
		// property.
		System.setProperty("gaentwurf.server.port", String.valueOf(port));
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishPlainHttps.class, "plainHttps");
			assertServesOnlyTrustedClients("https://localhost:" + port + "/plainHttps");
			// further services on that port share its TLS, but a wrong store password is refused
			equinox.inCaller(PublishPlainHttps.class, "secondHttps");
			assertServesOnlyTrustedClients("https://localhost:" + port + "/secondHttps");
			equinox.inCaller(RegisterWithWrongPassword.class);
		} finally {
			System.clearProperty("gaentwurf.server.port");
		}
	}

	public static class PublishPlainHttps extends CallerJob {
		static JavaFirstConfig config(String name, String password) {
			JavaFirstConfig config = new JavaFirstConfig(name);
			config.setInterfaze(Echo.class);
			config.setServiceImplementation(new Echo.Impl());
			config.setTransportProtocolType(TransportProtocolType.HTTPS);
			// One password serves both stores; passing a wrong one is what
			// RegisterWithWrongPassword relies on.
			config.setKeyStore("keystores/cherry.jks", password);
			config.setTrustStore("keystores/truststore.jks", password);
			return config;
		}

		@Override
		public Object apply(Object[] args) {
			publish(config((String) args[0], "cherrypass"));
			return null;
		}
	}

	public static class RegisterWithWrongPassword extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			// Registers directly through WebService instead of publish, so the
			// IllegalStateException is thrown into this job rather than into the listening bundle.
			assertThrows(IllegalStateException.class, () -> new WebService(context(), PublishPlainHttps.config("wrongHttps", "wrong")).register());
			return null;
		}
	}

	@Test
	void modularConfigIsServedWithTheCallersStoresOnTheDefaultAndOnAGivenPort() throws Exception {
		int port = Equinox.freePort();
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishModularHttps.class, port);
			// The stores part is given no port, so it is served on the HTTPS default 443, while
			// the merlin part gets the free port.
			assertServesOnlyTrustedClients("https://localhost:443/stores");
			assertServesOnlyTrustedClients("https://localhost:" + port + "/merlin");
		}
	}

	public static class PublishModularHttps extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			publish(new ModularWebServiceConfigFactory("stores", "localhost", Echo.class, new Echo.Impl(),
					new HTTPSServiceTransportConfigurationPart(resource("keystores/cherry.jks"), "cherrypass", "cherrypass",
							resource("keystores/truststore.jks"), "cherrypass")).createWebserviceConfig());
			publish(new ModularWebServiceConfigFactory("merlin", "localhost", Echo.class, new Echo.Impl(),
					HTTPSServiceTransportConfigurationPart.createFromMerlinPropertiesResources((Integer) args[0],
							resource("merlin/merlin.properties"), "cherrypass", resource("merlin/merlin.properties"))).createWebserviceConfig());
			// Only the key store password is wrong; the valid stores and trust password isolate
			// the failure to that one value.
			assertThrows(IllegalStateException.class, () -> new ModularWebServiceConfigFactory("wrongPassword", "localhost", Echo.class, new Echo.Impl(),
					new HTTPSServiceTransportConfigurationPart((Integer) args[0], resource("keystores/cherry.jks"), "wrong", "cherrypass",
							resource("keystores/truststore.jks"), "cherrypass")).createWebserviceConfig().createWebservice().register());
			return null;
		}
	}
}
