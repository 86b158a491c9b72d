/*
 * Lets a subclass's composite fill the whole splash shell while the progress area from
 * BasicSplashHandler floats over it. The subclass must assign topComposite and call
 * setProgressRect before getContent. Once both are set, getContent switches the shell to absolute
 * positioning and stacks the progress holder on top.
 */
package com.veldanex.base.splashHandlers;

import org.eclipse.jface.dialogs.ProgressIndicator;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.splash.BasicSplashHandler;

/**
 * 启动画面基类：登录界面(topComposite)占满启动画面，启动进度条显示在子类设置的区域
 */
public class CMBasicSplashHandler extends BasicSplashHandler {
	/** 登录界面，由子类设置 */
	protected Composite topComposite;

	private Rectangle progressRect;

	@Override
	protected void setProgressRect(Rectangle progressRect) {
		super.setProgressRect(progressRect);
		// Kept so getContent can size the progress holder and the progress bar to the same
		// rectangle.
		this.progressRect = progressRect;
	}

	@Override
	protected Composite getContent() {
		Composite content = super.getContent();
		if (topComposite != null && progressRect != null) {
			// 进度条区域叠放在登录界面之上，登录界面保持整个启动画面
			getSplash().setLayout(null);
			topComposite.setBounds(getSplash().getClientArea());
			Composite holder = content.getParent();
			holder.setBounds(progressRect);
			content.setBounds(0, 0, progressRect.width, progressRect.height);
			for (Control child : content.getChildren()) {
				if (child instanceof ProgressIndicator) {
					child.setBounds(0, 0, progressRect.width, progressRect.height);
				}
			}
			// Moving the holder to the top of the z-order keeps the bar drawn over topComposite,
			// which covers the same area.
			holder.moveAbove(null);
		}
		return content;
	}
}
