/*
 * Publishes Echo endpoints with WS-Security feature configs in the caller bundle and calls them
 * with WSS4J clients, checking that valid tokens, signatures and encryption pass and that the rest
 * fault. The static helpers build the client property maps: password gives a callback handler that
 * answers every WSPasswordCallback with one fixed password, and usernameToken adds the user and a
 * plaintext password type. PartsTest uses these helpers as well. The last test drives
 * ModularSecurityCallbackHandler directly, without a framework.
 */
package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dortario.commservices.caller.service.Echo;
import de.dortario.commservices.cxfintegration.security.handler.KeyAliasCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.security.handler.KnownIdentitiesCallbackHandlerPart;
import de.dortario.commservices.cxfintegration.security.handler.ModularSecurityCallbackHandler;
import de.dortario.commservices.cxfintegration.security.principal.IPrincipalResultListener;
import de.dortario.commservices.cxfintegration.utils.OSGiResourceUtils;
import de.dortario.commservices.cxfintegration.webservice.config.ModularWebServiceConfigFactory;
import de.dortario.commservices.cxfintegration.webservice.config.security.ISecurityFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.security.features.CertificateSecurityFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.security.features.EncryptingSecurityFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.security.features.PrincipalAnalysisSecurityFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.security.features.SigningSecurityFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.security.features.UsernameTokenFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPServiceTransportConfigurationPart;

import java.security.Principal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.junit.jupiter.api.Test;

/** WS-Security features, with the caller's WSS4J processing on the service. */
class SecurityTest {

	/**
	 * Every callback is cast to WSPasswordCallback, so any other callback type throws
	 * ClassCastException.
	 */
	static CallbackHandler password(String password) {
		return callbacks -> {
			for (Callback callback : callbacks) {
				((WSPasswordCallback) callback).setPassword(password);
			}
		};
	}

	static Map<String, Object> usernameToken(String user, String password) {
		// PasswordText sends the password itself in the token rather than a digest. The map is
		// immutable and is passed as the client's outbound WSS4J properties.
		return Map.of("action", "UsernameToken", "user", user, "passwordType", "PasswordText", "passwordCallbackRef", password(password));
	}

