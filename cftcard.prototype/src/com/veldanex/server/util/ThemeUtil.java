/*
 * Chooses the shell background color once, when the class first loads: light blue when the
 * themeProperties preference is theme_blue, light beige otherwise. Later changes to the preference
 * have no effect, and first use needs the default Display.
 */
package com.veldanex.server.util;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * 主题颜色，取自偏好 themeProperties
 */
@SuppressWarnings("restriction")
public class ThemeUtil {
	public static final Color BG_COLOR_SHELL = "theme_blue".equals(WorkbenchPlugin.getDefault().getPreferenceStore()
			.getString("themeProperties")) ? new Color(Display.getDefault(), 239, 250, 254)
					: new Color(Display.getDefault(), 249, 237, 209);
}
