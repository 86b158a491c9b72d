/*
 * Opens LoginDialog and InstallValidateDialog without blocking, fills their Text fields found
 * through LicenceTest.collect, and presses buttons by firing Selection. NativeDialog answers each
 * warning box. A dialog that still has a shell after a press is one that stayed open.
 */
package com.veldanex.base.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldanex.base.dialog.InstallValidateDialog;
import com.veldanex.base.dialog.LoginDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

/** Jobs 15 and 16: the dialogs the program offers to other plug-ins. */
public class OfferedDialogsTest {

	private static List<Text> texts(Window dialog) {
		List<Control> controls = new ArrayList<Control>();
		LicenceTest.collect(dialog.getShell(), controls);
		List<Text> texts = new ArrayList<Text>();
		controls.stream().filter(c -> c instanceof Text).forEach(c -> texts.add((Text) c));
		return texts;
	}

	/**
	 * A null text presses the first Button in tree order.
	 */
	private static void press(Window dialog, String text) {
		List<Control> controls = new ArrayList<Control>();
		LicenceTest.collect(dialog.getShell(), controls);
		controls.stream().filter(c -> c instanceof Button && (text == null || text.equals(((Button) c).getText())))
				.findFirst().get().notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void loginDialogRefusesEmptyAndWrongInputAndLetsAdminIn() {
		LoginDialog dialog = new LoginDialog(new Shell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Text> texts = texts(dialog);
		int[] answered = new int[1];
		// Empty name, empty password and a wrong password must each be refused with a box, which
		// gives 3 answers.
		for (String[] c : new String[][] { { "", "admin" }, { "admin", "" }, { "admin", "wrong" } }) {
			texts.get(0).setText(c[0]);
			texts.get(1).setText(c[1]);
			NativeDialog.answer(answered);
			press(dialog, null);
			assertNotNull(dialog.getShell());
		}
		assertEquals(3, answered[0]);
		texts.get(1).setText("admin");
		press(dialog, null);
		// A null shell means the dialog closed, here with OK.
		assertNull(dialog.getShell());
		assertEquals(Window.OK, dialog.getReturnCode());
	}

	@Test
	public void registrationDialogWarnsOnEachEmptyPartAndRefusesAWrongCode() {
		InstallValidateDialog dialog = new InstallValidateDialog(new Shell());
		dialog.setBlockOnOpen(false);
		dialog.open();
		List<Text> parts = texts(dialog);
		// filled runs from 0 to 3. Passes 0 to 2 leave at least one part empty, and pass 3 fills
		// every part with a code that is refused, so there are four warnings in all.
		String[] code = { "12345678901", "1234", "zzzz" };
		int[] answered = new int[1];
		for (int filled = 0; filled <= 3; filled++) {
			for (int i = 0; i < 3; i++) {
				parts.get(i).setText(i < filled ? code[i] : "");
			}
			NativeDialog.answer(answered);
			press(dialog, "注册");
			assertNotNull(dialog.getShell());
		}
		assertEquals(4, answered[0]);
		// Cancelling must close the dialog with CANCEL.
		press(dialog, "取消");
		assertEquals(Window.CANCEL, dialog.getReturnCode());
	}
}
