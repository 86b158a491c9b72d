/*
 * Part listener that renames the workbench window whenever a view becomes active. Editors, and
 * every other part event, leave the title as it is.
 */
package com.veldanex.server.listener;

import com.veldanex.server.util.CftConstants;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

/**
 * 激活视图时，窗口标题显示为 "APP_NAME - 视图标题"
 */
public class ViewChangePartListener implements IPartListener {

	public void partActivated(IWorkbenchPart part) {
		if (part instanceof IViewPart) {
			// The title is APP_NAME, a dash and the view title. Deactivating the view does not
			// reset it.
			part.getSite().getShell().setText(CftConstants.APP_NAME + " - " + part.getTitle());
		}
	}

	public void partBroughtToTop(IWorkbenchPart part) {
	}

	public void partClosed(IWorkbenchPart part) {
	}

	public void partDeactivated(IWorkbenchPart part) {
	}

	public void partOpened(IWorkbenchPart part) {
	}
}
