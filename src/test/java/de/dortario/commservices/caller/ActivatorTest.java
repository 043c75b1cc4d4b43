package de.dortario.commservices.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ActivatorTest {
	private static final String CXF_INTEGRATION = "de.dortario.commservices.cxfintegration.interfaces.ICXFIntegration";

	@Test
	void registersTheServiceOnceWhenTheBasisFrameworkComesAfterOrBefore() throws Exception {
		try (Equinox equinox = new Equinox(false)) {
			assertEquals(0, equinox.services(CXF_INTEGRATION, null).length);
			equinox.basis.start();
			assertEquals(1, equinox.services(CXF_INTEGRATION, null).length);
			equinox.basis.stop();
			equinox.basis.start();
			assertEquals(1, equinox.services(CXF_INTEGRATION, null).length);
			assertEquals(1, equinox.services("org.osgi.service.event.EventHandler",
					"(event.topics=WebAudraga/CXFIntegration/WebService)").length);

			equinox.cxfIntegration.stop();
			assertNull(equinox.cxfIntegration.loadClass("de.dortario.commservices.cxfintegration.Activator").getField("context").get(null));
		}
		try (Equinox equinox = new Equinox(true)) {
			assertEquals(1, equinox.services(CXF_INTEGRATION, null).length);
		}
	}
}
