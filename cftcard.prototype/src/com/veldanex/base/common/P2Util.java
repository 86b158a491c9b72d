/*
 * Checks for p2 updates, lets the user choose what to do in a modal dialog, and schedules an
 * update limited to the running product's own unit. headlessUpdate resolves an UpdateOperation and
 * opens UpdateSelectionDialog to list what was found. A "never" choice is recorded in the plugin
 * preferences; otherwise filterUpdates narrows the selection before the provisioning job is
 * scheduled. The dialog fetches a text description of the product update through getUpdateDesc,
 * from a URL in the bundle's resource bundle. execUpdate separately runs an already resolved
 * operation's job in the caller's thread under a progress monitor and turns a cancelled status
 * into an exception.
 */
package com.veldanex.base.common;

import com.veldanex.base.Activator;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.Update;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.statushandlers.StatusManager;

@SuppressWarnings("restriction")
public class P2Util {
	private static long updateTime; // 本次启动中最后一次更新的时间
	private static ProgressMonitorDialog monitorDialog;
	private static IRunnableWithProgress updateProcess;

	/**
	 * P2自动更新
	 */
	public static void headlessUpdate(IProvisioningAgent agent) {
		// Recorded before the null check, so the time is stamped even when no agent is given.
		updateTime = System.currentTimeMillis();
		if (agent == null) {
			return;
		}

		try {
			ProvisioningSession session = new ProvisioningSession(agent);
			UpdateOperation operation = new UpdateOperation(session);
			// Resolution runs synchronously with no progress reporting, and its status decides
			// whether the dialog is shown at all.
			IStatus status = operation.resolveModal(new NullProgressMonitor());
			// Nothing to install, or a failed resolution, ends the check silently without a
			// dialog.
			if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE
					|| status.getSeverity() == IStatus.ERROR) {
				return;
			}

			UpdateSelectionDialog dialog = new UpdateSelectionDialog(Display.getDefault().getActiveShell(), operation);
			// The dialog closes only through its buttons, so the return value is one of the three
			// button ids. Pressing the immediate button when no listed update belongs to the
			// running product comes back as BUTTON_ID_LATER.
			int returnValue = dialog.open();
			if (UpdateSelectionDialog.BUTTON_ID_LATER == returnValue) { // 暂不更新
				return;
			} else if (UpdateSelectionDialog.BUTTON_ID_NEVER == returnValue) { // 不更新
				// Only the preference is written here; this method itself never reads it.
				Activator.getDefault().getPreferenceStore().setValue("neverAutoUpdate", true);
				return;
			}

			// If no selected update replaces the running product, nothing is scheduled.
			if (filterUpdates(operation)) {
				final ProvisioningJob job = operation.getProvisioningJob(null);
				// Scheduling returns at once; problems from the job are logged and shown through
				// the status manager.
				ProvisioningUI.getDefaultUI().schedule(job, StatusManager.LOG | StatusManager.SHOW);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps only the first selected update whose replacement unit id equals the running product
	 * id, writes that one-element array back into the operation and returns true. With no match it
	 * returns false and leaves the selection untouched. For example, with updates for a plug-in
	 * and for the product, only the product update is kept.
	 */
	private static boolean filterUpdates(UpdateOperation operation) {
		Update[] selectedUpdates = operation.getSelectedUpdates();
		Update[] result = null;
		for (Update update : selectedUpdates) {
			if (update.replacement.getId().equals(Platform.getProduct().getId())) {
				result = new Update[] { update };
				break;
			}
		}
		if (result == null) {
			return false;
		}
		operation.setSelectedUpdates(result);
		return true;
	}

	/**
	 * 运行更新
	 * 
	 * @param operation
	 * @param updateStatus
	 * @throws OperationCanceledException
	 */
	public static IStatus execUpdate(UpdateOperation operation, IStatus updateStatus, IProgressMonitor monitor) throws OperationCanceledException {
		// The job gets a 100-tick child of the converted monitor, while 20 and 80 ticks are
		// reported directly on the caller's monitor before and after it.
		SubMonitor sub = SubMonitor.convert(monitor, "正在下载更新...", 200);
		sub.beginTask("正在下载更新,请稍后...", 100);
		monitor.setTaskName("正在下载更新...");
		monitor.worked(20);
		
		final ProvisioningJob job = operation.getProvisioningJob(null);
		// If runModal throws, the message is shown, and the status passed in by the caller is what
		// gets checked and returned.
		try {
			updateStatus = job.runModal(sub.newChild(100));
			monitor.worked(80);
		} catch (Exception e) {
			MessageDialog.openInformation(null, "", e.getMessage());
			e.printStackTrace();
		}
		
		// A cancelled job becomes OperationCanceledException, so callers see cancellation as an
		// exception rather than as a status.
		if (updateStatus.getSeverity() == IStatus.CANCEL) {
			throw new OperationCanceledException();
		}
		return updateStatus;
	}

	/**
	 * Modal chooser that lists the resolved updates and offers three buttons; the id of the
	 * pressed button becomes the return code of open.
	 */
	static class UpdateSelectionDialog extends Dialog {
		private static final int BUTTON_ID_IMMEDIATE = 1; // 立即更新
		private static final int BUTTON_ID_LATER = 2; // 暂不更新
		private static final int BUTTON_ID_NEVER = 3; // 不更新

		private Update[] updates;
		/**
		 * Set while the dialog area is built, when one listed update replaces the running product;
		 * it decides whether the immediate choice is passed on.
		 */
		private boolean enableUpdate = false;
		private Color bgColor; // 背景颜色

		public UpdateSelectionDialog(Shell shell, UpdateOperation updateOperation) {
			super(shell);
			updates = updateOperation.getSelectedUpdates();
			
			IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
			String theme = store.getString("themeProperties");
			// Only the two named themes get a tint. Any other value leaves bgColor null, and the
			// default background is kept.
			if ("theme_blue".equals(theme)) {
				bgColor = new Color(Display.getDefault(), 239, 250, 254);
			} else if ("theme_orange".equals(theme)) {
				bgColor = new Color(Display.getDefault(), 249, 237, 209);
			}
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			// 设置对话框标题
			parent.getShell().setText("更新选项");
			// 设置对话框背景色
			Composite container = (Composite) super.createDialogArea(parent);
			if (bgColor != null) {
				container.setBackground(bgColor);
				// Forcing inheritance makes the label and other children paint the tint too; the
				// text box then overrides it with white.
				container.setBackgroundMode(SWT.INHERIT_FORCE);
			}
			
			Label label = new Label(container, SWT.NONE);
			label.setText("系统检查到以下更新：\n");
			
			Text contentText = new Text(container, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.WRAP);
			contentText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			contentText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			
			StringBuffer contentDesc = new StringBuffer();
			// Builds a numbered list with one line per update. The product update uses the remote
			// description, and the others use their p2 description property.
			for (int i = 0; i < updates.length; i++) {
				contentDesc.append(i+1);
				contentDesc.append("、");
				if (updates[i].replacement.getId().equals(Platform.getProduct().getId())) {
					contentDesc.append(getUpdateDesc());
					enableUpdate = true;
				} else {
					contentDesc.append(updates[i].replacement.getProperty("org.eclipse.equinox.p2.description"));
				}
				contentDesc.append("\n");
			}
			contentText.setText(contentDesc.toString());
			
			return container;
		}

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// 设置Dialog背景色
			if (bgColor != null) {
				parent.getParent().setBackground(bgColor);
				parent.getParent().setBackgroundMode(SWT.INHERIT_FORCE);
			}
			
			createButton(parent, BUTTON_ID_IMMEDIATE, "立即更新", true);
			createButton(parent, BUTTON_ID_LATER, "暂不更新", false);
			createButton(parent, BUTTON_ID_NEVER, "不更新", false);
		}

		@Override
		protected void buttonPressed(int buttonId) {
			if (buttonId == BUTTON_ID_IMMEDIATE) {
				// The notice is shown whichever way the choice then resolves.
				MessageDialog.openInformation(null, "提示",
						"系统自动更新基础组件，其余功能请登录系统后到\"扩展功能资源\"中更新");
				if (enableUpdate) {
					setReturnCode(BUTTON_ID_IMMEDIATE);
				} else {
					// Without a product update, filterUpdates would find nothing to install, so
					// the choice is downgraded to later.
					setReturnCode(BUTTON_ID_LATER);
				}
			} else {
				setReturnCode(buttonId);
			}
			// super.close is called directly because the overridden close below refuses to close.
			super.close();
		}

		/**
		 * Returning false keeps the shell open when it is closed from the window frame or with
		 * Escape, so only the three buttons can dismiss the dialog.
		 */
		@Override
		public boolean close() {
			return false;
		}

		@Override
		protected Point getInitialSize() {
			int width = 500;
			// The height grows by 15 pixels per listed update; three updates give 500 by 225.
			int height = 180 + updates.length * 15;

			return new Point(width, height);
		}
	}

	/**
	 * 获取产品更新的内容信息
	 * 
	 * @return
	 */
	private static String getUpdateDesc() {
		// Fetches the text at the URL stored under update_desc_file_url with a blocking GET. Any
		// failure, including a missing key, yields a fixed fallback text, and the client is
		// destroyed in every case.
		Client client = null;
		try {
			client = Client.create(new DefaultClientConfig());
			String webService = Platform.getResourceBundle(Platform.getBundle("cftcard.prototype")).getString("update_desc_file_url");
			WebResource service = client.resource(webService);
			return service.get(String.class);
		} catch (Exception e) {
			e.printStackTrace();
			return "产品基础组件更新";
		} finally {
			if (client != null) {
				client.destroy();
			}
		}
	}

	public static void main(String[] args) {
	}
}
