/*
 * Drives CustomSplashHandler's login screen on a bare 450×300 shell. runLoginScreen schedules the
 * steps 300 ms ahead and then calls init, which runs until the screen lets the user in. That is
 * why every step list ends by logging in as admin/admin. NativeDialog answers the native message
 * boxes. forget clears the remembering flags after each test, so the next screen starts without a
 * remembered login.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.splashHandlers.CustomSplashHandler;
import com.veldanex.server.common.Global;
import com.veldanex.server.util.MD5Util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 2: the login screen's checks, its default-user tip, and remembered logins. */
@SuppressWarnings("restriction")
public class LoginScreenTest {
	private final IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

	@AfterEach
	public void forget() {
		store.setValue("REMEMBER_PASS", false);
		store.setValue("USER_AUTO_LOGIN", false);
	}

	/** Runs the login screen on a splash-sized shell until it lets the user in; steps run once it shows. */
	private static Shell runLoginScreen(java.util.function.Consumer<Shell> steps) {
		Shell splash = new Shell(Display.getCurrent(), SWT.NO_TRIM);
		splash.setSize(450, 300);
		splash.open();
		if (steps != null) {
			// The timer must be set before init, because init keeps running the event loop until
			// someone logs in.
			Display.getCurrent().timerExec(300, () -> steps.accept(splash));
		}
		new CustomSplashHandler().init(splash);
		return splash;
	}

	private static List<Control> controls(Shell shell) {
		List<Control> controls = new ArrayList<Control>();
		LicenceTest.collect(shell, controls);
		return controls;
	}

	@Test
	public void emptyNameEmptyPasswordAndWrongPasswordEachKeepTheScreen() {
		// answered[0] counts the native boxes answered.
		int[] answered = new int[1];
		List<Boolean> stillOpen = new ArrayList<Boolean>();
		// Clearing the operator makes null mean that no one is logged in.
		Global.getInstance().setCurrentOperator(null);
		runLoginScreen(splash -> {
			// Empty name, empty password and a wrong password must each show a box and keep the
			// screen, which gives 3 answers and three trues.
			for (String[] c : new String[][] { { "", "admin" }, { "admin", "" }, { "admin", "wrong" } }) {
				NativeDialog.answer(answered);
				LoginScreen.login(splash, c[0], c[1]);
				stillOpen.add(Global.getInstance().getCurrentOperator() == null);
			}
			LoginScreen.login(splash, "admin", "admin");
		}).dispose();
		assertEquals(3, answered[0]);
		assertEquals(List.of(true, true, true), stillOpen);
		assertEquals("admin", Global.getInstance().getCurrentOperator().getUserId());
	}

	@Test
	public void aPasswordLeftEmptyIsAskedForNotSentAsTheHint() {
		List<Text> texts = new ArrayList<Text>();
		List<Integer> focused = new ArrayList<Integer>();
		runLoginScreen(splash -> {
			controls(splash).stream().filter(c -> c instanceof Text).forEach(c -> texts.add((Text) c));
			// Clearing the field and leaving it runs its focus-out handling. The text read back is
			// what a user would submit, and the expected focus on index 1 shows the screen asked
			// for a password.
			texts.get(1).setText("");
			texts.get(1).notifyListeners(SWT.FocusOut, new Event());
			NativeDialog.answer(new int[1]);
			LoginScreen.login(splash, "admin", texts.get(1).getText());
			// "请输入密码" puts the user back into the password field, a wrong password into the name.
			splash.forceActive();
			// Focus arrives only through dispatched events, so this waits up to 2 seconds for it.
			long end = System.currentTimeMillis() + 2000;
			while (Display.getCurrent().getFocusControl() == null && System.currentTimeMillis() < end) {
				Display.getCurrent().readAndDispatch();
			}
			// indexOf gives -1 if focus is on anything other than the two fields.
			focused.add(texts.indexOf(Display.getCurrent().getFocusControl()));
			LoginScreen.login(splash, "admin", "admin");
		}).dispose();
		assertEquals(List.of(1), focused);
	}

	@Test
	public void tipFillsTheDefaultUser() {
		List<String> filled = new ArrayList<String>();
		runLoginScreen(splash -> {
			// The first item of the tip toolbar must fill both fields with the default user.
			ToolBar tip = (ToolBar) controls(splash).stream().filter(c -> c instanceof ToolBar).findFirst().get();
			tip.getItem(0).notifyListeners(SWT.Selection, new Event());
			controls(splash).stream().filter(c -> c instanceof Text).forEach(c -> filled.add(((Text) c).getText()));
			LoginScreen.login(splash, "admin", "admin");
		}).dispose();
		assertEquals(List.of("admin", "admin"), filled);
	}

	@Test
	public void rememberedLoginIsFilledAndAutoLoginNeedsNoInput() {
		runLoginScreen(splash -> {
			for (Control c : controls(splash)) {
				// Ticks "自动登录" and fires its handler; after the login, all remembering preferences
				// must be set.
				if (c instanceof Button && "自动登录".equals(((Button) c).getText())) {
					((Button) c).setSelection(true);
					c.notifyListeners(SWT.Selection, new Event());
				}
			}
			LoginScreen.login(splash, "admin", "admin");
		}).dispose();
		assertTrue(store.getBoolean("REMEMBER_PASS"));
		assertTrue(store.getBoolean("USER_AUTO_LOGIN"));
		assertEquals("admin", store.getString("REMEMBERED_USER"));
		assertEquals(Global.getInstance().getCurrentOperator().getId().intValue(), store.getInt("REMEMBERED_USERID"));
		// Only the signed password, as the database holds it, is remembered.
		assertEquals(MD5Util.sign("admin"), store.getString("REMEMBERED_PASS"));

		// With no steps, this screen must let the remembered user in with no input, and its fields
		// must hold the user and the signed password.
		Shell next = runLoginScreen(null);
		List<String> filled = new ArrayList<String>();
		controls(next).stream().filter(c -> c instanceof Text).forEach(c -> filled.add(((Text) c).getText()));
		next.dispose();
		assertEquals(List.of("admin", MD5Util.sign("admin")), filled);
	}
}
