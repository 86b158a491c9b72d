/*
 * Supplies the workbench with ApplicationWorkbenchWindowAdvisor for each window and with the
 * program's own perspective. After start-up it restarts the workbench once whenever the window
 * advisor's static NEED_RESTART flag is set.
 */
package com.veldanex.base;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	private static final String PERSPECTIVE_ID = "cftcard.prototype.perspective";

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return PERSPECTIVE_ID;
	}

	public void postStartup() {
		// 插件要求重启时，启动完成后重启工作台
		if (ApplicationWorkbenchWindowAdvisor.NEED_RESTART) {
			// The flag is cleared before the restart so it does not trigger another restart while
			// it stays set.
			ApplicationWorkbenchWindowAdvisor.NEED_RESTART = false;
			PlatformUI.getWorkbench().restart();
		}
	}
}
