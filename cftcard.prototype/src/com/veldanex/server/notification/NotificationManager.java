/*
 * Owns a daemon Timer named "notification", so the timer thread does not keep the JVM alive.
 */
package com.veldanex.server.notification;

import java.util.Timer;

/**
 * 系统通知，持有通知定时器
 */
public class NotificationManager {
	private Timer timer = new Timer("notification", true);

	/**
	 * 停止通知定时器
	 */
	public void shutdown() {
		// Cancelling discards scheduled tasks, and the Timer cannot be used again afterwards.
		timer.cancel();
	}
}
