/*
 * Holds the application name used as the window and tray title.
 */
package com.veldanex.server.util;

public class CftConstants {
	/** 窗口和托盘标题 */
	public static final String APP_NAME = "店务管理系统";
}
