package com.veldanex.base.tests;

import org.eclipse.swt.widgets.Display;

/**
 * Answers the next native message box with Return. Without a window manager the box gets no focus
 * of its own, so the dialog window (the one transient for another) is focused first; xdotool and
 * xprop do this.
 */
public class NativeDialog {
	private static final String ANSWER = "for w in $(xdotool search --onlyvisible --class .); do"
			+ " xprop -id $w WM_TRANSIENT_FOR | grep -q 'window id'"
			+ " && xdotool windowfocus --sync $w key Return && exit 0; done; exit 1";

	/** Counts answered boxes in answered[0]. */
	public static void answer(int[] answered) {
		Display display = Display.getCurrent();
		display.timerExec(300, new Runnable() {
			int tries = 0;

			public void run() {
				try {
					if (new ProcessBuilder("sh", "-c", ANSWER).start().waitFor() == 0) {
						answered[0]++;
					} else if (++tries < 100) {
						display.timerExec(200, this);
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}
}
