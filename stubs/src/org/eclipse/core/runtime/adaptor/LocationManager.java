package org.eclipse.core.runtime.adaptor;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Stand-in for the framework's LocationManager, which current Equinox no longer offers here:
 * the one member this program calls, handed on to the framework's install location.
 */
public class LocationManager {

	public static Location getInstallLocation() {
		return Platform.getInstallLocation();
	}
}
