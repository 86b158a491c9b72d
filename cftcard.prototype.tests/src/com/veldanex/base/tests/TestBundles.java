/*
 * Provides helpers for the UI tests. install writes a jar holding only a manifest, plus any named
 * empty entries, under test-bundles in the install location, then installs and starts it through
 * this bundle's context. call reaches non-public methods by reflection, advisor builds a window
 * advisor from the active window's configurer, and whenShellOpens polls the display until a
 * matching shell is visible. The polling helpers run on the UI thread and need it to keep
 * dispatching events.
 */
package com.veldanex.base.tests;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** Helpers: bundles of a given name and version (with empty entries), private members, and dialogs to answer. */
public class TestBundles {

	public static Bundle install(String name, String version, String... entries) throws Exception {
		// The file name joins name and version, for example "demo" and "1.0.0" give
		// test-bundles/demo_1.0.0.jar.
		File jar = new File(Platform.getInstallLocation().getURL().getPath(), "test-bundles/" + name + "_" + version + ".jar");
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", name);
		attributes.putValue("Bundle-Version", version);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		for (String entry : entries) {
			// Each entry is written with no data, and opening the next entry closes the one before
			// it.
			out.putNextEntry(new java.util.zip.ZipEntry(entry));
		}
		out.close();
		Bundle bundle = FrameworkUtil.getBundle(TestBundles.class).getBundleContext().installBundle(jar.toURI().toString());
		bundle.start();
		return bundle;
	}

	/** A window advisor of the open workbench window, as the workbench makes one. */
	public static com.veldanex.base.ApplicationWorkbenchWindowAdvisor advisor() throws Exception {
		Object window = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// getWindowConfigurer is reached through call, so it works even though it is not invoked
		// through a public type here.
		return new com.veldanex.base.ApplicationWorkbenchWindowAdvisor(
				(org.eclipse.ui.application.IWorkbenchWindowConfigurer) call(window, "getWindowConfigurer"));
	}

	/**
	 * Only the target's own class is searched, not its superclasses. The first method with a
	 * matching name and argument count wins, and a Class target invokes a static method with a
	 * null receiver.
	 */
	public static Object call(Object target, String method, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target instanceof Class ? null : target, args);
			}
		}
		// The exception is thrown when no method of that name and arity is declared.
		throw new NoSuchMethodException(method);
	}

	/** Runs the given action on the dialog shell titled title, once it opens. */
	public static void whenShellOpens(String title, java.util.function.Consumer<Shell> action) {
		whenShellOpens(shell -> title.equals(shell.getText()), action);
	}

	public static void whenShellOpens(java.util.function.Predicate<Shell> which, java.util.function.Consumer<Shell> action) {
		// Display.getCurrent is null off the UI thread, so this must be called from that thread.
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && which.test(shell)) {
						action.accept(shell);
						return;
					}
				}
				// When no visible shell matches yet, the check is scheduled again in 200 ms, with
				// no limit on the number of tries.
				display.timerExec(200, this);
			}
		});
	}
}
