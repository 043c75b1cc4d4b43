/*
 * Builds HTTPS settings for a CXF endpoint from a JKS keystore and a JKS truststore held as bundle
 * resources, then registers them with a Jetty server engine factory for this part's port. The
 * static factories read Merlin-style properties files to find each store's file and password, and
 * take the private-key password as a separate argument. applyOnServerFactory first builds the full
 * TLSServerParameters (key managers, trust managers, cipher-suite filter and required client
 * authentication) and registers them only afterwards. A failure while loading a store therefore
 * ends the call with an IllegalStateException before anything is registered, whereas a failure
 * during registration is only logged.
 */
package de.dortario.commservices.cxfintegration.webservice.config.transport;

import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;
import de.dortario.commservices.cxfintegration.utils.OSGiResourceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cxf.configuration.jsse.TLSServerParameters;
import org.apache.cxf.configuration.security.ClientAuthentication;
import org.apache.cxf.configuration.security.FiltersType;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.osgi.framework.BundleContext;

public class HTTPSServiceTransportConfigurationPart extends
		AbstractServiceTransportConfigurationPart {
	private static final Logger logger = Logger
			.getLogger(HTTPSServiceTransportConfigurationPart.class
					.getCanonicalName());

	/**
	 * Each store path is resolved against the bundle context of the properties resource it came
	 * from, so a store file must live in the same bundle as its properties file. The port stays
	 * unset, so getWSPort resolves to HTTPS's default port.
	 */
	public static HTTPSServiceTransportConfigurationPart createFromMerlinPropertiesResources(
			BundleResource keystorePropertiesResource, String keyPassword,
			BundleResource truststorePropertiesResource) {

		/*
		 * Build our merlin-properties objects to retrieve the location and
		 * passwords of the keystore and truststore files.
		 */
		// EXTRACT KEYSTORE INFO
		Properties merlinKeystoreProperties = OSGiResourceUtils
				.loadPropertiesUsingBundleResource(keystorePropertiesResource);
		BundleContext keystoreContext = keystorePropertiesResource
				.getBundleContext();

		String merlinKeystoreTmpLocation = merlinKeystoreProperties
				.getProperty("org.apache.ws.security.crypto.merlin.keystore.file");
		BundleResource keystoreBundleResource = new BundleResource(
				keystoreContext, merlinKeystoreTmpLocation);

		String keystorePassword = merlinKeystoreProperties
				.getProperty("org.apache.ws.security.crypto.merlin.keystore.password");

		// EXTRACT TRUSTSTORE INFO
		Properties merlinTruststoreProperties = OSGiResourceUtils
				.loadPropertiesUsingBundleResource(truststorePropertiesResource);
		BundleContext truststoreContext = truststorePropertiesResource
				.getBundleContext();

		String merlinTruststoreTmpLocation = merlinTruststoreProperties
				.getProperty("org.apache.ws.security.crypto.merlin.truststore.file");
		BundleResource truststoreBundleResource = new BundleResource(
				truststoreContext, merlinTruststoreTmpLocation);

		String trustStorePassword = merlinTruststoreProperties
				.getProperty("org.apache.ws.security.crypto.merlin.truststore.password");

		HTTPSServiceTransportConfigurationPart result = new HTTPSServiceTransportConfigurationPart(
				keystoreBundleResource, keystorePassword, keyPassword,
				truststoreBundleResource, trustStorePassword);
		return result;
	}

	/**
	 * Delegates to the three-argument factory and only then stores the port; a value of zero or
	 * less still leaves the HTTPS default in effect.
	 */
	public static HTTPSServiceTransportConfigurationPart createFromMerlinPropertiesResources(
			int wsPort, BundleResource keystorePropertiesResource,
			String keyPassword, BundleResource truststorePropertiesResource) {
		HTTPSServiceTransportConfigurationPart httpsTransportConfigurationPart = HTTPSServiceTransportConfigurationPart
				.createFromMerlinPropertiesResources(
						keystorePropertiesResource, keyPassword,
						truststorePropertiesResource);
		httpsTransportConfigurationPart.setWSPort(wsPort);

		return httpsTransportConfigurationPart;
	}

	/**
	 * The two store passwords open the store files, while keyPassword is used only to unlock the
	 * private-key entries inside the keystore.
	 */
	private final BundleResource keystoreResource;
	private final String keystorePassword;
	private final String keyPassword;
	private final BundleResource truststoreResource;
	private final String truststorePassword;

	public HTTPSServiceTransportConfigurationPart(
			BundleResource keystoreResource, String keystorePassword,
			String keyPassword, BundleResource truststoreResource,
			String truststorePassword) {
		super();

		this.keystoreResource = keystoreResource;
		this.keystorePassword = keystorePassword;
		this.keyPassword = keyPassword;
		this.truststoreResource = truststoreResource;
		this.truststorePassword = truststorePassword;
	}

	/**
	 * Same as the constructor above, except that the port is passed on to the superclass instead
	 * of being left unset.
	 */
	public HTTPSServiceTransportConfigurationPart(int wsPort,
			BundleResource keystoreResource, String keystorePassword,
			String keyPassword, BundleResource truststoreResource,
			String truststorePassword) {
		super(wsPort);

		this.keystoreResource = keystoreResource;
		this.keystorePassword = keystorePassword;
		this.keyPassword = keyPassword;
		this.truststoreResource = truststoreResource;
		this.truststorePassword = truststorePassword;
	}

	@Override
	public TransportProtocolType getTransportProtocolType() {
		return TransportProtocolType.HTTPS;
	}

	/**
	 * The stores are read again on every call, because createTLSServerParameters loads them from
	 * their resource URLs each time it runs.
	 */
	@Override
	public void applyOnServerFactory(JaxWsServerFactoryBean sf) {
		// If store loading fails, this throws and nothing is registered.
		TLSServerParameters tlsServerParameters = createTLSServerParameters();

		/*
		 * Configure by jetty-engine itself instead of the
		 * JaxWsServerFactoryBean.
		 */
		configureJettyHTTPServerEngineFactory(tlsServerParameters);

	}

	/**
	 * Registers the given TLS parameters at a Jetty server engine factory for
	 * the port of this part. Failures are only
	 * logged.
	 * 
	 * @param tlsServerParameters
	 *            the TLS parameters to register
	 */
	private void configureJettyHTTPServerEngineFactory(
			TLSServerParameters tlsServerParameters) {
		// The TLS settings are bound to the port the endpoint listens on.
		int port = this.getWSPort();
		// The parameters are bound to the port read just above, so a later setWSPort call does not
		// move them to another port.
		JettyHTTPServerEngineFactory factory = new JettyHTTPServerEngineFactory();
		try {
			// Both checked exceptions are logged and then swallowed, so applyOnServerFactory
			// returns normally even when no parameters were registered.
			factory.setTLSServerParametersForPort(port, tlsServerParameters);
		} catch (GeneralSecurityException e) {
			logger.severe("Could not set TLSServerParameters for port " + port);
			logger.throwing(
					HTTPSServiceTransportConfigurationPart.class
							.getCanonicalName(),
					"configureJettyHTTPServerEngineFactory", e);
			e.printStackTrace();
		} catch (IOException e) {
			logger.severe("Could not set TLSServerParameters for port " + port);
			logger.throwing(
					HTTPSServiceTransportConfigurationPart.class
							.getCanonicalName(),
					"configureJettyHTTPServerEngineFactory", e);
			e.printStackTrace();
		}
	}

	/**
	 * Any checked failure is thrown to the caller as an IllegalStateException, so no partly filled
	 * parameters are returned.
	 */
	private TLSServerParameters createTLSServerParameters() {
		TLSServerParameters tlsParams = null;

		try {
			tlsParams = new TLSServerParameters();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// The same stream variable serves both stores; each finally block closes it and resets
			// it to null, so the second finally block never closes the keystore stream again.
			InputStream input = null;
			try {
				URL keyStoreURL = this.keystoreResource.getResourceURL();
				input = keyStoreURL.openStream();
				keyStore.load(input, this.keystorePassword.toCharArray());
			} finally {
				if (input != null) {
					input.close();
					input = null;
				}
			}

			KeyManagerFactory keyFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The private keys are unlocked with keyPassword, not with the keystore password; if
			// that value does not match, a wrapped UnrecoverableKeyException is thrown.
			keyFactory.init(keyStore, this.keyPassword.toCharArray());
			KeyManager[] km = keyFactory.getKeyManagers();
			tlsParams.setKeyManagers(km);

			KeyStore trustStore = KeyStore.getInstance("JKS");
			try {
				URL trustStoreURL = this.truststoreResource.getResourceURL();
				input = trustStoreURL.openStream();
				trustStore.load(input, this.truststorePassword.toCharArray());
			} finally {
				if (input != null) {
					input.close();
					input = null;
				}
			}

			TrustManagerFactory trustFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The trust managers decide which client certificates are accepted, which is what the
			// required client authentication set below relies on.
			trustFactory.init(trustStore);
			TrustManager[] tm = trustFactory.getTrustManagers();
			tlsParams.setTrustManagers(tm);

			// The exclude patterns drop export-grade, single-DES, null-cipher and anonymous
			// Diffie-Hellman suites, and the include pattern keeps AES suites. For example,
			// TLS_RSA_WITH_AES_128_CBC_SHA matches the include pattern and none of the exclude
			// patterns, while TLS_RSA_WITH_NULL_SHA matches the NULL exclude pattern.
			FiltersType filter = new FiltersType();
			filter.getExclude().add(".*_EXPORT_.*");
			filter.getExclude().add(".*_EXPORT1024_.*");
			filter.getExclude().add(".*_WITH_DES_.*");
			filter.getExclude().add(".*_WITH_NULL_.*");
			filter.getExclude().add(".*_DH_anon_.*");
			filter.getInclude().add(".*_WITH_AES_.*");

			tlsParams.setCipherSuitesFilter(filter);

			// Because client authentication is required, a handshake fails when the client sends
			// no certificate that the truststore accepts.
			ClientAuthentication ca = new ClientAuthentication();
			ca.setRequired(true);
			ca.setWant(true);
			tlsParams.setClientAuthentication(ca);

		} catch (KeyStoreException kse) {
			// Each checked exception from loading a store or setting up a factory is wrapped in
			// the same way, and the cause is kept for diagnosis.
			throw new IllegalStateException("Could not create the TLSServerParameters", kse);
		} catch (NoSuchAlgorithmException nsa) {
			throw new IllegalStateException("Could not create the TLSServerParameters", nsa);
		} catch (FileNotFoundException fnfe) {
			throw new IllegalStateException("Could not create the TLSServerParameters", fnfe);
		} catch (UnrecoverableKeyException uke) {
			throw new IllegalStateException("Could not create the TLSServerParameters", uke);
		} catch (CertificateException ce) {
			throw new IllegalStateException("Could not create the TLSServerParameters", ce);
		} catch (IOException ioe) {
			throw new IllegalStateException("Could not create the TLSServerParameters", ioe);
		}
		// This line is reached only after every step has succeeded, so the value returned is never
		// null.
		return tlsParams;
	}
}
