/*
 * Asks for a three-part registration code and accepts it when the third part equals the first four
 * characters of MD5Util.sign, applied to the first two parts followed by today's date. The
 * register button and Enter in any field both run the same check. On success the machine's
 * hardware id from SystemSerialNumber is saved under systemSerialNumber in the workbench
 * preferences, and the dialog closes with OK. The cancel button closes it with Cancel. The
 * standard button bar is left empty, so these two custom buttons are the only ones.
 */
package com.veldanex.base.dialog;

import com.veldanex.base.common.LayoutUtil;
import com.veldanex.server.util.DateUtil;
import com.veldanex.server.util.MD5Util;
import com.veldanex.server.util.SystemSerialNumber;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.CMButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * 安装注册码认证
 */
public class InstallValidateDialog extends Dialog {
	/**
	 * Fetched once, when the dialog object is constructed.
	 */
	private IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

	private Label serialNumber1Label; // 安装注册码第一段中间的'-'字符
	private Label serialNumber2Label; // 安装注册码第二段中间的'-'字符
	private Text serialNumber1Text; // 安装注册码第一段
	private Text serialNumber2Text; // 安装注册码第二段
	private Text serialNumber3Text; // 安装注册码第三段
	private Button registerBtn; // 注册
	private Button cancelBtn; // 取消

	public InstallValidateDialog(Shell parentShell) {
		super(parentShell);

		// 对话框可调整大小
		this.setShellStyle(SWT.RESIZE);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// 设置对话框标题
		parent.getShell().setText("软件注册");
		// 对话框居中
		LayoutUtil.centerShell(Display.getDefault(), parent.getShell());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		// 对话框可调整大小
		this.setShellStyle(SWT.RESIZE);

		Composite container = (Composite) super.createDialogArea(parent);
		// Five columns hold the three fields and the two dash labels in one row; the tip row and
		// the button row span all five.
		GridLayout gridLayout = new GridLayout(5, false);
		container.setLayout(gridLayout);
		
		// 安装注册码标签
		GridData gd = new GridData();
		gd.horizontalSpan = 5;

		Label tipLabel = new Label(container, SWT.NONE);
		tipLabel.setText("请输入安装注册码:");
		tipLabel.setLayoutData(gd);

		serialNumber1Text = new Text(container, SWT.BORDER);
		serialNumber1Text.setLayoutData(new GridData());
		// The limits cap the parts at 11, 4 and 4 characters, and the third part matches the
		// four-character prefix compared in doInstallBusiness.
		serialNumber1Text.setTextLimit(11);

		serialNumber1Label = new Label(container, SWT.NONE);
		serialNumber1Label.setText(" - ");
		serialNumber1Label.setLayoutData(new GridData());

		serialNumber2Text = new Text(container, SWT.BORDER);
		serialNumber2Text.setLayoutData(new GridData());
		serialNumber2Text.setTextLimit(4);

		serialNumber2Label = new Label(container, SWT.NONE);
		serialNumber2Label.setText(" - ");
		serialNumber2Label.setLayoutData(new GridData());

		serialNumber3Text = new Text(container, SWT.BORDER);
		serialNumber3Text.setLayoutData(new GridData());
		serialNumber3Text.setTextLimit(4);

		// 注册、取消Button
		Composite btnComposite = new Composite(container, SWT.NONE);
		GridData btnCompositeGd = new GridData(GridData.FILL_HORIZONTAL);
		btnCompositeGd.horizontalSpan = 5;
		btnComposite.setLayoutData(btnCompositeGd);

		GridLayout btnCompositeGridLayout = new GridLayout(2, true);
		btnCompositeGridLayout.marginTop = 30;
		btnComposite.setLayout(btnCompositeGridLayout);

		// 注册
		registerBtn = new CMButton(btnComposite, (SWT.NONE));
		registerBtn.setText("注册");
		registerBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 取消
		cancelBtn = new CMButton(btnComposite, (SWT.NONE));
		cancelBtn.setText("取消");
		cancelBtn.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		addControlListeners();

		return container;
	}

	/**
	 * Left empty so that the dialog shows none of the standard OK and Cancel buttons.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	}

	private void addControlListeners() {
		// 注册
		registerBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doInstallBusiness();
			}
		});

		// 取消
		cancelBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				cancelInstall();
			}
		});

		// 按回车键时提交
		KeyAdapter adapter = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Character 13 is the carriage return that the Enter key sends.
				if ((char) 13 == e.character) { // 回车键
					doInstallBusiness();
				}
			}
		};
		serialNumber1Text.addKeyListener(adapter);
		serialNumber2Text.addKeyListener(adapter);
		serialNumber3Text.addKeyListener(adapter);
	}

	/**
	 * 安装校验业务处理
	 */
	private void doInstallBusiness() {
		String serial1Value = serialNumber1Text.getText();
		String serial2Value = serialNumber2Text.getText();
		String serial3Value = serialNumber3Text.getText();

		MessageBox mb = new MessageBox(getShell(), (SWT.ICON_WARNING | SWT.OK));
		mb.setText("注册提示");

		// Fields are checked in order. The first empty one gets focus and a warning, and the check
		// stops there, so only one message appears.
		if (StringUtils.isEmpty(serial1Value)) {
			serialNumber1Text.forceFocus();
			mb.setMessage("请输入安装注册码！");
			mb.open();
			return;
		}

		if (StringUtils.isEmpty(serial2Value)) {
			serialNumber2Text.forceFocus();
			mb.setMessage("请输入安装注册码！");
			mb.open();
			return;
		}

		if (StringUtils.isEmpty(serial3Value)) {
			serialNumber3Text.forceFocus();
			mb.setMessage("请输入安装注册码！");
			mb.open();
			return;
		}

		// The date is formatted when the check runs, so the expected third part depends on the
		// current date. For parts ABC and 1234, the signed text is ABC1234 followed by the
		// eight-digit date.
		String msg = serial1Value + serial2Value + DateUtil.getStringDateAsFormat(new Date(), "yyyyMMdd");
		String sign = MD5Util.sign(msg);

		// The comparison is exact, so letter case in the third part must match the signature's.
		if (StringUtils.isEmpty(sign) || !serial3Value.equals(sign.subSequence(0, 4))) {
			mb.setMessage("安装注册码有误！");
			mb.open();
		} else {
			// 注册成功
			MessageBox mb2 = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
			mb2.setText("注册提示");
			mb2.setMessage("注册成功！");
			mb2.open();

			// The hardware id is stored only if reading it succeeds. On failure the exception is
			// printed, and the dialog still closes as registered.
			String realSystemSerialNumber = "";
			try {
				SystemSerialNumber systemSerialNumber = new SystemSerialNumber();
				realSystemSerialNumber = systemSerialNumber.getHardId();
				store.setValue("systemSerialNumber", realSystemSerialNumber);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// okPressed sets the OK return code and closes the dialog.
			super.okPressed();
		}
	}

	/**
	 * 取消安装校验业务处理
	 */
	private void cancelInstall() {
		// cancelPressed sets the Cancel return code and closes the dialog.
		super.cancelPressed();
	}
}
