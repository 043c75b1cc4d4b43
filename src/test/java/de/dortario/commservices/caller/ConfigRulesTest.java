/*
 * Builds the publishing objects directly, with no framework running, and asserts their results. It
 * covers the order and repetition of the parts a factory produces, the members a modular config
 * refuses, and how AUTEGOutInterceptor treats a getProjectResponse. It also covers how transport
 * parts pick their port and how WSUtils builds addresses.
 */
package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dortario.commservices.caller.service.Echo;
import de.dortario.commservices.cxfintegration.databinding.AUTEGOutInterceptor;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart;
import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;
import de.dortario.commservices.cxfintegration.utils.WSUtils;
import de.dortario.commservices.cxfintegration.webservice.JavaFirstConfig;
import de.dortario.commservices.cxfintegration.webservice.WebServiceWithModularConfig;
import de.dortario.commservices.cxfintegration.webservice.config.DataBindingConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.EagleConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.GeneralConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.IModularWebServiceConfig;
import de.dortario.commservices.cxfintegration.webservice.config.ModularWebServiceConfigFactory;
import de.dortario.commservices.cxfintegration.webservice.config.SecurityConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.transport.AbstractServiceTransportConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPSServiceTransportConfigurationPart;
import de.dortario.commservices.cxfintegration.webservice.config.transport.HTTPServiceTransportConfigurationPart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.cxf.bus.managers.PhaseManagerImpl;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.jaxb.JAXBDataBinding;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.junit.jupiter.api.Test;

/** The rules that publishing rests on, outside the framework. */
class ConfigRulesTest {

	@Test
	void factoryOrdersThePartsAndAddsThemAgainOnARepeatedCreate() {
		HTTPServiceTransportConfigurationPart transport = new HTTPServiceTransportConfigurationPart(8081);
		ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory("ordered", "localhost", Echo.class, new Echo.Impl(), transport);
		// With a data binding and one additional part, the expected order is general, transport,
		// data binding, security, then the additional parts.
		factory.setDataBinding(new JAXBDataBinding());
		EagleConfigurationPart additional = new EagleConfigurationPart();
		factory.addAdditionalConfigurationPart(additional);

		IModularWebServiceConfig config = factory.createWebserviceConfig();
		List<IWebServiceConfigurationPart> parts = config.getConfigurationParts();
		assertEquals(5, parts.size());
		assertInstanceOf(GeneralConfigurationPart.class, parts.get(0));
		assertSame(transport, parts.get(1));
		assertInstanceOf(DataBindingConfigurationPart.class, parts.get(2));
		assertInstanceOf(SecurityConfigurationPart.class, parts.get(3));
		assertSame(additional, parts.get(4));

		// A second create returns the same config but appends the data binding, security and
		// additional parts again. The parts list, read earlier, therefore grows from 5 to 8 while
		// general and transport stay single.
		assertSame(config, factory.createWebserviceConfig());
		assertEquals(8, parts.size());
		assertEquals(List.of(parts.get(2), parts.get(3), parts.get(4)), parts.subList(5, 8));
	}

	@Test
	void modularConfigRefusesTheLegacyMembersButTakesNameAndHostAndThePlainServiceRefusesAPlainConfig() {
		ModularWebServiceConfigFactory factory = new ModularWebServiceConfigFactory("legacy", Echo.class, new Echo.Impl());
		IModularWebServiceConfig config = factory.createWebserviceConfig();
		// The legacy getters throw IllegalAccessError rather than returning null, so code written
		// for the plain config fails at once on a modular one.
		assertThrows(IllegalAccessError.class, config::getTransportProtocolType);
		assertThrows(IllegalAccessError.class, config::getKeyStorePassword);
		// Changes made on the factory after create still reach the created config: the host lands
		// in the general part at index 0, and the name in the config itself.
		factory.setHostName("elsewhere");
		assertEquals("elsewhere", ((GeneralConfigurationPart) config.getConfigurationParts().get(0)).getHostName());
		factory.setName("renamed");
		assertEquals("renamed", config.getName());

		WebServiceWithModularConfig service = new WebServiceWithModularConfig(config);
		// setConfig refuses both a plain JavaFirstConfig and null with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> service.setConfig(new JavaFirstConfig("plain")));
		assertThrows(IllegalArgumentException.class, () -> service.setConfig(null));
	}

	@Test
	void autegLeavesTheTagsOfAGetProjectResponseInTheDefaultNamespace() {
		String response = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><getProjectResponse xmlns=\"urn:p\">"
				+ "<return><realdevice>d</realdevice><detaileddesigntemplate/></return></getProjectResponse></soap:Body></soap:Envelope>";
		// The message becomes the out message of a fresh exchange, with a byte stream as content,
		// so the interceptor under test has somewhere to write.
		Message message = new MessageImpl();
		new ExchangeImpl().setOutMessage(message);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		message.setContent(OutputStream.class, wire);
		// A real out-phase chain whose only interceptor writes the fixed response in the WRITE
		// phase, so the AUTEG interceptor sees exactly this text.
		PhaseInterceptorChain chain = new PhaseInterceptorChain(new PhaseManagerImpl().getOutPhases());
		chain.add(new AbstractPhaseInterceptor<Message>(Phase.WRITE) {
			@Override
			public void handleMessage(Message written) {
				try {
					written.getContent(OutputStream.class).write(response.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new Fault(e);
				}
			}
		});
		message.setInterceptorChain(chain);
		// The response must reach the wire byte for byte, so tags such as realdevice and
		// detaileddesigntemplate stay unprefixed in the default namespace.
		new AUTEGOutInterceptor(null).handleMessage(message);
		assertEquals(response, wire.toString(StandardCharsets.UTF_8));
	}

	@Test
	void transportPortFallsBackToTheProtocolsDefaultPort() throws Exception {
		// Both no port and -1 fall back to HTTP's 80, and an HTTPS part without a port falls back
		// to 443; a given port such as 8443 is kept.
		assertEquals(80, new HTTPServiceTransportConfigurationPart().getWSPort());
		assertEquals(80, new HTTPServiceTransportConfigurationPart(-1).getWSPort());
		assertEquals(443, new HTTPSServiceTransportConfigurationPart(null, null, null, null, null).getWSPort());
		assertEquals(8443, new HTTPSServiceTransportConfigurationPart(8443, null, null, null, null, null).getWSPort());
		// With no protocol type there is no protocol default, and the part gives 9090.
		AbstractServiceTransportConfigurationPart untyped = new AbstractServiceTransportConfigurationPart() {
			@Override
			public TransportProtocolType getTransportProtocolType() {
				return null;
			}
		};
		assertEquals(9090, untyped.getWSPort());

		// Without a port argument, the address still writes out the scheme's default port, here
		// :443.
		assertEquals("https://example.org:443/svc", WSUtils.createWSAddress(TransportProtocolType.HTTPS, "example.org", "svc").toString());
		assertEquals("http://0.0.0.0:8080/svc", WSUtils.createWSAddress(TransportProtocolType.HTTP, "0.0.0.0", "svc", 8080).toString());
	}
}
