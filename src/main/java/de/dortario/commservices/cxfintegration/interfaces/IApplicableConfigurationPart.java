package de.dortario.commservices.cxfintegration.interfaces;

import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

/**
 * Something that configures the parts of a CXF webservice while it is built: first the server
 * factory and the bus, then the created server and its endpoint.
 */
public interface IApplicableConfigurationPart {

	/**
	 * Called before the server exists, so settings made on the factory here shape the endpoint it
	 * builds.
	 */
	public void applyOnServerFactory(JaxWsServerFactoryBean sf);

	public void applyOnBus(Bus bus);

	public void applyOnServer(Server server);

	public void applyOnEndpoint(Endpoint endpoint);
}
