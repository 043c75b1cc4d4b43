/*
 * Plain HTTP transport part that only fixes the protocol type to HTTP, so a port of zero or less
 * resolves to HTTP's default port, and no TLS settings are built.
 */
package de.dortario.commservices.cxfintegration.webservice.config.transport;

import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;

public class HTTPServiceTransportConfigurationPart extends
		AbstractServiceTransportConfigurationPart {

	public HTTPServiceTransportConfigurationPart() {
		super();
	}

	public HTTPServiceTransportConfigurationPart(final int port) {
		super(port);
	}

	@Override
	public TransportProtocolType getTransportProtocolType() {
		return TransportProtocolType.HTTP;
	}

}
