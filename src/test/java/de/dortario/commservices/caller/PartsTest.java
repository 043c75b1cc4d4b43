/*
 * Runs the optional Echo service parts inside an Equinox framework and checks what they do from
 * the outside. Each test starts the framework, runs a CallerJob subclass in the caller bundle with
 * the port in args, and calls the endpoints over HTTP. A job can hand objects back to the test, as
 * PublishMonitored does with its event queues. Process-wide settings are restored in finally
 * blocks so later tests start clean: the gaentwurf.server.port property, the tinylog writer and
 * the JUL handler on org.apache.cxf.services.
 */
package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dortario.commservices.caller.service.Echo;
import de.dortario.commservices.cxfintegration.Activator;
import de.dortario.commservices.cxfintegration.utils.EagleUtil;
import de.dortario.commservices.cxfintegration.webservice.JavaFirstConfig;
import de.dortario.commservices.cxfintegration.webservice.config.EagleConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.IModularWebServiceConfig;
import de.dortario.commservices.cxfintegration.webservice.config.LoggingConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.ModularWebServiceConfigFactory;
import de.dortario.commservices.cxfintegration.webservice.config.security.features.UsernameTokenFeatureConfig;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPServiceTransportConfigurationPart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.message.Message;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.junit.jupiter.api.Test;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.writers.FileWriter;

/** The optional parts: data binding with the AUTEG rewrite, logging and Eagle monitoring. */
class PartsTest {

