/*
 * Checks, through assertions only, the state the running workbench holds once
 * SplashLoginApplication has logged in as admin through the splash login screen. None of the tests
 * starts anything itself: they read the active window, the system tray, the Global singleton, the
 * workbench preference store, the database through JDBCUtil and the OSGi service registry. Most
 * tests only read that shared state, but the shift handover test also saves a transfer row, so
 * they depend on start-up having finished rather than on their own order.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;
import com.veldanex.server.common.Global;
import com.veldanex.server.po.Operator;
import com.veldanex.server.po.TransferInfo;
import com.veldanex.server.service.CftTransferService;
import com.veldanex.server.service.IBundleInfoService;
import com.veldanex.server.service.ServiceFactory;
import com.veldanex.server.util.CftConstants;
import com.veldanex.server.util.JDBCUtil;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/** Jobs 1, 2, 3, 10 and 11: the program started through its login screen, as the launcher starts it. */
@SuppressWarnings("restriction")
public class StartAndLoginTest {

	@Test
	public void startOpensTheWindowWithTrayAfterTheLoginScreen() {
		// The window must already be open, because the workbench was started before the tests ran.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		assertNotNull(window);
		// The title only has to start with the application name, so a suffix after it still
		// passes.
		assertTrue(window.getShell().getText().startsWith(CftConstants.APP_NAME));
		// Exactly one tray item is expected, so any extra item another test leaves behind would
		// fail this count.
		assertEquals(1, Display.getCurrent().getSystemTray().getItemCount());
		assertEquals(CftConstants.APP_NAME, Display.getCurrent().getSystemTray().getItem(0).getToolTipText());
	}

	@Test
	public void loginCreatesTheShopAndStoresTheLastLoginTime() {
		Operator current = Global.getInstance().getCurrentOperator();
		assertEquals("admin", current.getUserId());
		assertEquals("LOCAL", Global.getInstance().getSystemParam().getSystemType());
		// The query must find exactly one admin row, and login must have filled in its last login
		// time.
		List<Map<String, Object>> rows = JDBCUtil.query("SELECT LAST_LOGIN_TIME FROM CFT_OPERATOR WHERE USERID = 'admin'");
		assertEquals(1, rows.size());
		assertNotNull(rows.get(0).get("LAST_LOGIN_TIME"));
		IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
		// A login made through the screen with typed credentials is expected to leave both
		// remember-password and auto-login off.
		assertFalse(store.getBoolean("REMEMBER_PASS"));
		assertFalse(store.getBoolean("USER_AUTO_LOGIN"));
	}

	@Test
	public void pendingShiftHandoverIsReceivedByTheOperator() {
		CftTransferService transferService = ServiceFactory.getInstance().getTransferService();
		TransferInfo pending = new TransferInfo();
		transferService.saveOrUpdate(pending);
		// The handler is called directly rather than through the splash, so a freshly saved
		// transfer with no receiving operator is handed to the operator who is logged in.
		new com.veldanex.base.splashHandlers.CustomSplashHandler().updateNoInOperatorTransferInfo();
		assertNull(transferService.getNoInOperatorInfo());
		List<Map<String, Object>> rows = JDBCUtil.query("SELECT IN_OPERATOR_ID, TRANSFER_TIME FROM CFT_TRANSFER_INFO WHERE ID = ?", pending.getId());
		// The id column is read through Number, so the comparison holds whatever numeric type the
		// driver returns.
		assertEquals(Global.getInstance().getCurrentOperator().getId(), ((Number) rows.get(0).get("IN_OPERATOR_ID")).intValue());
		assertNotNull(rows.get(0).get("TRANSFER_TIME"));
	}

	@Test
	public void pluginStartRegistersItsServiceCopiesDllAndChecksTheLicence() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		// The filter matches the "name" property that Activator.registerBundleInfoService sets,
		// and ProductBundleInfoService answers 120.
		Collection<ServiceReference<IBundleInfoService>> refs = context.getServiceReferences(IBundleInfoService.class, "(name=cftcard.prototype)");
		assertEquals(120, context.getService(refs.iterator().next()).getMenuOrder());
		String install = Platform.getInstallLocation().getURL().getPath();
		// README.txt is looked for in the install location, where Activator.copyDllFile copies the
		// bundle's dll folder.
		assertTrue(new File(install, "README.txt").exists());
		// No licence ships with the program, so the check records why it is not registered.
		assertTrue(ApplicationWorkbenchWindowAdvisor.NEED_REGISTER);
		// The text must equal the one validateLicense sets when the licence file is missing.
		assertEquals("软件未注册，请上传注册文件", ApplicationWorkbenchWindowAdvisor.needStopReasion);
	}

	@Test
	public void windowIsSetUpWithStatusLineAndWithoutUnusedPages() {
		WorkbenchWindow window = (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		assertNotNull(window.getStatusLineManager().getControl());
		assertTrue(window.getCoolBarVisible());
		for (var node : WorkbenchPlugin.getDefault().getPreferenceManager().getRootSubNodes()) {
			// No root preference node may have the generic Workbench page id.
			assertFalse(node.getId().equals("org.eclipse.ui.preferencePages.Workbench"));
		}
	}

	@Test
	public void perspectiveIsTheProgramsOwn() {
		assertEquals("cftcard.prototype.perspective",
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId());
	}
}
