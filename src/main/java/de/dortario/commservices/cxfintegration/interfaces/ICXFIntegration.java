package de.dortario.commservices.cxfintegration.interfaces;

/**
 * The OSGi service interface under which the CXFIntegration bundle announces that it
 * listens for webservice configurations.
 */
public interface ICXFIntegration {
}
