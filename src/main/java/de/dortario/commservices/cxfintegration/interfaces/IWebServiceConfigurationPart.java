package de.dortario.commservices.cxfintegration.interfaces;

/**
 * One part of a modular webservice configuration.
 */
public interface IWebServiceConfigurationPart extends IApplicableConfigurationPart {
}
