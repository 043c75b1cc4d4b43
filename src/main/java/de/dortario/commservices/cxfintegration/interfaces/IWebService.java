package de.dortario.commservices.cxfintegration.interfaces;

import org.apache.cxf.endpoint.Server;

/**
 * A webservice that is built from an {@link IWebServiceConfig} and published as CXF endpoint.
 */
public interface IWebService {

	/**
	 * Builds and publishes the webservice.
	 *
	 * @return the CXF {@link Server} of the published endpoint
	 */
	public Server register();

	/**
	 * @return the configuration of this webservice
	 */
	public IWebServiceConfig getConfig();
}
