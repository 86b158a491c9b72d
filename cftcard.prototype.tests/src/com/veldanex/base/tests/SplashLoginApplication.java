package com.veldanex.base.tests;

import com.veldanex.base.Activator;
import com.veldanex.base.Application;
import com.veldanex.base.splashHandlers.CustomSplashHandler;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Starts the product as the launcher does: the login screen on a splash shell, admin/admin typed
 * and the login button pressed, then the program's own Application.
 */
@SuppressWarnings("restriction")
public class SplashLoginApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		// The product is started from the root folder, where the install location's path stands for
		// itself; the test runtime starts in the module folder, so the database path is given whole.
		WorkbenchPlugin.getDefault().getPreferenceStore().setValue("hsqldbPath",
				Platform.getInstallLocation().getURL().getPath() + "cftdb/");
		// AutoUpdateTest runs the start-up update check itself, once its update site is in place.
		Activator.getDefault().getPreferenceStore().setValue("neverAutoUpdate", true);
		Display display = PlatformUI.createDisplay();
		Shell splash = new Shell(display, SWT.NO_TRIM);
		splash.setSize(450, 300);
		splash.open();
		CustomSplashHandler handler = new CustomSplashHandler();
		display.timerExec(500, () -> LoginScreen.login(splash, "admin", "admin"));
		handler.init(splash);
		splash.dispose();
		return new Application().start(context);
	}

	public void stop() {
		new Application().stop();
	}
}
