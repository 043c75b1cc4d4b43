package de.dortario.commservices.cxfintegration.webservice;

import de.dortario.commservices.cxfintegration.interfaces.IWebService;
import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfig;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

/**
 * This class is SOLELY for testing purposes!
 */
public class DummyService implements IWebService {

	@Override
	/**
	 * This method is SOLELY for testing purposes!
	 * It must NOT ever be used to realize a full-valued Webservice-instance!
	 */
	public Server register() {
		return null;
	}

	@Override
	/**
	 * This method is SOLELY for testing purposes!
	 * It must NOT ever be used to realize a full-valued Webservice-instance!
	 */
	public IWebServiceConfig getConfig() {
		return null;
	}

	/**
	 * This method is SOLELY for testing purposes!
	 * It must NOT ever be used to realize a full-valued Webservice-instance!
	 */
	public void setConfig(IWebServiceConfig config) {
	}

	/**
	 * This method is SOLELY for testing purposes!
	 * It must NOT ever be used to realize a full-valued Webservice-instance!
	 */
	public JaxWsServerFactoryBean configureSSL(JaxWsServerFactoryBean sf, int port) {
		return null;
	}
	
}
