/*
 * Reports whether a bundle with the given symbolic name is installed in the running platform.
 */
package com.veldanex.server.util;

import org.eclipse.core.runtime.Platform;

public class CftBundleUtil {

	public static boolean havePluginByName(String symbolicName) {
		return Platform.getBundle(symbolicName) != null;
	}
}
