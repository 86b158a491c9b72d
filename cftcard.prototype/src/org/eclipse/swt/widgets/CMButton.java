/*
 * Subclasses SWT Button with constructors that also set the text and a fixed width and height
 * through GridData.
 */
package org.eclipse.swt.widgets;

import org.eclipse.swt.layout.GridData;

/**
 * 系统统一风格的按钮
 */
public class CMButton extends Button {

	public CMButton(Composite parent, int style) {
		super(parent, style);
	}

	public CMButton(Composite parent, int style, String text) {
		this(parent, style);
		setText(text);
	}

	public CMButton(Composite parent, int style, String text, int width, int height) {
		this(parent, style, text);
		// GridData only takes effect when the parent uses GridLayout.
		setLayoutData(new GridData(width, height));
	}

	/**
	 * SWT's Button.checkSubclass rejects subclasses. The empty override turns that check off so
	 * this class can be created.
	 */
	@Override
	protected void checkSubclass() {
	}
}
