/*
 * Modal dialog for registering a license file. createDialogArea builds an optional list of
 * features awaiting activation, a file picker and a button row, then addControlListeners wires the
 * buttons. An upload goes through a merchant-registration check and requires a file named exactly
 * "license". The file is deserialized, and the base license and every plugin entry must each
 * validate to 0. The file is then copied into the install location and the dialog closes with OK.
 * A cancel button exists only when needStopPluginMap lacks "cftcard.base"; otherwise the only ways
 * out are a successful upload or quitting, which ends the JVM.
 */
package com.veldanex.base.dialog;

import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;
import com.veldanex.base.common.LayoutUtil;
import com.veldanex.server.common.FileUtil;
import com.veldanex.server.common.LicenseUtil;
import com.veldanex.server.util.CommonCheck;
import com.o2o.messagevo.CftLicense;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.CMButton;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class RegisterLicenseDialog extends Dialog {
    private Group tipInfoGroup;

    private Text fileText;

    private Button fileButton;

    private Button registerBtn;

    private Button cancelBtn;

    private Button quitBtn;

    private Composite parent;

    /**
     * Fixed in the constructor; cancelBtn is created only when this is true, so every use of
     * cancelBtn is guarded by it.
     */
    private boolean showCancelBtn;

    public RegisterLicenseDialog(Shell parentShell) {
        super(parentShell);
        super.setShellStyle(SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        // Cancelling is offered only when the base plugin has no entry in the advisor's stop map.
        showCancelBtn = !ApplicationWorkbenchWindowAdvisor.needStopPluginMap.containsKey("cftcard.base");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Kept so the message dialogs opened later can use this shell as their parent.
        this.parent = parent;
        this.parent.getShell().setText("高级服务许可证书");
        LayoutUtil.centerShell(Display.getDefault(), this.parent.getShell());
        this.parent.setBackgroundMode(SWT.INHERIT_FORCE);
        Composite container = (Composite) super.createDialogArea(this.parent);
        GridLayout gridLayout = new GridLayout();
        container.setLayout(gridLayout);
        buildLicenseMsgGroup(container);
        Group fileGroup = new Group(container, SWT.NONE);
        fileGroup.setText("高级服务license许可证书文件");
        GridLayout fileGroupGridLayout = new GridLayout(2, false);
        fileGroup.setLayout(fileGroupGridLayout);
        fileGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // One FileDialog serves every click; its default name "license" matches the only file name
        // doInstallBusiness accepts.
        FileDialog fd = new FileDialog(container.getShell());
        fd.setText("文件保存路径");
        fd.setFileName("license");
        fileText = new Text(fileGroup, SWT.BORDER);
        fileText.setEditable(false);
        fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        fileButton = new CMButton(fileGroup, SWT.NONE, "选择");
        fileButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // If the user cancels, open returns null, isNotEmpty fails, and the previous
                // choice stays in the field.
                fd.setFilterPath("C:/");
                String saveFile = fd.open();
                if (StringUtils.isNotEmpty(saveFile)) {
                    File directory = new File(saveFile);
                    fileText.setText(directory.getPath());
                }
            }

        });
        Composite btnComposite = new Composite(container, SWT.NONE);
        btnComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Three columns with cancel, two without; the gap widens from 20 to 60 so two buttons
        // still fill the row.
        GridLayout btnCompositeGridLayout = new GridLayout(showCancelBtn ? 3 : 2, false);
        btnCompositeGridLayout.marginTop = 30;
        btnCompositeGridLayout.marginLeft = 10;
        btnCompositeGridLayout.horizontalSpacing = showCancelBtn ? 20 : 60;
        btnComposite.setLayout(btnCompositeGridLayout);
        registerBtn = new CMButton(btnComposite, SWT.NONE, "上传许可证书", 80, 25);
        GridData btnGD = (GridData) registerBtn.getLayoutData();
        btnGD.horizontalAlignment = GridData.HORIZONTAL_ALIGN_CENTER;

        if (showCancelBtn) {
            cancelBtn = new CMButton(btnComposite, SWT.NONE, "取消", 50, 25);
        }
        quitBtn = new CMButton(btnComposite, SWT.NONE, "退出系统", 72, 25);
        GridData btnGD2 = (GridData) registerBtn.getLayoutData();
        btnGD2.horizontalAlignment = GridData.HORIZONTAL_ALIGN_CENTER;
        addControlListeners();
        return container;
    }

    private void buildLicenseMsgGroup(Composite parent) {
        // Shared static list; when it is null or empty, no group is built and the dialog starts
        // with the file group.
        List<String> msgList = ApplicationWorkbenchWindowAdvisor.needRegisterMsgList;
        if (msgList == null || msgList.size() == 0) {
            return;
        }
        tipInfoGroup = new Group(parent, SWT.NONE);
        tipInfoGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        tipInfoGroup.setLayout(new GridLayout());
        tipInfoGroup.setText("待激活功能");
        for (int i = 0; i < msgList.size(); i++) {
            String tip = msgList.get(i);
            Label label = new Label(tipInfoGroup, SWT.NONE);
            // Labels are numbered from 1, e.g. the second tip reads "2、" followed by its text.
            label.setText(new StringBuilder().append(i + 1).append("、").append(tip).toString());
        }
    }

    private void addControlListeners() {
        registerBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Nothing happens on this click unless CommonCheck.merchantRegistered() returns
                // true.
                if (CommonCheck.merchantRegistered()) {
                    doInstallBusiness();
                }
            }
        });
        if (showCancelBtn) {
            cancelBtn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    cancelInstall();
                }
            });
        }
        quitBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                boolean ok = MessageDialog.openConfirm(parent.getShell(), "确认退出", "您确定要退出系统?");
                if (ok) {
                    // Ends the JVM directly, after confirmation, rather than closing the
                    // workbench.
                    System.exit(0);
                }
            }
        });
    }

    private void doInstallBusiness() {
        String licenseInfo = "";
        // The field is not editable, so empty means no file has been chosen yet.
        if (StringUtils.isEmpty(fileText.getText())) {
            MessageDialog.openWarning(parent.getShell(), "高级服务许可证书", "请选择高级服务license许可证书文件");
            return;
        }
        File licenseFile = new File(fileText.getText());
        // Requires an existing file named exactly "license" (case-sensitive); for example,
        // "license.txt" falls through to the warning in the else branch.
        if (licenseFile.exists() && "license".equals(licenseFile.getName())) {
            licenseInfo = FileUtil.readFile(fileText.getText()).trim();
            try {
                CftLicense cftLicense = LicenseUtil.deserializationLicenseObj(licenseInfo);
                int validateResult = LicenseUtil.validateBaseLicense(cftLicense);
                // Any nonzero result counts as failure and stops before anything is copied.
                if (validateResult != 0) {
                    MessageDialog.openWarning(parent.getShell(), "高级服务许可证书", "序列号不正确，注册失败");
                    return;
                }
                // Every plugin entry must validate to 0; the first failure aborts with the same
                // message as a bad base license.
                Iterator<Map.Entry<String, String>> pluginsIter = cftLicense.getPluginsLicense().entrySet().iterator();
                while (pluginsIter.hasNext()) {
                    Map.Entry<String, String> pluginLicenseEntry = pluginsIter.next();
                    int validatePluginResult = LicenseUtil.validatePluginLicense(pluginLicenseEntry.getValue());
                    if (validatePluginResult != 0) {
                        MessageDialog.openWarning(parent.getShell(), "高级服务许可证书", "序列号不正确，注册失败");
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                MessageDialog.openWarning(parent.getShell(), "高级服务许可证书", "序列号不正确，注册失败");
                return;
            }
            // Reached only after all checks pass; the target is the install location's path
            // followed by a separator and "license".
            FileUtil.copyFile(fileText.getText(), new StringBuilder().append(Platform.getInstallLocation().getURL().getPath()).append(File.separator).append("license").toString(), true);
            MessageDialog.openInformation(parent.getShell(), "高级服务许可证书", "示例软件高级服务序列号注册成功，确认后系统即将重启更新");
            // OK lets the caller tell a successful registration from cancelPressed, which sets
            // CANCEL.
            super.setReturnCode(Dialog.OK);
            close();
        } else {
            MessageDialog.openWarning(parent.getShell(), "高级服务许可证书", "请您正确上传示例软件公司下发的以license命名的文件，谢谢");
        }
    }

    private void cancelInstall() {
        // Sets the CANCEL return code and closes the dialog.
        super.cancelPressed();
    }

    /**
     * Left empty so the dialog has no standard OK/Cancel bar; only the buttons built above can
     * act.
     */
    protected void createButtonsForButtonBar(Composite parent) {

    }

    @Override
    protected Point getInitialSize() {
        // Width is fixed at 300, while the height is the default computed height.
        return new Point(300, super.getInitialSize().y);
    }

    protected Point getInitialLocation(Point initialSize) {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        // Centers on the workbench window; e.g. a window at x=100 that is 1000 wide with a
        // 300-wide dialog gives x = 100 + (1000 - 300) / 2 = 450. The size is recomputed through
        // getInitialSize instead of using the passed initialSize.
        int x = shell.getLocation().x + (shell.getBounds().width - getInitialSize().x) / 2;
        int y = shell.getLocation().y + (shell.getBounds().height - getInitialSize().y) / 2;
        Point location = new Point(x, y);
        return location;
    }
}
