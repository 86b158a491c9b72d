/*
 * Builds a p2 update site and profile, installs version 1.0.0 of the product, publishes 1.1.0,
 * then walks the update prompt through each of its answers. It checks the listed components, the
 * neverAutoUpdate preference, the restart question and the installed version after each answer.
 * answer() arms a hook that reads the prompt's Text fields and presses one of its buttons, and
 * waitFor() pumps the SWT event loop so the prompts can open and be handled. All steps share one
 * agent, repository, profile and preference store. They must run in the order written, because
 * each step starts from the flag and profile state the one before it left.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.Activator;
import com.veldanex.base.common.P2Util;
import com.veldanex.base.startup.AutoUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.internal.p2.core.helpers.ServiceHelper;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Job 12: the program finds a newer product on its update site and acts on the user's choice. */
@SuppressWarnings("restriction")
public class AutoUpdateTest {
	private static final String PRODUCT = "cftcard.prototype.product";

	/**
	 * Builds a minimal unit whose update descriptor covers every version from the empty version up
	 * to, but not including, its own. That is why 1.1.0 counts as an update of an installed 1.0.0,
	 * and 1.2.0 as an update of 1.1.0.
	 */
	private static IInstallableUnit product(String version) {
		InstallableUnitDescription iu = new InstallableUnitDescription();
		iu.setId(PRODUCT);
		iu.setVersion(Version.create(version));
		iu.setCapabilities(new org.eclipse.equinox.p2.metadata.IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, PRODUCT, Version.create(version)) });
		iu.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(PRODUCT,
				new VersionRange(Version.emptyVersion, true, Version.create(version), false), 0, null));
		return MetadataFactory.createInstallableUnit(iu);
	}

	/**
	 * Arms a hook for the next "更新选项" shell: it records the text of each Text control, arms a
	 * second hook for a "提示" shell, then selects the named button. The returned list fills only
	 * once the prompt has opened, so callers must pump events before reading it.
	 */
	private static List<String> answer(String button) {
		List<String> shown = new ArrayList<String>();
		TestBundles.whenShellOpens("更新选项", dialog -> {
			List<Control> controls = controls(dialog);
			controls.stream().filter(c -> c instanceof Text).forEach(c -> shown.add(((Text) c).getText()));
			// This hook is armed before the button is pressed, so that a "提示" shell opened by the
			// choice is closed instead of blocking the event loop.
			TestBundles.whenShellOpens("提示", Shell::close);
			((Button) LicenceTest.button(controls, button)).notifyListeners(SWT.Selection, new Event());
		});
		return shown;
	}

	@Test
	public void newerProductIsOfferedAndEachChoiceDoesItsPart() throws Exception {
		// Taken from the plug-in under test; this same agent is handed to P2Util.headlessUpdate
		// below.
		IProvisioningAgent agent = (IProvisioningAgent) ServiceHelper
				.getService(Activator.getDefault().getBundle().getBundleContext(), IProvisioningAgent.SERVICE_NAME);
		IMetadataRepositoryManager repositories = agent.getService(IMetadataRepositoryManager.class);
		File site = new File(Platform.getInstallLocation().getURL().getPath(), "update-site");
		IMetadataRepository repository = repositories.createRepository(site.toURI(), "update site",
				IMetadataRepositoryManager.TYPE_SIMPLE_REPOSITORY, null);
		IInstallableUnit installed = product("1.0.0");
		repository.addInstallableUnits(List.of(installed, product("1.1.0")));
		IProfileRegistry profiles = agent.getService(IProfileRegistry.class);
		// Creates the profile named by the eclipse.p2.profile system property, so the install
		// below has a profile to go into.
		profiles.addProfile(System.getProperty("eclipse.p2.profile"));
		// Installing 1.0.0 first makes 1.1.0 on the site the newer product the prompt should
		// offer.
		InstallOperation install = new InstallOperation(new ProvisioningSession(agent), List.of(installed));
		install.resolveModal(new NullProgressMonitor());
		assertTrue(install.getProvisioningJob(null).runModal(new NullProgressMonitor()).isOK());
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();

		// Step one: with the flag off, "暂不更新" must still show exactly one listed component and
		// leave the flag false.
		store.setValue("neverAutoUpdate", false);
		List<String> shown = answer("暂不更新");
		new AutoUpdate().earlyStartup();
		// The prompt appears only while events are dispatched, so this waits up to 50 tenths,
		// which is 5 seconds.
		waitFor(() -> !shown.isEmpty(), 50);
		assertEquals(List.of("1、产品基础组件更新\n"), shown);
		assertFalse(store.getBoolean("neverAutoUpdate"));

		// Step two: "不更新" must set neverAutoUpdate. After that, earlyStartup must open no "更新选项"
		// shell; waitFor with a condition that never holds simply pumps events for 2 seconds to
		// give it the chance.
		answer("不更新");
		P2Util.headlessUpdate(agent);
		assertTrue(store.getBoolean("neverAutoUpdate"));
		new AutoUpdate().earlyStartup();
		waitFor(() -> false, 20);
		for (Shell shell : Display.getCurrent().getShells()) {
			assertFalse("更新选项".equals(shell.getText()));
		}
		// Clearing the flag lets step three be prompted again.
		store.setValue("neverAutoUpdate", false);

		List<Shell> restartAsked = new ArrayList<Shell>();
		// A shell with a "&No" button is taken as the restart question. Answering No keeps the
		// runtime alive, and the count shows the question was asked exactly once.
		TestBundles.whenShellOpens(shell -> LicenceTest.button(controls(shell), "&No") != null, shell -> {
			restartAsked.add(shell);
			LicenceTest.button(controls(shell), "&No").notifyListeners(SWT.Selection, new Event());
		});
		answer("立即更新");
		P2Util.headlessUpdate(agent);
		// Installing can take a while, so this allows up to 300 tenths, which is 30 seconds.
		waitFor(() -> !restartAsked.isEmpty(), 300);
		assertEquals("1.1.0", newest(profiles));
		assertEquals(1, restartAsked.size());

		// Step four: once 1.2.0 is published, P2Util.execUpdate must apply it directly, with no
		// prompt involved.
		repository.addInstallableUnits(List.of(product("1.2.0")));
		UpdateOperation next = new UpdateOperation(new ProvisioningSession(agent));
		next.resolveModal(new NullProgressMonitor());
		assertTrue(P2Util.execUpdate(next, null, new NullProgressMonitor()).isOK());
		assertEquals("1.2.0", newest(profiles));
		// Leaving the flag set means a later earlyStartup in this workspace opens no prompt, as
		// step two showed.
		store.setValue("neverAutoUpdate", true);
	}

	/** Runs the event loop until done holds, for the given tenths of a second at most. */
	private static void waitFor(java.util.function.BooleanSupplier done, int tenths) throws InterruptedException {
		Display display = Display.getCurrent();
		// Each round drains every pending event and then sleeps 100 ms, stopping early once done
		// holds. For example, tenths = 20 waits at most about 2 seconds plus dispatch time.
		for (int i = 0; i < tenths && !done.getAsBoolean(); i++) {
			while (display.readAndDispatch()) {
			}
			Thread.sleep(100);
		}
	}

	private static List<Control> controls(Shell shell) {
		List<Control> controls = new ArrayList<Control>();
		LicenceTest.collect(shell, controls);
		return controls;
	}

	private static String newest(IProfileRegistry profiles) {
		// Returns the version of the first unit with the product id that the SELF profile query
		// yields.
		IProfile profile = profiles.getProfile(IProfileRegistry.SELF);
		return profile.query(QueryUtil.createIUQuery(PRODUCT), null).iterator().next().getVersion().toString();
	}
}