	@Test
	void usernameTokensOfKnownIdentitiesPassAndOthersGetASecurityFault() throws Exception {
		int port = Equinox.freePort();
		String url = "http://localhost:" + port + "/guarded";
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishGuarded.class, port);
			equinox.awaitServers(1);
			// alice comes from addKnownIdentity and carol from addKnownIdentities, so both ways of
			// adding identities are covered.
			assertEquals("Echo: known", Equinox.client(url, usernameToken("alice", "secret"), null).echo("known"));
			assertEquals("Echo: known", Equinox.client(url, usernameToken("carol", "carols"), null).echo("known"));
			// The endpoint's callback-handler property must be a ModularSecurityCallbackHandler.
			assertEquals("ModularSecurityCallbackHandler", equinox.inCaller(EndpointCallbackHandler.class));
			// A wrong password and an unknown user must both end in a SOAP fault with the local
			// code SecurityError.
			for (Map<String, Object> stranger : List.of(usernameToken("alice", "wrong"), usernameToken("bob", "secret"))) {
				SOAPFaultException fault = assertThrows(SOAPFaultException.class, () -> Equinox.client(url, stranger, null).echo("stranger"));
				assertEquals("SecurityError", fault.getFault().getFaultCodeAsQName().getLocalPart());
			}
		}
	}

	@Test
	void principalListenersHearOfEachAuthenticatedCaller() throws Exception {
		int port = Equinox.freePort();
		try (Equinox equinox = new Equinox(true)) {
			List<?> heard = (List<?>) equinox.inCaller(PublishGuarded.class, port);
			equinox.awaitServers(1);
			Equinox.client("http://localhost:" + port + "/guarded", usernameToken("alice", "secret"), null).echo("heard");
			// Expected order per call: the Principal, then the name, then the replacement of the
			// "earlier" name put in at RECEIVE by alice.
			assertEquals(List.of("principal alice", "name alice", "replaced earlier by alice"), heard);
		}
	}

	public static class PublishGuarded extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory("guarded", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0]));
			UsernameTokenFeatureConfig usernameToken = new UsernameTokenFeatureConfig();
			usernameToken.addKnownIdentity("alice", "secret");
			usernameToken.addKnownIdentities(Map.of("carol", "carols"));
			// WSS4J processes the UsernameToken on the service side. The fault for a wrong
			// password or unknown user shows that it is checked against the known identities.
			usernameToken.getAdditionalInInterceptors().add(new WSS4JInInterceptor(Map.of("action", "UsernameToken")));
			factory.addSecurityConfigPart(usernameToken);

			List<String> heard = new CopyOnWriteArrayList<String>();
			PrincipalAnalysisSecurityFeatureConfig principalAnalysis = new PrincipalAnalysisSecurityFeatureConfig();
			principalAnalysis.addPrincipalResultListener(new IPrincipalResultListener() {
				@Override
				public void principalInformationGathered(Principal principal) {
					heard.add("principal " + principal.getName());
				}

				@Override
				public void principalInformationGathered(String principalName) {
					heard.add("name " + principalName);
				}

				@Override
				public void oldPrincipalInformationReplaced(String oldPrincipalName, String newPrincipalName) {
					heard.add("replaced " + oldPrincipalName + " by " + newPrincipalName);
				}
			});
			// Runs at RECEIVE, before security processing, and plants "earlier" as the requestor
			// name, so the listener's replacement callback has an old name to report.
			principalAnalysis.getAdditionalInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
				@Override
				public void handleMessage(Message message) {
					message.put("cxfintegration.requestor.name", "earlier");
				}
			});
			factory.addSecurityConfigPart(principalAnalysis);
			publish(factory.createWebserviceConfig());
			return heard;
		}
	}

	public static class EndpointCallbackHandler extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			// The endpoint behind the registered Server service exposes its WS-Security properties
			// as map entries.
			org.apache.cxf.endpoint.Server server = context().getService(context().getServiceReference(org.apache.cxf.endpoint.Server.class));
			return server.getEndpoint().get("ws-security.callback-handler").getClass().getSimpleName();
		}
	}

	@Test
	void signedAndEncryptedRequestsAreAnsweredAndUnsignedOnesRefused() throws Exception {
		int port = Equinox.freePort();
		// Copied into a HashMap so signAndEncrypt can extend it, since Map.of maps are immutable.
		// DirectReference puts the signing certificate itself into the request.
		Map<String, Object> sign = new HashMap<String, Object>(Map.of("action", "Signature", "user", "cherry",
				"signaturePropFile", "merlin/merlin.properties", "signatureKeyIdentifier", "DirectReference", "passwordCallbackRef", password("cherrypass")));
		Map<String, Object> signAndEncrypt = new HashMap<String, Object>(sign);
		// putAll overwrites action with "Signature Encrypt" and adds the encryption settings,
		// keeping the signature entries.
		signAndEncrypt.putAll(Map.of("action", "Signature Encrypt", "encryptionPropFile", "merlin/merlin.properties", "encryptionUser", "cherry"));
		// These are the client's inbound properties. The encrypting endpoints encrypt their reply,
		// and the client decrypts it with the cherry key.
		Map<String, Object> decrypt = Map.of("action", "Encrypt", "decryptionPropFile", "merlin/merlin.properties", "passwordCallbackRef", password("cherrypass"));
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishSigned.class, port);
			equinox.awaitServers(3);
			for (String name : List.of("signed", "encrypted", "certified")) {
				String url = "http://localhost:" + port + "/" + name;
				// The signed endpoint answers in clear, so its client needs no inbound properties.
				// The other two need decrypt.
				Echo client = name.equals("signed") ? Equinox.client(url, sign, null) : Equinox.client(url, signAndEncrypt, decrypt);
				assertEquals("Echo: " + name, client.echo(name));
				// A client with no WS-Security settings must be refused by every one of the three
				// endpoints.
				assertThrows(SOAPFaultException.class, () -> Equinox.client(url, null, null).echo("unsigned"));
			}
		}
	}

	public static class PublishSigned extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			// The PropRefId names a message property key under which the crypto settings are
			// looked up, rather than a file.
			Map<String, Object> verify = Map.of("action", "Signature", "signatureVerificationPropRefId", "ws-security.signature.properties");
			SigningSecurityFeatureConfig signing = new SigningSecurityFeatureConfig("cherry", "cherrypass", resource("merlin/merlin.properties"));
			signing.getAdditionalInInterceptors().add(new WSS4JInInterceptor(verify));
			publish("signed", (Integer) args[0], signing);

			Map<String, Object> verifyAndDecrypt = Map.of("action", "Signature Encrypt",
					"signatureVerificationPropRefId", "ws-security.signature.properties", "decryptionPropRefId", "ws-security.encryption.properties");
			// useReqSigCert encrypts the reply for the certificate that signed the request.
			Map<String, Object> encryptForRequester = Map.of("action", "Encrypt",
					"encryptionPropRefId", "ws-security.encryption.properties", "encryptionUser", "useReqSigCert");
			// The second endpoint passes properties already loaded with file paths fixed through
			// the bundle resource, while the first passes the resource itself.
			signing = new SigningSecurityFeatureConfig("cherry", "cherrypass",
					OSGiResourceUtils.loadPropertiesAndFixFilePathsUsingBundleResource(resource("merlin/merlin.properties")));
			EncryptingSecurityFeatureConfig encrypting = new EncryptingSecurityFeatureConfig(resource("merlin/merlin.properties"));
			encrypting.getAdditionalInInterceptors().add(new WSS4JInInterceptor(verifyAndDecrypt));
			encrypting.getAdditionalOutInterceptors().add(new WSS4JOutInterceptor(encryptForRequester));
			publish("encrypted", (Integer) args[0], signing, encrypting);

			CertificateSecurityFeatureConfig certificate = new CertificateSecurityFeatureConfig("cherry", "cherrypass",
					resource("merlin/merlin.properties"), resource("merlin/merlin.properties"));
			certificate.getAdditionalInInterceptors().add(new WSS4JInInterceptor(verifyAndDecrypt));
			certificate.getAdditionalOutInterceptors().add(new WSS4JOutInterceptor(encryptForRequester));
			publish("certified", (Integer) args[0], certificate);
			return null;
		}

		/**
		 * Builds one endpoint on the given port and adds the features in the given order before
		 * publishing.
		 */
		private void publish(String name, int port, ISecurityFeatureConfig... features) {
			ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory(name, "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart(port));
			for (ISecurityFeatureConfig feature : features) {
				factory.addSecurityConfigPart(feature);
			}
			publish(factory.createWebserviceConfig());
		}
	}

	@Test
	void callbackPartsAnswerOnlyTheirOwnCallbacks() throws Exception {
		// The identities part and the key alias part both know "cherry" but answer with different
		// passwords, so the result shows which part served which usage.
		KnownIdentitiesCallbackHandlerPart identities = new KnownIdentitiesCallbackHandlerPart();
		identities.addKnownIdentity("cherry", "identity");
		ModularSecurityCallbackHandler handler = new ModularSecurityCallbackHandler();
		handler.addSecurityCallbackHandlerPart(identities);
		handler.addSecurityCallbackHandlerPart(new KeyAliasCallbackHandlerPart("cherry", "key"));

		WSPasswordCallback token = new WSPasswordCallback("cherry", WSPasswordCallback.USERNAME_TOKEN);
		WSPasswordCallback decrypt = new WSPasswordCallback("cherry", WSPasswordCallback.DECRYPT);
		// One handle call with two callbacks: the USERNAME_TOKEN callback must get "identity" and
		// the DECRYPT callback must get "key".
		handler.handle(new Callback[] { token, decrypt });
		assertEquals("identity", token.getPassword());
		assertEquals("key", decrypt.getPassword());
		// A DECRYPT callback for an alias no part knows is answered by none, and handle throws
		// UnsupportedCallbackException.
		assertThrows(UnsupportedCallbackException.class,
				() -> handler.handle(new Callback[] { new WSPasswordCallback("other", WSPasswordCallback.DECRYPT) }));
	}
}
