package de.dortario.commservices.cxfintegration.utils;

import de.dortario.commservices.cxfintegration.security.transport.TransportProtocolType;

import java.net.MalformedURLException;
import java.net.URL;

public class WSUtils {
	public final static String CXF_INTEGRATION_WEB_SERVICE_VARIABLE_KEY = "WebAudraga/CXFIntegration/WebService";
	
	
	public static boolean isHTTPSCommunication(TransportProtocolType transportProtocolType) {
		// Equality is tested on the constant, so a null argument gives false.
		return TransportProtocolType.HTTPS.equals(transportProtocolType);
	}
	
	public static TransportProtocolType createHTTPCommunicationType(boolean useSSL) {
		TransportProtocolType result;
		if (useSSL) {
			result = TransportProtocolType.HTTPS;
		} else {
			result = TransportProtocolType.HTTP;
		}
		return result;
	}
	
	public static URL createWSAddress(TransportProtocolType transportProtocolType, String host, String name) throws MalformedURLException {
		return createWSAddress(transportProtocolType, host, name, transportProtocolType.getDefaultPort());
	}
	
	public static URL createWSAddress(TransportProtocolType transportProtocolType, String host, String name, int wsPort) throws MalformedURLException {
		URL address = new URL(transportProtocolType.getProtocolScheme() + "://" + host + ":" + wsPort + "/" + name);
		return address;
	}
}
