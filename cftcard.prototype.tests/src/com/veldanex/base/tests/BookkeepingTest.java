/*
 * Checks the plug-in bookkeeping that ApplicationWorkbenchWindowAdvisor does in the CFT_PLUGIN
 * table and through each bundle's IBundleInfoService. Bundles are installed with TestBundles, and
 * the private loadSelfBundle is called reflectively. The second test checks isLatest against two
 * versions of one symbolic name.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;
import com.veldanex.server.service.BundleInfoAdapter;
import com.veldanex.server.service.IBundleInfoService;
import com.veldanex.server.service.ServiceFactory;
import com.veldanex.server.util.JDBCUtil;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Job 9: plug-in bookkeeping when the window opens. */
@SuppressWarnings("restriction")
public class BookkeepingTest {

	@Test
	public void firstStartRecordsAndAppliesLaterStartsOnlyRunTheEveryStartStep() throws Exception {
		// The prototype's own row must carry its running bundle version and menu order 120.
		List<Map<String, Object>> rows = JDBCUtil.query("SELECT VERSION, MENU_ORDER FROM CFT_PLUGIN WHERE NAME = 'cftcard.prototype'");
		assertEquals(Platform.getBundle("cftcard.prototype").getVersion().toString(), rows.get(0).get("VERSION"));
		assertEquals(120, ((Number) rows.get(0).get("MENU_ORDER")).intValue());

		Bundle plugin = TestBundles.install("cftcard.bookkeeping", "1.0.0");
		// applied[0] counts doDBUpdate calls and applied[1] counts doBusinessWhetherInstall calls.
		int[] applied = new int[2];
		Hashtable<String, String> props = new Hashtable<String, String>();
		// The service is registered with a "name" property equal to the bundle's symbolic name.
		props.put("name", "cftcard.bookkeeping");
		plugin.getBundleContext().registerService(IBundleInfoService.class, new BundleInfoAdapter() {
			public int getMenuOrder() {
				return 7;
			}

			public void doDBUpdate() {
				applied[0]++;
			}

			public void doBusinessWhetherInstall() {
				applied[1]++;
			}

			public boolean needRestart() {
				return true;
			}
		}, props);
		ApplicationWorkbenchWindowAdvisor advisor = TestBundles.advisor();
		// Two calls tell one-time work from every-start work: doDBUpdate must run once and
		// doBusinessWhetherInstall twice.
		TestBundles.call(advisor, "loadSelfBundle");
		TestBundles.call(advisor, "loadSelfBundle");
		assertEquals(1, applied[0]);
		assertEquals(2, applied[1]);
		assertTrue(ApplicationWorkbenchWindowAdvisor.NEED_RESTART);
		// NEED_RESTART is static, so it is reset here to keep it from reaching other tests.
		ApplicationWorkbenchWindowAdvisor.NEED_RESTART = false;
		assertEquals(7, ((Number) JDBCUtil.query("SELECT MENU_ORDER FROM CFT_PLUGIN WHERE NAME = 'cftcard.bookkeeping'").get(0).get("MENU_ORDER")).intValue());
		assertTrue(ServiceFactory.getInstance().getPluginService().haveInstall("cftcard.bookkeeping", "1.0.0", true));
		// haveInstall matches the version: 1.0.0 was recorded and 1.1.0 was not.
		assertFalse(ServiceFactory.getInstance().getPluginService().haveInstall("cftcard.bookkeeping", "1.1.0", true));
		plugin.uninstall();
	}

	@Test
	public void onlyTheHighestVersionOfANameIsLatest() throws Exception {
		Bundle older = TestBundles.install("cftcard.versions", "1.0.0");
		Bundle newer = TestBundles.install("cftcard.versions", "1.2.0");
		ApplicationWorkbenchWindowAdvisor advisor = TestBundles.advisor();
		Bundle[] bundles = { older, newer };
		// With 1.0.0 and 1.2.0 side by side, only 1.2.0 counts as latest.
		assertFalse(advisor.isLatest(older, bundles));
		assertTrue(advisor.isLatest(newer, bundles));
		older.uninstall();
		newer.uninstall();
	}
}
