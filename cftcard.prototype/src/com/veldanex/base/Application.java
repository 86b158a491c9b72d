/*
 * Equinox entry point for the card application. start creates the SWT display and first calls
 * updateNewRtJar, which may copy a newer rt.jar and exit the JVM. It then uninstalls one of two
 * conflicting industry bundles, optionally runs a serial-number registration check, and finally
 * runs the workbench, turning a restart return code into EXIT_RESTART. stop closes that workbench
 * on the UI thread. getLocalPath turns the install location into a filesystem prefix that both the
 * rt.jar copy and the preference defaults build on.
 */
package com.veldanex.base;

import com.veldanex.base.common.LayoutUtil;
import com.veldanex.base.dialog.InstallValidateDialog;
import com.veldanex.server.common.FileUtil;
import com.veldanex.server.common.Global;
import com.veldanex.server.po.TransferInfo;
import com.veldanex.server.service.CftTransferService;
import com.veldanex.server.service.ServiceFactory;
import com.veldanex.server.util.NativeCmdExec;
import com.veldanex.server.util.SystemSerialNumber;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatePlugin;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.osgi.framework.BundleException;

public class Application implements IApplication {
	/**
	 * Workbench preference store, read here for the registered serial number.
	 */
	private IPreferenceStore store = WorkbenchPlugin.getDefault()
			.getPreferenceStore();

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		// Runs before the try block, so a successful copy ends the process before any plugin or
		// workbench setup, and the finally below never runs for it.
		updateNewRtJar(context);
		
