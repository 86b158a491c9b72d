/*
 * Configures the main workbench window and holds the startup state shared with Activator in static
 * fields. preWindowOpen sizes the window to the full display and runs per-bundle setup: for the
 * newest version of each cftcard.* bundle it checks the install record and calls back that
 * bundle's IBundleInfoService. postWindowOpen trims preference pages and menus, locks the cool
 * bar, handles the intro, imports certificates and logs in. If the license check set
 * NEED_REGISTER, it then stops flagged bundles and adds a clickable status-line warning.
 * preWindowShellClose decides between really closing and hiding the window.
 */
package com.veldanex.base;

import com.veldanex.base.dialog.CloseSettingDialog;
import com.veldanex.base.dialog.RegisterLicenseDialog;
import com.veldanex.server.common.FileUtil;
import com.veldanex.server.listener.ViewChangePartListener;
import com.veldanex.server.notification.NotificationManager;
import com.veldanex.server.service.IBundleInfoService;
import com.veldanex.server.service.ServiceFactory;
import com.veldanex.server.util.CacertsUtil;
import com.veldanex.server.util.CftConstants;
import com.veldanex.server.util.ThemeUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.intro.IIntroManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {
	/**
	 * The same text is set as the status-line error and compared in the click listener, so both
	 * uses must stay identical.
	 */
	private static final String OUTOFDATE_MSG = "有软件功能已过期(点击查看详情)";
	private SystemTrayMaster trayMaster;
	/**
	 * The close behaviour reads the openTipWhenClose and windowClose keys from this workbench
	 * preference store.
	 */
	IPreferenceStore store = WorkbenchPlugin.getDefault()
			.getPreferenceStore();
	public static boolean haveMoreIndustryPlugin = false;
	/**
	 * Set to true when any bundle service reports needRestart, and never reset here.
	 */
	public static boolean NEED_RESTART = false;
	//需要注册
	public static boolean NEED_REGISTER = false;
	//需要时插件失效
	public static boolean NEED_STOP = false;
	public static String needStopReasion = "";
	/**
	 * Filled by Activator.validateLicense; a non-empty list is what triggers the status-line
	 * warning.
	 */
	public static List<String> needRegisterMsgList = new ArrayList<String>();
	/**
	 * Keys are bundle symbolic names. A true value means stop and uninstall; a false value is kept
	 * but skipped.
	 */
	public static Map<String,Boolean> needStopPluginMap = new HashMap<String,Boolean>();
	private NotificationManager notificationManager = new NotificationManager();
	
	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}
	
	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		// The initial size equals the full display bounds, so a 1920x1080 display gives a
		// 1920x1080 window.
		configurer.setInitialSize(new Point(Display.getDefault().getBounds().width, Display.getDefault().getBounds().height));
		configurer.setShellStyle(SWT.MIN);
        configurer.setShowCoolBar(true);
        configurer.setShowStatusLine(true);
        configurer.setTitle(CftConstants.APP_NAME);
        //加载内嵌的uibundle
       loadSelfBundle();
	}
	
	public void postWindowCreate() {
		Shell shell = getWindowConfigurer().getWindow().getShell();
    	shell.setBackground(ThemeUtil.BG_COLOR_SHELL);
    	shell.setBackgroundMode(SWT.INHERIT_FORCE);//子控件强制继承背景
    	createSystemTray();
	}
	
	private void registerLicense(){
		// A BundleException on one bundle is printed and the loop continues with the remaining
		// entries.
		Set<Map.Entry<String, Boolean>> stopEntrySet = needStopPluginMap.entrySet();
		Iterator<Map.Entry<String, Boolean>> iter = stopEntrySet.iterator();
		while(iter.hasNext()){
			Map.Entry<String, Boolean> entry = iter.next();
			final Bundle stopBundle = Platform.getBundle(entry.getKey());
			//逐一停止需要停用的插件,且需要删除插件文件
			if(stopBundle != null && entry.getValue()){
				try {
					stopBundle.stop();
					stopBundle.uninstall();
				} catch (BundleException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(needRegisterMsgList!=null && needRegisterMsgList.size()>0){
			//提供注册license入口
			// The window opens while its status line is still being built, so the warning is
			// added once that is done.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					showStatusWarning();
				}
			});
		}

	}
	
	private void showStatusWarning(){
		//添加statusLine warn信息
		final StatusLineManager statusLineManager = ((WorkbenchWindow) PlatformUI.getWorkbench().getWorkbenchWindows()[0]).getStatusLineManager();
		Control statusLine = statusLineManager.getControl();
		
		Control[] children = ((Composite)statusLine).getChildren();
		
		for (final Control child : children) {
			// Only exact CLabel instances get the listener; subclasses are not matched.
			if(child.getClass().equals(CLabel.class)){
				child.addMouseListener(new MouseAdapter(){
					@Override
					public void mouseDown(MouseEvent e) {
						CLabel cLabelChild = (CLabel)child;
						// The text is checked at click time, so the dialog opens only while the
						// warning is still the displayed message.
						if(cLabelChild.getText() != null && cLabelChild.getText().equals(OUTOFDATE_MSG)){
							//弹出license注册窗口
							new RegisterLicenseDialog(new Shell()).open();
						}
					}
					
				});
			}	
		}
		// The message is set after the listeners are attached, so the warning label is clickable
		// as soon as it appears.
		statusLineManager.setErrorMessage(WorkbenchImages.getImage(ISharedImages.IMG_OBJS_ERROR_TSK), OUTOFDATE_MSG);
	}
	
	public void postWindowOpen(){
		// The order matters: cleanup and layout come first, then intro handling and certificate
		// import, then login, and license handling runs only after login.
		removeUnusedPreferencePages();
		removeUnusedMenuItems();
		
		ICoolBarManager coolBar = getWindowConfigurer().getActionBarConfigurer().getCoolBarManager();
        coolBar.setLockLayout(true);
		
		getWindowConfigurer().getWindow().getActivePage().addPartListener(new ViewChangePartListener());
		
		IIntroManager introManager = getWindowConfigurer().getWindow().getWorkbench().getIntroManager();
		boolean showIntro = PrefUtil.getAPIPreferenceStore().getBoolean("showIntro");
		boolean isNewIntroContentAvailable = introManager.isNewContentAvailable();
		// The intro stays open when the pref is set or new content exists, but the pref is cleared
		// and saved, so a later start closes it unless new content appears.
		if (showIntro || isNewIntroContentAvailable) {
			PrefUtil.getAPIPreferenceStore().setValue("showIntro", false);
			PrefUtil.saveAPIPrefs();
		} else {
			introManager.closeIntro(introManager.getIntro());
		}
		
		CacertsUtil.importCftcard2Cacerts();
		ServiceFactory.getInstance().getLoginService().login();
		if(NEED_REGISTER){
			//处理license注册逻辑
			registerLicense();
		}
	}
	
	public boolean preWindowShellClose(){
		if (store.getBoolean("openTipWhenClose")) {
			int ret = new CloseSettingDialog(getWindowConfigurer().getWindow().getShell()).open();
			// A return value of 1 vetoes the close and leaves the window open.
			if (ret == 1) {
				return false;
			}
		}
		
		// Any value other than "close", including an unset one, hides the shell and vetoes the
		// close, so the application keeps running.
		if ("close".equals(store.getString("windowClose"))) {
			notificationManager.shutdown();
			return true;
		} else {
			getWindowConfigurer().getWindow().getShell().setVisible(false);
			return false;
		}
	}
	
	public void openIntro() {
		IWorkbenchConfigurer wbConfig = getWindowConfigurer().getWorkbenchConfigurer();
		// The flag lives in workbench-level data, so the intro is shown at most once per workbench
		// run, whichever window asks.
		Boolean introOpened = (Boolean)wbConfig.getData("introOpened");
		//禁止Intro二次打开，或被再次激活
		if (introOpened != null && introOpened.booleanValue()) {
			return;
		} else {
			wbConfig.setData("introOpened", Boolean.TRUE);
		}
		IIntroManager introManager = wbConfig.getWorkbench().getIntroManager();
		introManager.showIntro(getWindowConfigurer().getWindow(), false);
	}
	
	private void createSystemTray() {
		trayMaster = new SystemTrayMaster();
		trayMaster.createSystemTray();
	}
	
	public void setMenuBG() {
		MenuManager mm = (MenuManager) getWindowConfigurer().getActionBarConfigurer().getMenuManager();
		org.eclipse.swt.widgets.Menu menu = mm.getMenu();
		// Calls the menu's setBackground through invoke with RGB 163,179,195, creating a new Color
		// on each call.
		invoke("setBackground", menu, new Class[] { Color.class }, new Color[] { new Color(Display.getDefault(), 163, 179, 195) });
	}

	public void setMenuBG(Image mimage) {
		MenuManager mm = (MenuManager) getWindowConfigurer().getActionBarConfigurer().getMenuManager();
		org.eclipse.swt.widgets.Menu menu = mm.getMenu();

		invoke("setBackgroundImage", menu, new Class[] { Image.class }, new Image[] { mimage });
	}

	/**
	 * getDeclaredMethod finds only methods declared on the object's exact class, not inherited
	 * ones. setAccessible allows non-public methods. Any exception is printed and null is
	 * returned, as it is for a void method.
	 */
	Object invoke(String methodName, Object object, Class[] argsTypes, Object[] args) {
		Object result = null;
		try {
			Method m = object.getClass().getDeclaredMethod(methodName, argsTypes);
			m.setAccessible(true);
			result = m.invoke(object, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private void removeUnusedPreferencePages() {
		Set<String> unUseNodes = new HashSet<String>();
		unUseNodes.add("org.eclipse.mylyn.preferencePages.Mylyn");
		unUseNodes.add("org.eclipse.help.ui.browsersPreferencePage");
		unUseNodes.add("org.eclipse.ui.preferencePages.Workbench");
		unUseNodes.add("org.eclipse.ui.browser.preferencePage");
		unUseNodes.add("org.eclipse.equinox.security.ui.category");
		unUseNodes.add("org.eclipse.equinox.security.ui.storage");
		unUseNodes.add("org.eclipse.equinox.internal.p2.ui.sdk.ProvisioningPreferencePage");
		unUseNodes.add("org.eclipse.equinox.internal.p2.ui.sdk.scheduler.AutomaticUpdatesPreferencePage");
		unUseNodes.add("org.eclipse.team.ui.TeamPreferences");
		
		if (!haveMoreIndustryPlugin) {
			unUseNodes.add("com.veldanex.system.preferences.IndustryPluginPage");
		}
		PreferenceManager pm = WorkbenchPlugin.getDefault().getPreferenceManager();
		// Only root-level nodes are checked, so a listed id nested under another page is not
		// removed.
		IPreferenceNode[] nodes = pm.getRootSubNodes();
		for (IPreferenceNode node : nodes) {
			if (unUseNodes.contains(node.getId())) {
				pm.remove(node);
			}
		}
 	}
	
	private void removeUnusedMenuItems() {
		MenuManager mm = (MenuManager) getWindowConfigurer().getActionBarConfigurer().getMenuManager();
		IContributionItem[] items = mm.getItems();
		for (IContributionItem item : items) {
			if (item instanceof MenuManager) {
				MenuManager subMenuManager = (MenuManager)item;
				// Searches just one level of submenus for the p2 install item.
				for (IContributionItem subItem : subMenuManager.getItems()) {
					if ("org.eclipse.equinox.p2.ui.sdk.install".equals(subItem.getId())) {
						subMenuManager.remove(subItem);
					}
				}
			}
		}
	}
	
	private void loadSelfBundle(){
	    Bundle [] bundles = Activator.bundleContext.getBundles();
	    ThreadRunner tr = new ThreadRunner();
	    for (final Bundle bundle : bundles) {
	        // Only bundles whose name starts with "cftcard." and that are the newest version of
	        // that name are processed; the rest are only logged.
	        if(bundle.getSymbolicName().startsWith("cftcard.")&&isLatest(bundle, bundles)){
	            Runnable r = new Runnable() {
	                public void run() {
	                    // Each runnable looks up the install record for this exact name and
	                    // version, then passes the result to callCftcardBundleService.
	                    boolean installed = ServiceFactory.getInstance().getPluginService().haveInstall(bundle.getSymbolicName(), bundle.getVersion().toString(), true);
	                    WorkbenchPlugin.log("bundle have install; name :"+bundle.getSymbolicName()+";install:"+installed);
	                    callCftcardBundleService(bundle, installed);
	                }
	            };
	            tr.addRunnable(r);
	        }else{
	           //不处理 
	            WorkbenchPlugin.log("处理无效bundle:"+bundle.getSymbolicName()+bundle.getVersion()+"直接返回");
	        }
	    }
	    // The runnables only start here, after every bundle has been examined.
	    tr.execute();
	}
	
	/**
	 * 比较多个版本号的bundle,取得最新版本
	 * @param inputBundle
	 * @param bundles
	 * @return boolean
	 */
	public boolean isLatest(Bundle inputBundle,Bundle [] bundles){
        Bundle latest = inputBundle;
        for (Bundle temp : bundles) {
            if(temp.getSymbolicName().equals(inputBundle.getSymbolicName())){
                // With versions 1.0.0 and 1.2.0 of the same name, calling for 1.0.0 moves latest
                // to 1.2.0 and returns false, while calling for 1.2.0 returns true. For two equal
                // versions, neither is greater, so both count as latest.
                if(temp.getVersion().compareTo(latest.getVersion())>0){
                   latest = temp;
                }
            }
        }
        return latest == inputBundle;
	}
	/**
	 * 回调插件提供的bundle service
	 * @param bundle
	 * @param installed true：视为插件已经安装;false:插件重新安装或是首次安装
	 * @return void
	 */
     private void callCftcardBundleService(Bundle bundle,boolean installed){
	     IBundleInfoService bundleInfoService = null;
         try {
             // Matches the name property each bundle sets when registering its service; if several
             // match, only the first reference is used.
             Collection<ServiceReference<IBundleInfoService>> serviceCollection = Activator.bundleContext.getServiceReferences(IBundleInfoService.class, "(name="+bundle.getSymbolicName()+")");
             if(serviceCollection.size()>0){
             // The service is fetched through the target bundle's context, which OSGi returns as
             // null for a bundle that is not active. The resulting exception is caught and the
             // service stays null, so the callbacks are skipped.
             bundleInfoService = bundle.getBundleContext().getService(serviceCollection.iterator().next());
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
         if(bundleInfoService != null){
      
                 if(!installed){
                     //首次安装或者升级情况时  执行下面的操作
                 //修改order 
                 ServiceFactory.getInstance().getPluginService().updateMenuOrderByName(bundle.getSymbolicName(), bundleInfoService.getMenuOrder());
                 //执行每个插件实现的sql
                 bundleInfoService.doDBUpdate();
                 //启用功能
                 bundleInfoService.enabledFunction();
                 //将所有的有效权限赋予超级管理员
                 bundleInfoService.buildSuperAdminRoleHaveAuth();
                 //提取帮助文档
                 extractHelpDir(bundle,bundleInfoService);
                 }


                 //针对每次启动都做的动作 放到这下面
                 bundleInfoService.doBusinessWhetherInstall();
                 // Acts as an OR across all bundles: one bundle that needs a restart is enough to
                 // set the flag.
                 if(bundleInfoService.needRestart()){
                     //系统重启标志被置为true
                     NEED_RESTART = true;
                 }
            
         }
	}
	 
	 
	 /**
	  * 提取帮助文档
	 * @param bundle
	 * @param bundleInfoService 
	 * @return void
	  */
	 private void extractHelpDir(Bundle bundle,IBundleInfoService bundleInfoService){
	     URL url = bundle.getEntry("help");
         // Bundles without a help entry skip both the copy and the saving of help nodes.
         if(url == null){
             return;
         }
         String bundleHelpdir;
        try {
            bundleHelpdir = FileLocator.toFileURL(url).getFile();
            // Copies into the help directory under the install location, merging each bundle's
            // help files there.
            FileUtil.copyDirectory(bundleHelpdir, Platform.getInstallLocation().getURL().getPath()+"help");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The help nodes are saved only when the copy above succeeded.
        if(bundleInfoService.getHelpFileNodes() != null){
            ServiceFactory.getInstance().getHelpFileService().saveByPlugin(bundleInfoService.getHelpFileNodes(), 0, bundle.getSymbolicName());
        }
        
	 }
}
