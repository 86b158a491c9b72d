package org.eclipse.swt.widgets;

import org.eclipse.jface.dialogs.Dialog;

/**
 * 系统统一风格的对话框
 */
public class CMDialog extends Dialog {

	public CMDialog(Shell parentShell) {
		super(parentShell);
	}
}
