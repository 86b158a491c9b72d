/*
 * Mutable holder for system-wide settings; after login it carries systemType "LOCAL" in Global.
 */
package com.veldanex.server.common;

/**
 * 系统参数
 */
public class SystemParam {
	private String systemType;

	public String getSystemType() {
		return systemType;
	}

	public void setSystemType(String systemType) {
		this.systemType = systemType;
	}
}
