// STAND-IN for the maker's "basis" framework bundle and constants, which cannot be had here (see README).
package de.gaentwurf.constants;

/**
 * STAND-IN for the maker's constants: the central server port is read from the system property
 * <code>gaentwurf.server.port</code> (default 8080).
 */
public class SystemProperties {

	public static final String SERVER_PORT_PROPERTY = "gaentwurf.server.port";

	public static int getServerPort() {
		return Integer.getInteger(SERVER_PORT_PROPERTY, 8080);
	}
}
