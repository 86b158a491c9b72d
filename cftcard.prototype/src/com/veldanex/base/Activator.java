/*
 * Prepares the runtime when this bundle starts. It launches two background threads, each skipped
 * when the USER_AUTO_LOGIN preference is set: one warms up the service factory and the other loads
 * the JDBC driver and runs a probe query. It then records the shared instance and the bundle
 * context, and registers a bundle-info service. Next it copies the bundled dll directory and
 * license file into the install location and validates the license. The license results are
 * written into static fields of ApplicationWorkbenchWindowAdvisor, which reads them after login.
 */
package com.veldanex.base;

import com.veldanex.server.common.FileUtil;
import com.veldanex.server.common.LicenseUtil;
import com.veldanex.server.service.BundleInfoAdapter;
import com.veldanex.server.service.IBundleInfoService;
import com.veldanex.server.service.ServiceFactory;
import com.veldanex.server.util.JDBCUtil;
import com.o2o.messagevo.CftLicense;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "cftcard.prototype";

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Assigned in start and read by ApplicationWorkbenchWindowAdvisor to list bundles and look up
	 * their services, so it is null until this bundle has started.
	 */
	static BundleContext bundleContext;
	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		
		// Warm-up only; any exception is logged and swallowed, so a failed initialisation does not
		// stop the bundle from starting.
		new Thread("spring init"){
			public void run(){
				IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
				if (!store.getBoolean("USER_AUTO_LOGIN")) {
					try {
						ServiceFactory.getInstance();
					} catch (Exception e) {
						//如果提出初始化spring出现问题，不处理
						WorkbenchPlugin.log("提前初始化spring",e);
					}
				}
			}
		}.start();
		
		new Thread("load jdbc driver"){
			public void run(){
				IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
				if (!store.getBoolean("USER_AUTO_LOGIN")) {
					try {
						JDBCUtil.loadJDBCDriver();
						// Only an exact "MYSQL" value takes the plain probe; any other value,
						// including an unset preference, runs the INFORMATION_SCHEMA probe
						// instead.
						if (store.getString("JDBCCONFIG_DB_TYPE").equals("MYSQL")) {
							JDBCUtil.executeSql("SELECT 1");
						} else {
							JDBCUtil.executeSql("SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS");
						}
					} catch (Exception e) {
						//如果加载驱动出错，不处理
						WorkbenchPlugin.log("提前加载数据库驱动出错",e);
					}
				}
			}
		}.start();
		
		plugin = this;
		// The property map set here is what callCftcardBundleService later matches with its
		// "(name=...)" filter.
		registerBundleInfoService(context);
		bundleContext = context;
		//复制所需dll到安装目录
		copyDllFile();
		
		//复制license到程序安装目录并校验
		try {
			// The copy must come first, because validateLicense reads the file at the install
			// location. Throwable is caught so that license problems never abort bundle start.
			copyLicenseFile();
			validateLicense();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void copyDllFile(){
		final Bundle bundle = Platform.getBundle(PLUGIN_ID);
        try {
            String srcDirPath = FileLocator.toFileURL(bundle.getEntry("dll")).getFile();
            String destDirPath = Platform.getInstallLocation().getURL().getPath();
            FileUtil.copyDirectory(srcDirPath, destDirPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	private void copyLicenseFile(){
		final Bundle bundle = Platform.getBundle(PLUGIN_ID);
        try {
            String srcDirPath = FileLocator.toFileURL(bundle.getEntry("license")).getFile();
            String destDirPath = Platform.getInstallLocation().getURL().getPath();
            // The destination is the same install-location path that validateLicense opens.
            FileUtil.copyFile(srcDirPath,destDirPath+File.separator+"license");
        } catch (Throwable e) {
            e.printStackTrace();
        }
	}
	
	 private void registerBundleInfoService(BundleContext context) {
	        Hashtable<String,String> ht = new Hashtable<String,String>();
	        // The value equals PLUGIN_ID, so the filter built from this bundle's symbolic name
	        // finds this registration.
	        ht.put("name", "cftcard.prototype");
	        context.registerService(IBundleInfoService.class, new ProductBundleInfoService(), ht);
	 }

	 class ProductBundleInfoService extends BundleInfoAdapter{
	     @Override
	     public int getMenuOrder() {
	    	 // This value is written to the menu order by updateMenuOrderByName when the plugin
	    	 // service reports the bundle as not installed.
	    	 return 120;
	     }
	 }
	 
	 private void validateLicense(){
		String licenseFilePath = Platform.getInstallLocation().getURL().getPath()+File.separator+"license";
		File licens = new File(licenseFilePath);
		// A missing file sets NEED_REGISTER and needStopReasion but adds nothing to
		// needRegisterMsgList, so registerLicense shows no status-line warning for this case.
		if(!licens.exists()){
			ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
			ApplicationWorkbenchWindowAdvisor.needStopReasion = "软件未注册，请上传注册文件";
			WorkbenchPlugin.log("license校验，文件不存在，提示用户重新注册，上传注册文件");
			return;
		}
		String licenseInfo = FileUtil.readFile(licenseFilePath);
		try{
			CftLicense cftLicense = LicenseUtil.deserializationLicenseObj(licenseInfo.trim());
			int validateResult = LicenseUtil.validateBaseLicense(cftLicense);
			// A nonzero result counts as a failure. The base entry is stored as false, and
			// registerLicense only stops bundles whose value is true, so the base bundle keeps
			// running.
			if(validateResult != 0){
				ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
				ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("基础功能已到使用有效期");
				ApplicationWorkbenchWindowAdvisor.needStopPluginMap.put("cftcard.base", false);
			}
			
			// Each key is used as a bundle symbolic name. Failed entries are mapped to true, and
			// registerLicense later stops and uninstalls those bundles.
			Set<Map.Entry<String, String>> pluginsLicense = cftLicense.getPluginsLicense().entrySet();
			Iterator<Map.Entry<String, String>> pluginsIter = pluginsLicense.iterator();
			while(pluginsIter.hasNext()){
				Map.Entry<String, String> pluginLicenseEntry = pluginsIter.next();
				int validatePluginResult = LicenseUtil.validatePluginLicense(pluginLicenseEntry.getValue());
				if(validatePluginResult != 0){
					ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
					ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("扩展功能:"+pluginLicenseEntry.getKey()+"已到使用有效期");
					//需要禁用插件
					ApplicationWorkbenchWindowAdvisor.needStopPluginMap.put(pluginLicenseEntry.getKey(), true);
				}
			}

		}catch(Exception e){
			// Any parse or validation exception adds a generic message; flags and map entries
			// already set before the failure remain in place.
			e.printStackTrace();
			ApplicationWorkbenchWindowAdvisor.NEED_REGISTER = true;
			ApplicationWorkbenchWindowAdvisor.needRegisterMsgList.add("软件license校验失败");
		}
	 }
	 
	public void stop(BundleContext context) throws Exception {
		// Once this runs, getDefault returns null.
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
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	
}
