package de.dortario.commservices.cxfintegration.security.transport;

/**
 * The transport protocols a webservice can be published with, with their URL scheme and the
 * scheme's own default port.
 */
public enum TransportProtocolType {
	HTTP("http", 80),
	HTTPS("https", 443);

	private final String protocolScheme;
	/**
	 * A transport part given no port or -1 uses this: 80 for HTTP, 443 for HTTPS.
	 */
	private final int defaultPort;

	private TransportProtocolType(String protocolScheme, int defaultPort) {
		this.protocolScheme = protocolScheme;
		this.defaultPort = defaultPort;
	}

	public String getProtocolScheme() {
		return protocolScheme;
	}

	public int getDefaultPort() {
		return defaultPort;
	}
}