	@Test
	void dataBindingPrefixesTheProjectTagsOfGetProjectResponsesOnly() throws Exception {
		// Two free ports are needed: one for the modular config's own HTTP transport part, and one
		// for the server port that the JavaFirstConfig is reached at.
		int port = Equinox.freePort(), serverPort = Equinox.freePort();
		// The plainBound service has no transport part of its own, and the test reaches it at
		// serverPort, so this property must be set before the framework is created.
		System.setProperty("gaentwurf.server.port", String.valueOf(serverPort));
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishWithDataBinding.class, port);
			// Both publishing paths, the factory at port and the JavaFirstConfig at serverPort,
			// must give the same prefixed output.
			for (String url : List.of("http://localhost:" + port + "/bound", "http://localhost:" + serverPort + "/plainBound")) {
				String response = Equinox.call(url, "getProject", "p", null);
				// For the name "p", Echo.Impl fills realdevice with "p-device" and
				// detaileddesigntemplate with "p-template", and both tags must carry the ns2
				// prefix.
				assertTrue(response.contains("<ns2:realdevice>p-device</ns2:realdevice><ns2:detaileddesigntemplate>p-template</ns2:detaileddesigntemplate>"), response);
				DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
				parser.setNamespaceAware(true);
				// A namespace-aware parse throws if ns2 is unbound, so this checks that the
				// rewritten response is still well-formed XML.
				parser.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)));
				// findProject returns the same Project, but its tags stay unprefixed, so only
				// getProject responses are rewritten.
				assertTrue(Equinox.call(url, "findProject", "p", null).contains("<realdevice>p-device</realdevice>"));
			}
		} finally {
			System.clearProperty("gaentwurf.server.port");
		}
	}

	/**
	 * Publishes the same Echo implementation twice with a JAXBDataBinding, once through the
	 * modular factory and once as a JavaFirstConfig named plainBound.
	 */
	public static class PublishWithDataBinding extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory("bound", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0]));
			factory.setDataBinding(new JAXBDataBinding());
			publish(factory.createWebserviceConfig());
			JavaFirstConfig config = new JavaFirstConfig("plainBound");
			config.setInterfaze(Echo.class);
			config.setServiceImplementation(new Echo.Impl());
			config.setDataBinding(new JAXBDataBinding());
			publish(config);
			return null;
		}
	}

	@Test
	void loggingPartLogsRemoteAddressAndDumpsTheBodyCutToTheLimit() throws Exception {
		int port = Equinox.freePort();
		Path dump = Files.createTempFile("dump", ".log");
		// The dumped message bodies go through tinylog, so its writer is pointed at a temp file
		// that the assertions read back.
		Configurator.currentConfig().writer(new FileWriter(dump.toString())).activate();
		// The handler is called from server threads, including those of the 100 concurrent calls,
		// so the list must accept concurrent adds.
		List<String> logged = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The CXF logging entries with Remote-Address and headers go through this JUL logger. Only
		// each record's message text is kept.
		Logger services = Logger.getLogger("org.apache.cxf.services");
		services.addHandler(handler);
		try (Equinox equinox = new Equinox(true)) {
			equinox.inCaller(PublishLogged.class, port);
			// Both endpoints, limited and logged, must be up before the first call.
			equinox.awaitServers(2);
			// The limited endpoint's dump is cut to 30 bytes, so only the truncation note is
			// asserted for this call.
			Equinox.call("http://localhost:" + port + "/limited", "echo", "limited", null);
			// The logged endpoint also needs a username token, and alice/secret is a known
			// identity there.
			assertEquals("Echo: logged", Equinox.client("http://localhost:" + port + "/logged", SecurityTest.usernameToken("alice", "secret"), null).echo("logged"));

			String dumped = Files.readString(dump);
			// The 30 passed to LoggingConfigurationPart shows up in the header of the truncated
			// dump.
			assertTrue(dumped.contains("Decoded Inbound message (truncated to 30 bytes)"), dumped);
			// The logged endpoint dumps the full body in both directions, even though WS-Security
			// makes its reader and writer DOM-based.
			assertTrue(dumped.matches("(?s).*Decoded Inbound message:\\s+<ns2:echo[^>]*>\\s*<arg0>logged</arg0>.*"), dumped);
			assertTrue(dumped.matches("(?s).*Decoded Outbound message:\\s+<ns2:echoResponse[^>]*>\\s*<return>Echo: logged</return>.*"), dumped);
			// Two calls so far give exactly two inbound entries. Each must carry a Remote-Address
			// line of host:port between other header lines.
			assertEquals(2, logged.stream().filter(line -> line.matches("(?s)Inbound Message.*\\nRemote-Address: [^\\n]+:\\d+\\nEncoding:.*")).count(), logged.toString());
			assertEquals(2, logged.stream().filter(line -> line.startsWith("Outbound Message")).count());

			// concurrent calls: each entry shows the address of its own call, whose port the call sends as a header
			ExecutorService clients = Executors.newFixedThreadPool(4);
			// 100 calls on 4 threads keep several requests in flight at once, so a shared or stale
			// remote address would show up as a mismatch.
			List<Future<?>> calls = new ArrayList<Future<?>>();
			for (int i = 0; i < 100; i++) {
				calls.add(clients.submit(() -> callTellingThePort(port)));
			}
			for (Future<?> call : calls) {
				// Each call may take up to 30 seconds. A failure inside the call or a timeout
				// throws here and fails the test.
				call.get(30, TimeUnit.SECONDS);
			}
			clients.shutdown();
			// Only the raw socket calls send X-Port, so exactly 100 entries carry it.
			assertEquals(100, logged.stream().filter(line -> line.contains("X-Port=")).count());
			assertEquals(List.of(), logged.stream().filter(line -> line.contains("X-Port="))
					.filter(line -> !line.matches("(?s).*\\nRemote-Address: [^\\n]+:(\\d+)\\n.*X-Port=\\[\\1\\].*")).toList());
		} finally {
			// Removing the handler and restoring tinylog's default config keeps this test's
			// capture from leaking into other tests.
			services.removeHandler(handler);
			Configurator.defaultConfig().activate();
		}
	}

	/**
	 * Builds the HTTP request by hand over a raw socket, so the client's local port is known and
	 * can be sent as the X-Port header.
	 */
	private static Void callTellingThePort(int port) throws IOException {
		try (Socket socket = new Socket("localhost", port)) {
			String body = String.format(Equinox.SOAP, "echo", "concurrent");
			// Content-Length uses the char count of body. This equals its UTF-8 byte count only
			// while the text is ASCII, which "concurrent" is.
			socket.getOutputStream().write(("POST /limited HTTP/1.1\r\nHost: localhost\r\nContent-Type: text/xml\r\nConnection: close\r\nX-Port: "
					+ socket.getLocalPort() + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			// With Connection: close, reading to end of stream waits for the full response, so the
			// future completes only after the call is logged.
			socket.getInputStream().readAllBytes();
		}
		return null;
	}

	/**
	 * Publishes two endpoints on the same port, told apart by path: limited with a 30-byte dump
	 * limit, and logged with a username token and WSS4J processing.
	 */
	public static class PublishLogged extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory("limited", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0]));
			factory.addAdditionalConfigurationPart(new LoggingConfigurationPart(false, 30));
			publish(factory.createWebserviceConfig());

			// The second factory reuses the same port argument. The transport is shared and only
			// the service name differs.
			factory = new ModularWebServiceConfigFactory("logged", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0]));
			factory.addAdditionalConfigurationPart(new LoggingConfigurationPart(true));
			UsernameTokenFeatureConfig usernameToken = new UsernameTokenFeatureConfig();
			usernameToken.addKnownIdentity("alice", "secret");
			// WS-Security processing makes the stream reader and writer DOM-based
			usernameToken.getAdditionalInInterceptors().add(new WSS4JInInterceptor(Map.of("action", "UsernameToken")));
			// The response gets a Timestamp header with mustUnderstand false, so a client without
			// inbound WS-Security settings still accepts it.
			usernameToken.getAdditionalOutInterceptors().add(new WSS4JOutInterceptor(Map.of("action", "Timestamp", "mustUnderstand", "false")));
			factory.addSecurityConfigPart(usernameToken);
			publish(factory.createWebserviceConfig());
			return null;
		}
	}

	@Test
	void eaglePublishesEachOutboundMessageAndTheRunningServices() throws Exception {
		int port = Equinox.freePort();
		try (Equinox equinox = new Equinox(true)) {
			@SuppressWarnings("unchecked")
			List<BlockingQueue<Object>> events = (List<BlockingQueue<Object>>) equinox.inCaller(PublishMonitored.class, port);
			for (String name : List.of("monitored", "added")) {
				// Eagle puts the request back for the service, whatever the platform charset (the tests run on US-ASCII)
				String answer = Equinox.call("http://localhost:" + port + "/" + name, "echo", name + " Jürgen", null);
				assertTrue(answer.contains("Echo: " + name + " Jürgen"), answer);
				// Each call must yield one outbound Message event within 10 seconds. A timeout
				// gives null, which fails assertInstanceOf.
				Message out = assertInstanceOf(Message.class, events.get(0).poll(10, TimeUnit.SECONDS));
				assertNotNull(out.get(EagleUtil.T2));
				assertNotNull(out.get(EagleUtil.T3));
				// The request side is reached through the exchange of the outbound message. Its
				// stored body must keep the non-ASCII name intact.
				Message in = out.getExchange().getInMessage();
				assertNotNull(in.get(EagleUtil.T0));
				assertTrue(((String) in.get(EagleUtil.EAGLE_IN_FB_MESSAGE)).contains("<arg0>" + name + " Jürgen</arg0>"));
			}
			// Only "added" was handed to EagleUtil.addService, so the running set holds it and not
			// "monitored", even though both produce message events.
			assertEquals(List.of("added"), equinox.inCaller(AskForRunningServices.class, events.get(1)));
		}
	}

	public static class PublishMonitored extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			// The queues are filled on event delivery threads and polled with timeouts by the test
			// thread.
			List<BlockingQueue<Object>> events = List.of(new LinkedBlockingQueue<Object>(), new LinkedBlockingQueue<Object>());
			// The listeners are registered before any endpoint is published, so no event from the
			// calls is missed.
			listen(EagleUtil.EVENT_NAME, events.get(0));
			listen(EagleUtil.EVENT_SERVICES, events.get(1));

			ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory("monitored", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0]));
			factory.addAdditionalConfigurationPart(new EagleConfigurationPart());
			publish(factory.createWebserviceConfig());

			IModularWebServiceConfig added = new ModularWebServiceConfigFactory("added", "localhost", Echo.class, new Echo.Impl(),
					new HTTPServiceTransportConfigurationPart((Integer) args[0])).createWebserviceConfig();
			// "added" carries no EagleConfigurationPart. It is registered with EagleUtil directly
			// and still yields message events in the loop above.
			EagleUtil.getInstance().addService(added);
			publish(added);
			return events;
		}

		private void listen(String topic, BlockingQueue<Object> queue) {
			// LinkedBlockingQueue rejects null, so an event without a DATA property makes add
			// throw.
			Activator.register(topic, event -> queue.add(event.getProperty("DATA")));
		}
	}

	public static class AskForRunningServices extends CallerJob {
		@Override
		public Object apply(Object[] args) {
			// Setting EVENT_STARTED is what the test relies on to get an EVENT_SERVICES event
			// carrying the set of running configs.
			basis().setVariable(EagleUtil.EVENT_STARTED, Boolean.TRUE, false, true);
			try {
				// poll returns null after 10 seconds without an event, and the stream call below
				// then throws, failing the test.
				Set<?> running = (Set<?>) ((BlockingQueue<?>) args[0]).poll(10, TimeUnit.SECONDS);
				return running.stream().map(config -> ((IModularWebServiceConfig) config).getName()).toList();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
