/*
 * Calls Application's private initIndustryPlugin and updateNewRtJar reflectively through
 * TestBundles.call. The first test installs two industry bundles and checks that the
 * industryPlugin preference decides which one is left. The second writes rt.jar files of equal and
 * unequal size and traps System.exit with a SecurityManager to see when the program quits. The
 * third runs the copy with no fix bundle installed and expects a logged error.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.veldanex.base.Application;
import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/** Jobs 13 and 14: the industry plug-in choice and the core module refresh at start. */
@SuppressWarnings("restriction")
public class IndustryAndCoreModuleTest {

	@Test
	public void theIndustryPluginNotPreferredIsUninstalled() throws Exception {
		// Two rounds: the preference names cftcard.beautyClub, which keeps beautyClub; then it is
		// empty, which keeps dining.
		for (String preferred : new String[] { "cftcard.beautyClub", "" }) {
			WorkbenchPlugin.getDefault().getPreferenceStore().setValue("industryPlugin", preferred);
			Bundle dining = TestBundles.install("cftcard.dining", "1.0.0");
			Bundle beautyClub = TestBundles.install("cftcard.beautyClub", "1.0.0");
			TestBundles.call(new Application(), "initIndustryPlugin");
			// The flag is expected to be set whenever both industry bundles are installed.
			assertTrue(ApplicationWorkbenchWindowAdvisor.haveMoreIndustryPlugin);
			boolean keepBeautyClub = preferred.equals("cftcard.beautyClub");
			assertEquals(keepBeautyClub ? Bundle.UNINSTALLED : Bundle.ACTIVE, dining.getState());
			assertEquals(keepBeautyClub ? Bundle.ACTIVE : Bundle.UNINSTALLED, beautyClub.getState());
			(keepBeautyClub ? beautyClub : dining).uninstall();
		}
		// Resets the static flag and the preference so they do not reach other tests.
		ApplicationWorkbenchWindowAdvisor.haveMoreIndustryPlugin = false;
		WorkbenchPlugin.getDefault().getPreferenceStore().setValue("industryPlugin", "");
	}

	/**
	 * The program takes both rt.jar paths relative to its working folder (the product starts from
	 * "/"); the test runtime runs in the module folder, so the files are written under it there.
	 */
	@Test
	public void theCoreModuleIsCopiedAndTheProgramExitsOnlyWhenTheSizesDiffer() throws Exception {
		// The fix bundle carries a jre/lib/rt.jar entry.
		Bundle fix = TestBundles.install("cftcard.fix", "1.0.0", "jre/lib/rt.jar");
		// substring(1) drops the leading "/", so the path becomes relative to the working folder;
		// for example, "/tmp/a/jre/lib/rt.jar" becomes "tmp/a/jre/lib/rt.jar".
		File src = new File(FileLocator.toFileURL(fix.getEntry("jre/lib/rt.jar")).getPath().substring(1));
		File dest = new File(Application.getLocalPath() + "jre/lib/rt.jar");
		// top is the first segment of that relative path, which the finally block deletes.
		// Asserting it is absent first means the cleanup removes only what this test wrote.
		File top = new File(src.getPath().split("/")[0]);
		assertFalse(top.exists());
		List<String> exits = new ArrayList<>();
		// Every method of this context returns null; it is only passed through.
		IApplicationContext context = (IApplicationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IApplicationContext.class }, (proxy, method, args) -> null);
		// Each exit becomes a SecurityException, and its permission name is recorded; for example,
		// System.exit(0) gives "exitVM.0".
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
				if (permission.getName().startsWith("exitVM")) {
					exits.add(permission.getName());
					throw new SecurityException(permission.getName());
				}
			}
		});
		try {
			src.getParentFile().mkdirs();
			dest.getParentFile().mkdirs();
			// "new core module" (15 bytes) and "old module" (10 bytes) differ in size, so the
			// program must copy the file, tell the user and exit.
			Files.write(src.toPath(), "new core module".getBytes());
			Files.write(dest.toPath(), "old module".getBytes());
			boolean[] told = new boolean[1];
			// Closes the first "系统提示" shell and records that the user was told.
			TestBundles.whenShellOpens(shell -> !told[0] && "系统提示".equals(shell.getText()), shell -> {
				told[0] = true;
				shell.close();
			});
			TestBundles.call(new Application(), "updateNewRtJar", context);
			assertTrue(told[0]);
			assertEquals("new core module", new String(Files.readAllBytes(dest.toPath())));
			assertEquals(List.of("exitVM.0"), exits);

			// "old core module" is also 15 bytes. The sizes match, so there must be no copy, no
			// message and no new exit, even though the contents differ.
			Files.write(dest.toPath(), "old core module".getBytes());
			told[0] = false;
			TestBundles.call(new Application(), "updateNewRtJar", context);
			assertFalse(told[0]);
			assertEquals("old core module", new String(Files.readAllBytes(dest.toPath())));
			assertEquals(1, exits.size());
			// Neither comparison leaves a core module open.
			for (File fd : new File("/proc/self/fd").listFiles()) {
				// Compares the target of each open descriptor of this process against both files.
				assertFalse(List.of(src.getCanonicalFile(), dest.getCanonicalFile()).contains(fd.getCanonicalFile()));
			}
			// Setting told disarms the hook, whose condition needs told[0] to be false.
			told[0] = true;
		} finally {
			// The security manager is removed before anything else, so no later exit is blocked.
			System.setSecurityManager(null);
			fix.uninstall();
			try (Stream<Path> files = Files.walk(top.toPath())) {
				// Reverse order deletes files before the folders that hold them.
				files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	@Test
	public void withoutTheFixBundleTheStartGoesOnAndTheErrorIsLogged() throws Exception {
		List<String> logged = new ArrayList<>();
		// Records the message of each logged status.
		ILogListener listener = (status, plugin) -> logged.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			// The cast makes the varargs call pass a single null argument rather than a null
			// array.
			TestBundles.call(new Application(), "updateNewRtJar", (Object) null);
		} finally {
			Platform.removeLogListener(listener);
		}
		assertTrue(logged.contains("拷贝rt.jar出错了"));
	}
}
