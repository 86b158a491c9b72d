package com.veldanex.base.dialog;

import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;
import com.veldanex.base.common.LayoutUtil;
import com.veldanex.server.common.FileUtil;
import com.veldanex.server.common.LicenseUtil;
import com.o2o.messagevo.CftLicense;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MsgDialog;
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

/**
 * Lets the user pick a file named "license", validates it, and copies it into the install
 * location.
 */
public class RegisterLicenseDialog extends Dialog {

	private Group tipInfoGroup; 
	// 选择与保存路径
	private Text fileText;
	private Button fileButton;
	
	private Button registerBtn; //上传许可证
	private Button cancelBtn;  //取消
	private Button quitBtn; //退出系统	
	private Composite parent;
	private boolean showCancelBtn;// 是否显示取消按钮.应用启动前判断是否存在待注册插件
	
	public RegisterLicenseDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		// Cancel is offered only when "cftcard.base" is absent from needStopPluginMap. Otherwise
		// the user can only register or quit.
		showCancelBtn = !(ApplicationWorkbenchWindowAdvisor.needStopPluginMap.containsKey("cftcard.base"));
	}
	
	@Override
	protected Control createDialogArea(Composite pParent) {
		// Kept so the listeners can parent their message dialogs.
		parent = pParent;
		parent.getShell().setText("高级服务许可证书");
		LayoutUtil.centerShell(Display.getDefault(),parent.getShell());
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);
		
		//build待激活列表
		buildLicenseMsgGroup(container);
		
		// 请选择文件组合
		Group fileGroup = new Group(container, SWT.NONE);
		fileGroup.setText("高级服务license许可证书文件");
		GridLayout fileGroupGridLayout = new GridLayout(2,false);
		fileGroup.setLayout(fileGroupGridLayout);
		fileGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// One FileDialog is reused for every click; the filter path is reset to C:/ before each
		// open.
		FileDialog fd = new FileDialog(container.getShell());
		fd.setText("文件保存路径");
		fd.setFileName("license");
		fileText = new Text(fileGroup, SWT.BORDER);
		// Read-only, so the text is either empty or a path returned by the chooser.
		fileText.setEditable(false);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileButton = new CMButton(fileGroup,SWT.NONE,"选择");
	    fileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				fd.setFilterPath("C:/");
				String saveFile = fd.open();
				if (StringUtils.isNotEmpty(saveFile)) {
					File directory = new File(saveFile);
					fileText.setText(directory.getPath());
				}
			}
		});
		
		
		Composite btnComposite = new Composite(container, SWT.NONE);
		btnComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, false));
		// The column count matches the number of buttons, with wider spacing when only two are
		// shown.
		GridLayout btnCompositeGridLayout = new GridLayout(showCancelBtn?3:2,false);
		btnCompositeGridLayout.marginTop = 30;
		btnCompositeGridLayout.marginLeft = 10;
		btnCompositeGridLayout.horizontalSpacing = showCancelBtn?20:60;
		btnComposite.setLayout(btnCompositeGridLayout);
		
		registerBtn = new CMButton(btnComposite,SWT.NONE,"上传许可证书", 80, 25);
		// The cast requires the button's layout data to be a GridData.
		GridData btnGD =(GridData)registerBtn.getLayoutData();
		btnGD.horizontalAlignment=64;		

		if(showCancelBtn){
			cancelBtn = new CMButton(btnComposite,SWT.NONE,"取消", 50, 25);
		}
		
		quitBtn = new CMButton(btnComposite,SWT.NONE,"退出系统", 72, 25);
		GridData btnGD2 =(GridData)registerBtn.getLayoutData();
		btnGD2.horizontalAlignment=64;
		
		addControlListeners();
		
		return container;
	}	
	private void buildLicenseMsgGroup(Composite container){
		List<String> msgList = ApplicationWorkbenchWindowAdvisor.needRegisterMsgList;
		// With no pending items the group is not created at all.
		if(msgList==null || msgList.size()==0){
			return;
		}
		tipInfoGroup = new Group(container, SWT.NONE);
		GridData tipGroupGD = new GridData(GridData.FILL_HORIZONTAL);
		tipInfoGroup.setLayoutData(tipGroupGD);	
		GridLayout tipGroupGridLayout = new GridLayout();
		tipInfoGroup.setLayout(tipGroupGridLayout);
		tipInfoGroup.setText("待激活功能");
		
		for(int i=0;i<msgList.size();i++){
			String tip = msgList.get(i);
			Label label = new Label(tipInfoGroup, SWT.NONE);
			// Items are numbered from 1, e.g. "1、" followed by the tip.
			label.setText(new StringBuilder().append(i+1).append("、").append(tip).toString());
		}
	}
	
	private void addControlListeners(){
		registerBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doInstallBusiness();
			}
		});
		if(showCancelBtn){
			cancelBtn.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					cancelInstall();
				}
			});
		}
		quitBtn.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if(MsgDialog.openConfirm(parent.getShell(), "确认退出", "您确定要退出系统?")){
					// Ends the JVM directly without closing the dialog.
					System.exit(0);
				}
			}
		});

	}
	
	/***
	 * 安装业务：1.复制license文件到应用程序根目录 2.返回0,表示成功
	 */
	private void doInstallBusiness() {
		String licenseInfo = "";
		// 选择的文件为空
		if (StringUtils.isEmpty(fileText.getText())) {
			MsgDialog.openWarning(parent.getShell(), "高级服务许可证书", "请选择高级服务license许可证书文件");
			return;
		}
		File licenseFile = new File(fileText.getText());
		// The name must be exactly "license", case included.
		if (!licenseFile.exists() || !"license".equals(licenseFile.getName())) {
			MsgDialog.openWarning(parent.getShell(), "高级服务许可证书", "请您正确上传示例软件公司下发的以license命名的文件，谢谢");
			return;
		}
		// This read sits outside the try, so an exception here is not turned into the failure
		// warning.
		licenseInfo = FileUtil.readFile(fileText.getText()).trim();
		
		// 判断licenseInfo是否合法
		try {
			// The base license must validate to 0, then every plugin entry must too. Any nonzero
			// result or exception shows the same warning, and nothing is copied.
			CftLicense cftLicense = LicenseUtil.deserializationLicenseObj(licenseInfo);
			int validateResult  = LicenseUtil.validateBaseLicense(cftLicense);
			if(validateResult != 0){
				MsgDialog.openWarning(parent.getShell(), "高级服务许可证书", "序列号不正确，注册失败");
				return;
			}else{
				// An empty plugin map passes.
				Iterator<Map.Entry<String, String>> pluginsIter = cftLicense.getPluginsLicense().entrySet().iterator();
				while(pluginsIter.hasNext()){
					Map.Entry<String, String> pluginLicenseEntry = pluginsIter.next();
					int validatePluginResult = LicenseUtil.validatePluginLicense(pluginLicenseEntry.getValue());
					if(0 != validatePluginResult){
						MsgDialog.openWarning(parent.getShell(), "高级服务许可证书", "序列号不正确，注册失败");
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MsgDialog.openWarning(parent.getShell(), "高级服务许可证书", "序列号不正确，注册失败");
			return;
		}
		
		// Copying happens only after all checks pass.
		FileUtil.copyFile(fileText.getText(), new StringBuilder().append(Platform.getInstallLocation().getURL().getPath()).append(File.separator).append("license").toString(), true);
		MsgDialog.openInformation(parent.getShell(), "高级服务许可证书", "示例软件高级服务序列号注册成功，确认后系统即将重启更新");
		// 0 is the OK return code, so the opener sees success as if OK were pressed.
		setReturnCode(0);
		close();
	}
	
	private void cancelInstall(){
		super.cancelPressed();
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
	}

	protected Point getInitialSize() {
		// Width is fixed at 300; height comes from the content.
		return new Point(300, super.getInitialSize().y);
	}
	
	/**
	 * 对话框相对工作台主窗口居中
	 */
	protected Point getInitialLocation(Point initialSize) {
		// Requires an active workbench window. Example: window at x=100, width 1000, dialog 300
		// gives x = 100 + 350 = 450.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();		    						
	    int x = shell.getLocation().x + (shell.getBounds().width - this.getInitialSize().x)/2;
	    int y = shell.getLocation().y + (shell.getBounds().height - this.getInitialSize().y)/2;		    
	    Point location = new Point(x, y);
	    return location;		  
	}
}
