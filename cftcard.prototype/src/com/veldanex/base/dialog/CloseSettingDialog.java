/*
 * Asks what the window close button should do and stores the answer in the workbench preference
 * store when OK is pressed. The chosen radio writes windowClose as "hidden" or "close", and the
 * checkbox sets openTipWhenClose to false. Cancel writes nothing. The widget fields are filled
 * only once createDialogArea has run, and okPressed reads them.
 */
package com.veldanex.base.dialog;

import com.veldanex.base.common.LayoutUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * 关闭设置
 */
public class CloseSettingDialog extends Dialog {
	private Button minimizeRadio;
	private Button exitRadio;
	private Button rememberCheckBox;

	public CloseSettingDialog(Shell parent) {
		super(parent);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText("关闭设置");
		// 对话框居中
		LayoutUtil.centerShell(Display.getDefault(), parent.getShell());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		// Five columns: the question icon takes the first and spans the three text rows, those
		// rows span the other four, and the checkbox spans all five below them.
		gridLayout.numColumns = 5;
		gridLayout.marginTop = 10;
		gridLayout.marginLeft = 50;
		gridLayout.horizontalSpacing = 30;
		container.setLayout(gridLayout);

		// 问号
		GridData imageGridData = new GridData(50, 50);
		imageGridData.horizontalSpan = 1;
		imageGridData.verticalSpan = 3;
		Label imageLabel = new Label(container, SWT.NONE);
		imageLabel.setImage(getQuestionImage());
		imageLabel.setLayoutData(imageGridData);

		GridData gdSpan4 = new GridData();
		gdSpan4.horizontalSpan = 4;

		// 提示信息
		Label tipLabel = new Label(container, SWT.NONE);
		tipLabel.setText("您点击了关闭按钮，您希望：");
		tipLabel.setLayoutData(gdSpan4);

		// The two radios share one parent, so SWT keeps at most one selected; neither is selected
		// at first.
		minimizeRadio = new Button(container, SWT.RADIO);
		minimizeRadio.setText("最小化到托盘区，不退出");
		minimizeRadio.setLayoutData(gdSpan4);

		exitRadio = new Button(container, SWT.RADIO);
		exitRadio.setText("退出程序");
		exitRadio.setLayoutData(gdSpan4);

		GridData gdSpan5 = new GridData();
		gdSpan5.horizontalSpan = 5;

		rememberCheckBox = new Button(container, SWT.CHECK);
		rememberCheckBox.setText("不再显示提示框，按本次设置执行");
		rememberCheckBox.setLayoutData(gdSpan5);
		
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// 创建按钮
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/** * 获取问号图片 */
	private Image getQuestionImage() {
		// A one-element array lets the runnable hand the image back, and syncExec runs it on the
		// UI thread and waits. System images belong to the display and are not disposed here.
		final Image[] image = new Image[1];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				image[0] = Display.getDefault().getSystemImage(SWT.ICON_QUESTION);
			}
		});
		return image[0];
	}

	@Override
	protected void okPressed() {
		final IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

		// The checkbox is saved on its own, even when no radio was chosen.
		if (rememberCheckBox.getSelection()) {
			// 不再显示提示框
			store.setValue("openTipWhenClose", false);
		}

		// With neither radio selected, windowClose keeps its previous value.
		if (minimizeRadio.getSelection()) {
			// 最小化隐藏到托盘区
			store.setValue("windowClose", "hidden");
		} else if (exitRadio.getSelection()) {
			// 退出程序
			store.setValue("windowClose", "close");
		}

		super.okPressed();
	}

	@Override
	public boolean close() {
		return super.close();
	}

	protected Point getInitialSize() {
		return new Point(350, 200);
	}
}