		try {
			
			initIndustryPlugin();
			boolean validate = false;
			if (Platform.getBundle("cftcard.dining") != null || Platform.getBundle("cftcard.booking") != null) {
				validate = true;
			}
			validate = false;
			// When enabled, the stored serial is compared with the hardware id. An empty stored
			// value opens the registration dialog without a notice, a differing one shows a notice
			// first, and a dialog result other than OK ends the application with EXIT_OK.
			if (validate) {
				String systemSerialNumber = store
						.getString("systemSerialNumber");
				String realSystemSerialNumber = "";
				try {
					new SystemSerialNumber();
					// If reading the hardware id throws, the value stays empty and can never equal
					// a non-empty stored serial, so registration is requested.
					realSystemSerialNumber = SystemSerialNumber.getHardId();
					System.out.println("hard id:"+SystemSerialNumber.getHardId());
					WorkbenchPlugin.log("hard id:"+SystemSerialNumber.getHardId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (StringUtils.isEmpty(systemSerialNumber)
						|| !realSystemSerialNumber.equals(systemSerialNumber)) {
					if (StringUtils.isNotEmpty(systemSerialNumber)) {
						MessageBox mb = new MessageBox(new Shell(display),
								SWT.ICON_INFORMATION | SWT.OK);
						mb.setText("注册提示");
						mb.setMessage("软件运行环境发生变动，请重新注册激活！");
						mb.open();
					}
					Shell loginShell = new Shell(display);
					LayoutUtil.centerShell(display, loginShell);
					InstallValidateDialog installDialog = new InstallValidateDialog(
							null);
					int ret = installDialog.open();
					if (ret != InstallValidateDialog.OK) {
						return IApplication.EXIT_OK;
					}
				}
			}
	
				
			// Blocks until the workbench closes.
			int returnCode = PlatformUI.createAndRunWorkbench(display,
					new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		// Closing must happen on the UI thread; the disposed check skips it when the display is
		// already gone.
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}

	public static String getLocalPath() {
		Location loc = LocationManager.getInstallLocation();
		String path = null;
		String localPath = null;
		if (null != loc) {
			URL url1 = loc.getURL();
			path = url1.getPath();
		}
		// Drops the leading slash of the URL path, e.g. "/C:/app/" becomes "C:/app/". Callers
		// append relative paths such as "cftdb/" directly.
		localPath = path.substring(1, path.length());
		return localPath;
	}

	private void initPreferenceStore() {
		IPreferenceStore store = WorkbenchPlugin.getDefault()
				.getPreferenceStore();
		// Each default is written only when the key is empty, so paths already configured are
		// kept.
		if (StringUtils.isEmpty(store
				.getString("hsqldbPath"))) {
			store.setValue("hsqldbPath", getLocalPath()
					+ "cftdb/");
		}

		if (StringUtils.isEmpty(store
				.getString("mysqlToolPath"))) {
			store.setValue("mysqlToolPath",
					getLocalPath() + "cfttool/");
		}
		//自动更新
		AutomaticUpdatePlugin.getDefault().getPreferenceStore()
		.setDefault("enabled", true);

	}


	/**
	 * 为尚未记录接收操作员的转账信息设置当前操作员和转账时间
	 */
	
	public void updateNoInOperatorTransferInfo() {
		CftTransferService transferService = ServiceFactory.getInstance().getTransferService();
		TransferInfo info = transferService.getNoInOperatorInfo();
		// Nothing is changed when no such record exists; only the single record returned is
		// updated per call.
		if (info != null) {
			info.setInOperator(Global.getInstance().getCurrentOperator());
			info.setTransferTime(new Date());
			transferService.saveOrUpdate(info);
		}
	}

	
	private void initIndustryPlugin() {
		// Acts only when both the dining and beautyClub bundles are installed.
		boolean moreIndustryPlugin = Platform.getBundle("cftcard.dining") != null && Platform.getBundle("cftcard.beautyClub") != null;
		String startPlugin = "";
		try {
			if(moreIndustryPlugin) {
				ApplicationWorkbenchWindowAdvisor.haveMoreIndustryPlugin = true;
				startPlugin = WorkbenchPlugin.getDefault().getPreferenceStore().getString("industryPlugin");
				// Any stored value other than "cftcard.beautyClub", including an empty one, keeps
				// dining and removes beautyClub.
				if("cftcard.beautyClub".equals(startPlugin)) {
					Platform.getBundle("cftcard.dining").uninstall();
				} else {
					Platform.getBundle("cftcard.beautyClub").uninstall();
				}
				WorkbenchPlugin.log("Have installed more industry plugins,the industryPlugin param is '" + startPlugin +
						"',so uninstall:" + ("cftcard.beautyClub".equals(startPlugin) ? "cftcard.dining" : "cftcard.beautyClub"));
			}
		} catch (BundleException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 运行环境的rt.jar与cftcard.fix插件中的大小不同时，重新拷贝一份rt.jar,拷贝成功后退出软件，需要重新运行
	 */
	private void updateNewRtJar(IApplicationContext context) {
		try {
			String srcFile = FileUtil.getFilePath(Platform.getBundle("cftcard.fix"), "jre/lib/rt.jar").substring(6);
			// Converts separators to the platform's so the native copy command receives OS-style
			// paths.
			srcFile = srcFile.replace('/', File.separatorChar);
			String destFile = getLocalPath() + "jre/lib/rt.jar";
			destFile = destFile.replace('/', File.separatorChar);
			
			WorkbenchPlugin.log("srcFile:"+srcFile);
			WorkbenchPlugin.log("destFile:"+destFile);
			try (FileInputStream src = new FileInputStream(new File(srcFile));
					FileInputStream dest = new FileInputStream(new File(destFile))) {
				// The byte counts reported by available() serve as the file-size comparison. If
				// either file cannot be opened, the exception is caught below and logged, and
				// startup goes on without copying.
				if (src.available() == dest.available()) {
					WorkbenchPlugin.log("srcFile destFile same size,return;");
					return;
				}
			}
			
			
			// The user is told the application will close before the copy runs.
			MessageDialog.openInformation(null, "系统提示", "由于软件核心模块发生了变更，软件即将关闭，请您重新启动软件，谢谢！！");
			
			// Both paths are quoted so spaces in them survive the command. An exit code of 0
			// counts as success; any other code leaves startup to continue.
			int resp = NativeCmdExec.executeCopy("\""+srcFile+"\"", "\""+destFile+"\"");
			WorkbenchPlugin.log("resp:"+resp);
			
			if (resp == 0) {
				// The launcher's splash is taken down on this thread first; from the exit's own
				// shutdown hook it would wait for this thread forever.
				context.applicationRunning();
				System.exit(0);
			}
		} catch (Exception e) {
			WorkbenchPlugin.log("拷贝rt.jar出错了", e);
		}
	}
}
