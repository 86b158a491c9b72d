/*
 * Shows a modal lock screen. Opening it sets the global locked flag, and only the current
 * operator's correct password clears the flag and closes the dialog. Its only button is Unlock,
 * and shell close requests are ignored.
 */
package com.veldanex.system.preferences.dialog;

import com.veldanex.base.common.LayoutUtil;
import com.veldanex.server.common.Global;
import com.veldanex.server.po.Operator;
import com.veldanex.server.service.ServiceFactory;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 锁定系统，输入当前操作员的密码后解锁
 */
public class LockDialog extends Dialog {
	private Text passwordText;

	public LockDialog(Shell parentShell) {
		super(parentShell);
		// The style has no SWT.CLOSE, so the title bar offers no close box. APPLICATION_MODAL
		// blocks the application's other windows while the dialog is shown.
		setShellStyle(SWT.TITLE | SWT.APPLICATION_MODAL);
	}

	@Override
	public int open() {
		// The flag is set before super.open, which blocks until the dialog closes.
		Global.getInstance().setLocked(true);
		return super.open();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("系统已锁定");
		// parent.getShell() is the dialog's own shell, which is centered on the screen here.
		LayoutUtil.centerShell(Display.getDefault(), parent.getShell());
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(2, false));
		Label tipLabel = new Label(container, SWT.NONE);
		// Needs a current operator, whose user id tells the user whose password unlocks the
		// screen.
		tipLabel.setText("系统已锁定，请输入" + Global.getInstance().getCurrentOperator().getUserId() + "的密码解锁");
		GridData tipGd = new GridData();
		tipGd.horizontalSpan = 2;
		tipLabel.setLayoutData(tipGd);
		new Label(container, SWT.NONE).setText("密码:");
		passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "解锁", true);
	}

	@Override
	protected void okPressed() {
		Operator current = Global.getInstance().getCurrentOperator();
		// getLoginOperator checks the current user id against the typed text and returns null when
		// they do not match.
		Operator operator = ServiceFactory.getInstance().getCftOperatorService()
				.getLoginOperator(current.getUserId(), passwordText.getText());
		if (operator == null) {
			MessageBox mb = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setText("解锁");
			mb.setMessage("密码错误");
			mb.open();
			// The dialog stays open with the flag still set, and focus returns to the field for
			// another try.
			passwordText.setFocus();
			return;
		}
		// Cleared before super.okPressed closes the dialog, so code running after open returns
		// already sees the system unlocked.
		Global.getInstance().setLocked(false);
		super.okPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// 锁定期间不能关闭
	}

	@Override
	protected Point getInitialSize() {
		// Fixed initial size of 320 by 150 pixels.
		return new Point(320, 150);
	}
}
