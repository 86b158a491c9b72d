/*
 * A borderless login dialog drawn over a background image. createDialogArea builds a three-column
 * grid holding the two text fields, an image button and a cancel link, then addControlListeners
 * routes Enter presses and button clicks to okPressed and link clicks to cancelPressed. okPressed
 * requires non-blank input and asks the operator service for a matching operator. On a match it
 * stamps and saves the login time, publishes the operator and a system parameter to the global
 * singleton, then closes with OK. Both images are created in the constructor and disposed in
 * close, and the dialog takes its size from the background image.
 */
package com.veldanex.base.dialog;

import com.veldanex.base.common.LayoutUtil;
import com.veldanex.server.common.Global;
import com.veldanex.server.common.SystemParam;
import com.veldanex.server.po.Operator;
import com.veldanex.server.service.CftOperatorService;
import com.veldanex.server.service.ServiceFactory;

import java.util.Date;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class LoginDialog extends Dialog {
	private Text usernameText;
	private Text passwordText;
	private Button okBtn;
	private Link cancelLink;
	private Image bgImage;
	private Image okBtnImage; //确认按钮的图片

	public LoginDialog(Shell parent) {
		super(parent);
		// NO_TRIM removes the title bar and border, so the shell shows only the background image
		// and the controls placed on it.
		setShellStyle(getShellStyle() | SWT.NO_TRIM);
		// Both images are owned by this dialog from here on; close disposes them.
		bgImage = AbstractUIPlugin.imageDescriptorFromPlugin("cftcard.prototype", "/icons/bg_login.bmp").createImage();
		okBtnImage = AbstractUIPlugin.imageDescriptorFromPlugin("cftcard.prototype", "/icons/btn_login.jpg").createImage();
	}

	protected Control createDialogArea(Composite parent) {
		
		LayoutUtil.centerShell(Display.getDefault(),parent.getShell());		
		
		parent.setBackgroundImage(bgImage);
		// INHERIT_FORCE makes every child control paint the parent's background image behind
		// itself instead of its own default background.
		parent.setBackgroundMode(SWT.INHERIT_FORCE);
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginTop = 125;
		gridLayout.marginLeft = 85;
		gridLayout.horizontalSpacing=12;
		gridLayout.verticalSpacing=15;
		container.setLayout(gridLayout);
		
		// This one GridData object is set on both text fields, so both get the fixed 165 by 22
		// pixel size.
		GridData textGd=new GridData(165,22);
		
		usernameText = new Text(container,  SWT.BORDER);
		usernameText.setLayoutData(textGd);
		usernameText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		
		okBtn = new Button(container, SWT.PUSH);
		GridData okBtnGd = new GridData(79,67);
		// With two rows spanned, the button occupies column 2 of both rows: row 1 is username,
		// button, filler label; row 2 is password, the button's cell, cancel link.
		okBtnGd.verticalSpan=2;
		okBtn.setLayoutData(okBtnGd);
		okBtn.setImage(okBtnImage);
				
		// This empty label fills column 3 of row 1, which pushes the cancel link into column 3 of
		// row 2, beside the password field.
		new Label(container, SWT.NONE);
		
		passwordText = new Text(container, SWT.BORDER | SWT.PASSWORD);
		passwordText.setLayoutData(textGd);
		passwordText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		
		cancelLink = new Link(container, SWT.NONE);
		cancelLink.setText("取消登陆");
		cancelLink.setForeground(new Color(Display.getDefault(),104,149,184));
		addControlListeners();
		// Tab moves between the two fields and the button only; the cancel link is left out of the
		// cycle.
		container.setTabList(new Control[]{usernameText,passwordText,okBtn});
		return container;
	}
	private void addControlListeners(){
		KeyListener enterPressedListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Pressing Enter in either field submits exactly as a click on the button does.
				if(SWT.CR == e.character){//回车
					okPressed();
				}				
			}			
		};
		usernameText.addKeyListener(enterPressedListener);
		passwordText.addKeyListener(enterPressedListener);
		
		okBtn.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				okPressed();
			}
		});
		//改变鼠标样式
		final Cursor cursorHand = Display.getDefault().getSystemCursor(SWT.CURSOR_HAND);
		final Cursor cursorArrow = Display.getDefault().getSystemCursor(SWT.CURSOR_ARROW);
		okBtn.addMouseTrackListener(new MouseTrackAdapter(){
			public void mouseEnter(MouseEvent e) {
				// The cursor is set on the whole shell, so mouseExit must put the arrow back.
				// System cursors belong to the display and are not disposed here.
				getShell().setCursor(cursorHand);
			}
			public void mouseExit(MouseEvent e) {
				getShell().setCursor(cursorArrow);
			}
		});
		
		cancelLink.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				cancelPressed();
			}
		});
		
		cancelLink.addMouseTrackListener(new MouseTrackAdapter(){

			@Override
			public void mouseEnter(MouseEvent e) {
				// Wrapping the text in an anchor tag makes the link look like a hyperlink only
				// while the mouse is over it.
				cancelLink.setText("<a>取消登陆</a>");			
			}

			@Override
			public void mouseExit(MouseEvent e) {
				cancelLink.setText("取消登陆");	
			}
		});
	}
	/**
	 * 通过用户的输入与数据库用户信息匹配来决定是否关闭对话框。
	 */
	@Override
	protected void okPressed() {
		String username = usernameText.getText();
		String password = passwordText.getText();
		// Whitespace-only input counts as empty. For example, "   " trims to length 0, so the
		// prompt is shown and focus returns to the field.
		if(username == null || username.trim().length() == 0){
			MessageBox mb = new MessageBox(this.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("用户登录");
			mb.setMessage("请输入用户名");
			mb.open();
			usernameText.setFocus();
			return;
		}
		if(password == null || password.trim().length() == 0){
			MessageBox mb = new MessageBox(this.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setText("用户登录");
			mb.setMessage("请输入密码");
			mb.open();
			passwordText.setFocus();
			return;
		}
		ServiceFactory serviceFactory = ServiceFactory.getInstance();
		CftOperatorService cftOperatorService = serviceFactory.getCftOperatorService();
		// A null result means no operator matched. The dialog stays open because super.okPressed
		// is never reached.
		Operator operator = cftOperatorService.getLoginOperator(username,password);
		if(operator==null){
			MessageBox mb = new MessageBox(this.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setText("登录结果");
			mb.setMessage("用户不存在或密码错误");
			mb.open();
			usernameText.setFocus();
			return;
		}
		//设置最后登录时间
		operator.setLastLoginTime(new Date());
		cftOperatorService.saveOperator(operator);
		Global global = Global.getInstance();
		global.setCurrentOperator(operator);
		SystemParam systemParam = new SystemParam();
		// Every successful login from this dialog records the system type as "LOCAL".
		systemParam.setSystemType("LOCAL");
		global.setSystemParam(systemParam);
		// This sets the OK return code and closes the dialog, which runs close below and frees the
		// images.
		super.okPressed();
	}

	protected Control createButtonBar(Composite parent) {
		// Returning null means no standard OK/Cancel bar is built; the image button and the link
		// take its place.
		return null;
	}
	
	public boolean close(){
		// The isDisposed checks keep a repeated close from disposing an image twice.
		if (bgImage != null && !bgImage.isDisposed()) {
			bgImage.dispose();
		}
		if (okBtnImage != null && !okBtnImage.isDisposed()) {
			okBtnImage.dispose();
		}
		return super.close();
	}
	
	protected Point getInitialSize() {
		// With no background image the dialog falls back to 447 by 243 pixels; otherwise it
		// matches the image's width and height.
		if(bgImage == null){  
			return new Point(447, 243);
		}
		return new Point(bgImage.getBounds().width,bgImage.getBounds().height);
	}
}
