package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.Application;
import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;

import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Jobs 13 and 14: the industry plug-in choice and the core module refresh at start. */
@SuppressWarnings("restriction")
public class IndustryAndCoreModuleTest {

	@Test
	public void theIndustryPluginNotPreferredIsUninstalled() throws Exception {
		for (String preferred : new String[] { "cftcard.beautyClub", "" }) {
			WorkbenchPlugin.getDefault().getPreferenceStore().setValue("industryPlugin", preferred);
			Bundle dining = TestBundles.install("cftcard.dining", "1.0.0");
			Bundle beautyClub = TestBundles.install("cftcard.beautyClub", "1.0.0");
			TestBundles.call(new Application(), "initIndustryPlugin");
			assertTrue(ApplicationWorkbenchWindowAdvisor.haveMoreIndustryPlugin);
			boolean keepBeautyClub = preferred.equals("cftcard.beautyClub");
			assertEquals(keepBeautyClub ? Bundle.UNINSTALLED : Bundle.ACTIVE, dining.getState());
			assertEquals(keepBeautyClub ? Bundle.ACTIVE : Bundle.UNINSTALLED, beautyClub.getState());
			(keepBeautyClub ? beautyClub : dining).uninstall();
		}
		ApplicationWorkbenchWindowAdvisor.haveMoreIndustryPlugin = false;
		WorkbenchPlugin.getDefault().getPreferenceStore().setValue("industryPlugin", "");
	}

	@Test
	public void withoutTheFixBundleTheStartGoesOn() throws Exception {
		TestBundles.call(new Application(), "updateNewRtJar", (Object) null);
	}
}
