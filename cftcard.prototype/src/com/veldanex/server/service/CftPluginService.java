/*
 * Keeps, per plugin name, the version last recorded in CFT_PLUGIN, plus that plugin's menu order.
 * Each call opens its own connection through JDBCUtil.
 */
package com.veldanex.server.service;

import com.veldanex.server.util.JDBCUtil;

import java.util.List;
import java.util.Map;

/**
 * 插件安装记录服务
 */
public class CftPluginService {

	/**
	 * 插件的该版本是否已经记录为安装；record 为 true 时记录该版本
	 */
	public boolean haveInstall(String name, String version, boolean record) {
		List<Map<String, Object>> rows = JDBCUtil.query("SELECT VERSION FROM CFT_PLUGIN WHERE NAME = ?", name);
		// Only the first row found for the name is compared. A matching version returns true and
		// writes nothing, even when record is true.
		if (!rows.isEmpty() && version.equals(rows.get(0).get("VERSION"))) {
			return true;
		}
		// Example: stored 1.0, asked about 1.1 with record true. The row is updated to 1.1 and the
		// call still returns false, so the caller runs its install or upgrade steps this time.
		if (record) {
			if (rows.isEmpty()) {
				JDBCUtil.update("INSERT INTO CFT_PLUGIN (NAME, VERSION) VALUES (?, ?)", name, version);
			} else {
				JDBCUtil.update("UPDATE CFT_PLUGIN SET VERSION = ? WHERE NAME = ?", version, name);
			}
		}
		return false;
	}

	public void updateMenuOrderByName(String name, int menuOrder) {
		JDBCUtil.update("UPDATE CFT_PLUGIN SET MENU_ORDER = ? WHERE NAME = ?", menuOrder, name);
	}
}
