/*
 * Holds one base licence code and a map from plugin name to licence code.
 */
package com.o2o.messagevo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 软件许可：基础功能的许可码，以及各扩展插件(插件名 -> 许可码)的许可码
 */
public class CftLicense {
	private String baseLicense;
	/**
	 * The map has no setter, so callers fill the returned live map; being a LinkedHashMap, it
	 * iterates in insertion order.
	 */
	private Map<String, String> pluginsLicense = new LinkedHashMap<String, String>();

	public String getBaseLicense() {
		return baseLicense;
	}

	public void setBaseLicense(String baseLicense) {
		this.baseLicense = baseLicense;
	}

	public Map<String, String> getPluginsLicense() {
		return pluginsLicense;
	}
}
