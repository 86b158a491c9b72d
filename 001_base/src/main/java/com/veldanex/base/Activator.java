package com.veldanex.base;

import com.veldanex.server.common.FileUtil;
import com.veldanex.server.common.LicenseUtil;
import com.veldanex.server.service.BundleInfoAdapter;
import com.veldanex.server.service.IBundleInfoService;
import com.veldanex.server.service.ServiceFactory;
import com.o2o.messagevo.CftLicense;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "cftcard.prototype";

	// The shared instance
	private static Activator plugin;
	static BundleContext bundleContext;
	
	// 管理其它插件，在管理界面添加菜单项
	class ProductBundleInfoService extends BundleInfoAdapter {
		
		@Override
		public int getMenuOrder() {
			// Position of this plug-in's entry in the management menu.
			return 120;
		}
	}
	
	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Warms up the service factory on a separate thread, and only when auto-login is off. A
		// failure is only logged and does not stop the plug-in from starting.
		new Thread("spring init"){
			public void run(){
				IPreferenceStore store = WorkbenchPlugin.getDefault()
						.getPreferenceStore();
				if(!store.getBoolean("USER_AUTO_LOGIN")){
					try {
						ServiceFactory.getInstance();
					} catch (Exception e) {
						WorkbenchPlugin.log("提前初始化spring", e);
					}
				}
			}
		}.start();
		
		// Loads the JDBC driver and runs a trivial query to open a first database connection,
		// again only when auto-login is off. Errors are logged, not rethrown.
		new Thread("load jdbc driver"){
			public void run(){
				IPreferenceStore store = WorkbenchPlugin.getDefault()
						.getPreferenceStore();
				if(!store.getBoolean("USER_AUTO_LOGIN")){
					try {
						ServiceFactory.loadJDBCDriver();
						//和数据库创建一下连接
						ServiceFactory.executeSql("SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS");
					} catch (Exception e) {
						WorkbenchPlugin.log("提前加载数据库驱动出错", e);
					}
				}
			}
		}.start();
		
		plugin = this;
		
		// 管理其它插件，在管理界面添加菜单项
		registOSGIServer(context);
		bundleContext = context;
		
		// Only IOException is caught inside, so any other exception from the copy propagates out
		// of start.
		copyDllFile();
		
		// The license file is copied into the install location before validation, because
		// validateLicense reads it from there. Any Throwable is caught so license problems never
		// fail the plug-in start.
		try {
			copyLicenseFile();
			validateLicense();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 将插件中的dll目录复制到软件安装目录
	 */
	private void copyDllFile() {
		Bundle bundle = Platform.getBundle("cftcard.prototype");
		String srcDirPath;
		try {
			srcDirPath = FileLocator.toFileURL(bundle.getEntry("dll")).getFile();
			String destDirPath = Platform.getInstallLocation().getURL().getPath();

			FileUtil.copyDirectory(srcDirPath, destDirPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void copyLicenseFile() {
		Bundle bundle = Platform.getBundle("cftcard.prototype");
		try {
			String srcDirPath = FileLocator.toFileURL(bundle.getEntry("license")).getFile();
			String destDirPath = Platform.getInstallLocation().getURL().getPath();

			FileUtil.copyFile(srcDirPath, destDirPath + File.separator + "license");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	private void registOSGIServer(BundleContext context) {
		Hashtable<String, String> ht = new Hashtable<String, String>();
		ht.put("name", "cftcard.prototype");
		// The "name" property identifies this bundle's service among other IBundleInfoService
		// registrations.
		context.registerService(IBundleInfoService.class, new ProductBundleInfoService(), ht);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null once stopping begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path
	 * 
	 * @param path
	 *            the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin("cftcard.prototype", path);
	}
	
	
	/**
	 * Reports results only through static state on ApplicationWorkbenchWindowAdvisor and never
	 * throws. A missing file sets needStopReasion. A non-zero base result maps "cftcard.base" to
	 * false, and a non-zero plugin result maps that plugin's key to true.
	 */
	private void validateLicense() {
		String licenseFilePath = Platform.getInstallLocation().getURL().getPath() + File.separator + "license";
		File licenseFile = new File(licenseFilePath);
		if (!licenseFile.exists()) {
			ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
			ApplicationWorkbenchWindowAdvisor.needStopReasion = "软件未注册，请上传注册文件";
			WorkbenchPlugin.log("license校验，文件不存在，提示用户重新注册，上传注册文件");
		} else {
			String licenseInfo = FileUtil.readFile(licenseFilePath);
			try {
				CftLicense cftLicense = LicenseUtil.deserializationLicenseObj(licenseInfo.trim());
				int validateResult = LicenseUtil.validateBaseLicense(cftLicense);
				if (validateResult != 0) {
					ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
					ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("基础功能已到使用有效期");
					ApplicationWorkbenchWindowAdvisor.needStopPluginMap.put("cftcard.base", false);
				}

				// Each plugin license is checked on its own. One expired entry does not stop the
				// rest from being checked, but an exception ends the loop.
				Iterator<Map.Entry<String, String>> pluginsIter = cftLicense.getPluginsLicense().entrySet().iterator();
				while (pluginsIter.hasNext()) {
					Map.Entry<String, String> pluginLicenseEntry = pluginsIter.next();
					int validatePluginResult = LicenseUtil.validatePluginLicense(pluginLicenseEntry.getValue());
					if(validatePluginResult != 0) {
						ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
						ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("扩展功能:" + pluginLicenseEntry.getKey() + "已到使用有效期");
						ApplicationWorkbenchWindowAdvisor.needStopPluginMap.put(pluginLicenseEntry.getKey(), true);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// Messages and map entries added before the exception stay in place.
				ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
				ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("软件license校验失败");
			}
		}
	}
	
}
