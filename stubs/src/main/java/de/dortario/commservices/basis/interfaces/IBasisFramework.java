// STAND-IN for the maker's "basis" framework bundle and constants, which cannot be had here (see README).
package de.dortario.commservices.basis.interfaces;

/**
 * STAND-IN for the maker's basis framework service, which cannot be had here. Only the member
 * that CXFIntegration calls is present.
 */
public interface IBasisFramework {

	/**
	 * Keeps the value under the given name and, if asked to, posts it as an OSGi event on the
	 * topic of the same name, with the value as event property <code>DATA</code>.
	 *
	 * @param name the variable name, also used as event topic
	 * @param value the new value
	 * @param persistent whether the value should outlive the framework (not supported here: values are kept in memory)
	 * @param notify whether an event is posted for the change
	 */
	void setVariable(String name, Object value, boolean persistent, boolean notify);
}
