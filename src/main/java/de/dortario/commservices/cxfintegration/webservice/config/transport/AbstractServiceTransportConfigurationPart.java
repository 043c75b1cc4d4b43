/*
 * Stores a configured port and works out the port actually used, while subclasses only supply the
 * protocol type. A positive stored value always wins; otherwise the protocol type from
 * getTransportProtocolType gives the default, and the interface fallback constant applies only
 * when that type is null.
 */
package de.dortario.commservices.cxfintegration.webservice.config.transport;

import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;
import de.dortario.commservices.cxfintegration.webservice.config.WebserviceConfigurationPartAdapter;

/**
 * Simple implementation of the {@link IServiceTransportConfigurationPart}
 * interface which allows the easy implementation of <i>port</i> related
 * functionality.
 * 
 * @see IServiceTransportConfigurationPart
 */
public abstract class AbstractServiceTransportConfigurationPart extends
		WebserviceConfigurationPartAdapter implements
		IServiceTransportConfigurationPart {
	/**
	 * Zero means no port is set; negative values are treated the same way by getWSPort.
	 */
	private int port = 0;

	protected AbstractServiceTransportConfigurationPart() {
		super();
	}

	protected AbstractServiceTransportConfigurationPart(final int port) {
		this();
		this.port = port;
	}

	public int getWSPort() {
		int result = this.port;

		TransportProtocolType transportProtocolType = this
				.getTransportProtocolType();
		// For example, port 0 on an HTTPS part resolves to HTTPS's default port, while port 8443
		// is returned unchanged.
		if (result <= 0) {
			if (transportProtocolType != null) {
				result = transportProtocolType.getDefaultPort();
			} else {
				result = WEBSERVICE_PORT_FALLBACK_VALUE;
			}
		}

		return result;
	}

	public void setWSPort(int wsPort) {
		this.port = wsPort;
	}

}
