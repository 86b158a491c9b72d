/*
 * Places a shell at the centre of the primary monitor.
 */
package com.veldanex.base.common;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class LayoutUtil {

	/**
	 * 窗口在屏幕居中
	 */
	public static void centerShell(Display display, Shell shell) {
		Rectangle displayBounds = display.getPrimaryMonitor().getBounds();
		Rectangle shellBounds = shell.getBounds();
		// For example, a monitor at x=0 that is 1920 wide and a shell 450 wide give x = (1920 -
		// 450) / 2 = 735. A shell wider than the monitor gets a position left of the monitor's
		// edge.
		int x = displayBounds.x + (displayBounds.width - shellBounds.width) / 2;
		int y = displayBounds.y + (displayBounds.height - shellBounds.height) / 2;
		shell.setLocation(x, y);
	}
}
