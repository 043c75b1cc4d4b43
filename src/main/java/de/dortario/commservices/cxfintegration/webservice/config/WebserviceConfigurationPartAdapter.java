/*
 * Gives configuration parts empty apply hooks to override as needed, plus four interceptor lists
 * (in, in-fault, out and out-fault) that subclasses fill through the add methods and copy onto a
 * CXF InterceptorProvider in one call. The lists keep insertion order and allow duplicates. The
 * adapter itself never calls addAllConfiguredInterceptors, so a subclass decides at which stage
 * the interceptors land.
 */
package de.dortario.commservices.cxfintegration.webservice.config;

import de.dortario.commservices.cxfintegration.interfaces.IWebServiceConfigurationPart;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.Bus;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.interceptor.InterceptorProvider;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;

/**
 * Base of the configuration parts: every apply method does nothing, and the interceptors added
 * to a part are handed to an {@link InterceptorProvider} by
 * {@link #addAllConfiguredInterceptors(InterceptorProvider)}.
 */
public abstract class WebserviceConfigurationPartAdapter implements IWebServiceConfigurationPart {

	/**
	 * Held per part instance and never cleared, so calling addAllConfiguredInterceptors twice adds
	 * every interceptor twice to the provider.
	 */
	private final List<Interceptor<? extends Message>> inInterceptors = new ArrayList<Interceptor<? extends Message>>();
	private final List<Interceptor<? extends Message>> inFaultInterceptors = new ArrayList<Interceptor<? extends Message>>();
	private final List<Interceptor<? extends Message>> outInterceptors = new ArrayList<Interceptor<? extends Message>>();
	private final List<Interceptor<? extends Message>> outFaultInterceptors = new ArrayList<Interceptor<? extends Message>>();

	@Override
	public void applyOnServerFactory(JaxWsServerFactoryBean sf) {
	}

	@Override
	public void applyOnBus(Bus bus) {
	}

	@Override
	public void applyOnServer(Server server) {
	}

	@Override
	public void applyOnEndpoint(Endpoint endpoint) {
	}

	public void addInInterceptor(Interceptor<? extends Message> interceptor) {
		inInterceptors.add(interceptor);
	}

	public void addInFaultInterceptor(Interceptor<? extends Message> interceptor) {
		inFaultInterceptors.add(interceptor);
	}

	public void addOutInterceptor(Interceptor<? extends Message> interceptor) {
		outInterceptors.add(interceptor);
	}

	public void addOutFaultInterceptor(Interceptor<? extends Message> interceptor) {
		outFaultInterceptors.add(interceptor);
	}

	/**
	 * Returns the live list, so callers can add or remove interceptors through it; the fault lists
	 * have no such getters.
	 */
	public List<Interceptor<? extends Message>> getInInterceptors() {
		return inInterceptors;
	}

	public List<Interceptor<? extends Message>> getOutInterceptors() {
		return outInterceptors;
	}

	/**
	 * Adds the in, out and fault interceptors of this part to the given provider, such as the
	 * server factory or the endpoint.
	 */
	protected void addAllConfiguredInterceptors(InterceptorProvider provider) {
		// The in and out lists are read through their getters, so a subclass that overrides
		// getInInterceptors or getOutInterceptors changes what is added; the fault lists are read
		// directly.
		provider.getInInterceptors().addAll(getInInterceptors());
		provider.getInFaultInterceptors().addAll(inFaultInterceptors);
		provider.getOutInterceptors().addAll(getOutInterceptors());
		provider.getOutFaultInterceptors().addAll(outFaultInterceptors);
	}
}
