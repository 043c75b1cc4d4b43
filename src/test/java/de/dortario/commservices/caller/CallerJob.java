package de.dortario.commservices.caller;

import de.dortario.commservices.basis.interfaces.IBasisFramework;
import de.dortario.commservices.basis.resources.BundleResource;
import de.dortario.commservices.cxfintegration.utils.WSUtils;

import java.util.function.Function;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Code of the tests' caller bundle: loaded through that bundle by {@link Equinox#inCaller}, it
 * uses CXFIntegration as another bundle does.
 */
public abstract class CallerJob implements Function<Object[], Object> {

	/**
	 * Works only for classes loaded through Equinox.inCaller; loaded any other way, the class has
	 * no bundle to give a context.
	 */
	protected BundleContext context() {
		return FrameworkUtil.getBundle(getClass()).getBundleContext();
	}

	protected IBasisFramework basis() {
		return context().getService(context().getServiceReference(IBasisFramework.class));
	}

	/** Hands the config to CXFIntegration through the basis framework. */
	protected void publish(Object config) {
		// Setting this basis variable is how CXFIntegration learns of the config and publishes it.
		basis().setVariable(WSUtils.CXF_INTEGRATION_WEB_SERVICE_VARIABLE_KEY, config, false, true);
	}

	protected BundleResource resource(String path) {
		return new BundleResource(context(), path);
	}
}
