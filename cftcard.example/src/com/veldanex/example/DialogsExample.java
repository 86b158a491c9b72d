package com.veldanex.example;

import com.veldanex.base.dialog.InstallValidateDialog;
import com.veldanex.base.dialog.LoginDialog;
import com.veldanex.server.common.Global;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;

/**
 * How another plug-in uses the dialogs of cftcard.prototype: a login, then the installation
 * registration code. Not part of the product; run.sh starts it in the built product's runtime.
 */
public class DialogsExample implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = new Display();
		try {
			if (new LoginDialog(null).open() != LoginDialog.OK) {
				System.out.println("login cancelled");
				return EXIT_OK;
			}
			System.out.println("logged in: " + Global.getInstance().getCurrentOperator().getUserId());
			int registered = new InstallValidateDialog(null).open();
			System.out.println(registered == InstallValidateDialog.OK ? "registered" : "registration cancelled");
			return EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
	}
}
