/*
 * Submits a login form as a user would. collect walks the widget tree depth-first, gathering Text
 * fields and push buttons in tree order. login then puts the user into the first Text and the
 * password into the second, and selects the first push button. A form with fewer than two Texts or
 * no push button makes login throw IndexOutOfBoundsException.
 */
package com.veldanex.base.tests;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;

/** Types into the login form as a user does and presses its login button. */
public class LoginScreen {

	public static void login(Composite screen, String user, String password) {
		List<Text> texts = new ArrayList<Text>();
		List<Button> pushButtons = new ArrayList<Button>();
		collect(screen, texts, pushButtons);
		texts.get(0).setText(user);
		texts.get(1).setText(password);
		pushButtons.get(0).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Only push buttons are gathered, so check buttons such as an auto-login box are skipped.
	 * Composites are searched only when they are neither Text nor push Button.
	 */
	private static void collect(Composite parent, List<Text> texts, List<Button> pushButtons) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text) {
				texts.add((Text) child);
			} else if (child instanceof Button && (child.getStyle() & SWT.PUSH) != 0) {
				pushButtons.add((Button) child);
			} else if (child instanceof Composite) {
				collect((Composite) child, texts, pushButtons);
			}
		}
	}
}
