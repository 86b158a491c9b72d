/*
 * Drives the window-close choice, the tray menu and the lock dialog against the running workbench.
 * Close behaviour is steered through the workbench preference store's "openTipWhenClose" and
 * "windowClose" keys, and the tray menu is read through its private "menu" field. The lock test
 * works through the Global singleton's locked flag. The tests that change a preference, the lock
 * flag or the tray set them back afterwards, because other tests read the same state.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldanex.base.ApplicationWorkbenchWindowAdvisor;
import com.veldanex.base.SystemTrayMaster;
import com.veldanex.server.common.Global;
import com.veldanex.system.preferences.dialog.LockDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

/** Jobs 6, 7 and 8: closing the window, the tray icon and the lock. */
@SuppressWarnings("restriction")
public class WindowTest {
	/**
	 * This is the workbench preference store, the same one that ApplicationWorkbenchWindowAdvisor
	 * reads.
	 */
	private final IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

	@Test
	public void closeFollowsTheRememberedChoiceOrTheDialog() throws Exception {
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		store.setValue("openTipWhenClose", true);
		// The dialog closer is scheduled before the call so that it is already polling when the
		// dialog titled 关闭设置 appears.
		TestBundles.whenShellOpens("关闭设置", dialog -> dialog.close());
		// Dismissing the dialog without a choice must keep the window open: false is returned and
		// the shell stays visible.
		assertFalse(TestBundles.advisor().preWindowShellClose());
		assertTrue(shell.isVisible());

		store.setValue("openTipWhenClose", false);
		// With the tip off, "hidden" hides the shell instead of closing it, and restoreWindow
		// shows it again.
		store.setValue("windowClose", "hidden");
		assertFalse(TestBundles.advisor().preWindowShellClose());
		assertFalse(shell.isVisible());
		new SystemTrayMaster().restoreWindow();
		assertTrue(shell.isVisible());

		store.setValue("windowClose", "close");
		// "close" lets the shell close, so true is returned.
		assertTrue(TestBundles.advisor().preWindowShellClose());
		// The defaults are restored for the tests that follow.
		store.setValue("openTipWhenClose", true);
		store.setValue("windowClose", "");
	}

	@Test
	public void trayMenuOffersRestoreLockExitUnlessLocked() throws Exception {
		SystemTrayMaster tray = new SystemTrayMaster();
		tray.createSystemTray();
		// The menu field is private, so it is read by reflection.
		Field field = SystemTrayMaster.class.getDeclaredField("menu");
		field.setAccessible(true);
		Menu menu = (Menu) field.get(tray);
		tray.showMenu();
		List<String> texts = new ArrayList<String>();
		for (MenuItem item : menu.getItems()) {
			texts.add(item.getText());
		}
		assertEquals(List.of("还原", "锁定", "退出"), texts);
		// The menu is hidden before it is shown again in the locked state.
		menu.setVisible(false);

		Global.getInstance().setLocked(true);
		tray.showMenu();
		// While the lock is on, the menu is shown with no items at all.
		assertEquals(0, menu.getItemCount());
		Global.getInstance().setLocked(false);
		Tray systemTray = menu.getDisplay().getSystemTray();
		// The last tray item, the one createSystemTray added above, is disposed so the tray keeps
		// the count it had before this test.
		systemTray.getItem(systemTray.getItemCount() - 1).dispose();
	}

	@Test
	public void lockStaysUntilTheOperatorsPasswordIsGiven() {
		LockDialog dialog = new LockDialog(new Shell());
		dialog.setBlockOnOpen(false);
		// With blocking off, open returns at once and the test can drive the dialog on the same
		// thread.
		dialog.open();
		assertTrue(Global.getInstance().isLocked());
		List<Control> controls = new ArrayList<Control>();
		LicenceTest.collect(dialog.getShell(), controls);
		Text password = (Text) controls.stream().filter(c -> c instanceof Text).findFirst().get();
		int[] answered = new int[1];
		// The assertion below expects exactly one native message to be answered, the one the wrong
		// password brings up.
		NativeDialog.answer(answered);
		password.setText("wrong");
		// Firing Selection directly runs the button's listeners without a real click.
		LicenceTest.button(controls, "解锁").notifyListeners(SWT.Selection, new Event());
		assertEquals(1, answered[0]);
		assertTrue(Global.getInstance().isLocked());
		// "admin" is the password the splash login typed for the current operator.
		password.setText("admin");
		LicenceTest.button(controls, "解锁").notifyListeners(SWT.Selection, new Event());
		assertFalse(Global.getInstance().isLocked());
		// A null shell shows that the dialog closed itself once it unlocked.
		assertTrue(dialog.getShell() == null);
	}
}
