package de.dortario.commservices.cxfintegration.webservice.config.transport;

import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart;
import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;

public interface IServiceTransportConfigurationPart extends
		IWebServiceConfigurationPart {
	/**
	 * This fallback is used only when the port is unset and getTransportProtocolType() returns
	 * null; the HTTP and HTTPS parts always return a type, so they never reach it.
	 */
	public static final int WEBSERVICE_PORT_FALLBACK_VALUE = 9090;

	TransportProtocolType getTransportProtocolType();

	/**
	 * Returns the port this part is configured to use.
	 * <p>
	 * If there is <i>no</i> port defined this part is operating on, it falls
	 * back to the <i>default</i> value which is defined by the actual
	 * {@link TransportProtocolType} this part represents (see
	 * {@link TransportProtocolType#getDefaultPort()}). If there is no associated
	 * {@link TransportProtocolType}, the default fall back value is
	 * {@link IServiceTransportConfigurationPart#WEBSERVICE_PORT_FALLBACK_VALUE}
	 * 
	 * @return the value of the <i>port</i> estimated as described above.
	 */
	int getWSPort();

}
