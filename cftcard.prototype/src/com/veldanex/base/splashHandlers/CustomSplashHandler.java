/*
 * Login splash screen that builds a themed username and password form over the splash image. It
 * then blocks inside init in its own event loop until a login succeeds, or until cancel exits the
 * JVM. The constructor picks theme images and preference defaults, and init builds the form and
 * then the progress bar before looping. handleButtonOKWidgetSelected checks the input, calls the
 * data creator's fillData when no operator exists, and authenticates through CftOperatorService.
 * It then fills Global and saves the remember-password and auto-login choices. Every listener and
 * the OK handler treat the grey placeholder initialText as empty input.
 */
package com.veldanex.base.splashHandlers;

import com.veldanex.base.Application;
import com.veldanex.server.common.Global;
import com.veldanex.server.common.SystemParam;
import com.veldanex.server.po.Operator;
import com.veldanex.server.po.TransferInfo;
import com.veldanex.server.service.CftOperatorService;
import com.veldanex.server.service.CftTransferService;
import com.veldanex.server.service.DataCreatorForSingleShop;
import com.veldanex.server.service.ServiceFactory;
import com.sun.jersey.core.util.Base64;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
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
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.internal.WorkbenchImages;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.util.PrefUtil;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * 自定义启动画面，进入login画面
 * 
 */
@SuppressWarnings("restriction")
public class CustomSplashHandler extends CMBasicSplashHandler {
	/**
	 * initialText and defaultTip are built from these values when the object is constructed, so
	 * later changes to them do not reach those strings.
	 */
	private String defaultUser = "admin";
	private String defaultPwd = "admin";

	/**
	 * Placeholder shown in grey in both fields; any text equal to it counts as empty in the
	 * listeners and in handleButtonOKWidgetSelected.
	 */
	private String initialText = "默认" + defaultUser;
	private String defaultTip = "默认用户:" + defaultUser + " 密码:" + defaultPwd;
	/**
	 * The constructor appends ".jpg", or "_orange.jpg" for the orange theme, to these prefixes.
	 */
	private String BG_IMAGE_PATH_PREFIX = "/icons/login/bg_login";
	private String BTN_IMAGE_PATH_PREFIX = "/icons/login/btn_login";

	private RGB blue = new RGB(104, 149, 184);
	private RGB orange = new RGB(0xc5, 0x53, 0);

	/**
	 * Shared workbench preference store: theme, remembered login, auto-login flag and tool paths
	 * are all read and written here.
	 */
	private IPreferenceStore store = WorkbenchPlugin.getDefault()
			.getPreferenceStore();

	// 验证结果，true 通过，false 未通过
	private boolean fAuthenticated;

	private Text usernameText;
	private Text passwordText;
	private Button okBtn;
	private Link cancelLink;
	private Link webLink;

	private Image bgImage;
	private Image okBtnImage;

	private Color linkColor;

	private Button rememberPwdBtn;

	private Button autoLoginBtn;

	public CustomSplashHandler() {
		// Must run first: it supplies the themeProperties default of "theme_orange" that is read a
		// few lines below.
		initPreferenceStore();
		fAuthenticated = false;
		String splashPluginId = store.getString("splashPlugin");
		if (StringUtils.isEmpty(splashPluginId))
			splashPluginId = "cftcard.prototype";
		// When the cftcard.dining bundle is installed it wins over the stored splashPlugin
		// preference.
		if (Platform.getBundle("cftcard.dining") != null)
			splashPluginId = "cftcard.dining";

		String bgImageFile = BG_IMAGE_PATH_PREFIX + ".jpg";
		String loginImageFile = BTN_IMAGE_PATH_PREFIX + ".jpg";
		linkColor = new Color(Display.getDefault(), blue);
		String theme = store.getString("themeProperties");
		// Any other theme value, including an empty one, keeps the blue link colour and the plain
		// image names.
		if ("theme_orange".equals(theme)) {
			bgImageFile = BG_IMAGE_PATH_PREFIX + "_orange.jpg";
			loginImageFile = BTN_IMAGE_PATH_PREFIX + "_orange.jpg";
			linkColor = new Color(Display.getDefault(), orange);
		}

		ImageDescriptor imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
				splashPluginId, bgImageFile);
		// When the chosen plugin has no such image, the same path is loaded from cftcard.prototype
		// instead.
		if (imageDescriptor != null) {
			bgImage = imageDescriptor.createImage();
		} else {
			bgImage = AbstractUIPlugin.imageDescriptorFromPlugin(
					"cftcard.prototype", bgImageFile).createImage();
		}

		imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(
				splashPluginId, loginImageFile);
		if (imageDescriptor != null) {
			okBtnImage = imageDescriptor.createImage();
		} else {
			okBtnImage = AbstractUIPlugin.imageDescriptorFromPlugin(
					"cftcard.prototype", loginImageFile).createImage();
		}
	}

	@Override
	public void init(Shell splash) {
		super.init(splash);

		FillLayout layout = new FillLayout();
		// The FillLayout lets the form container fill the shell until
		// CMBasicSplashHandler.getContent removes the layout.
		getSplash().setLayout(layout);

		getSplash().setBackgroundImage(bgImage);
		getSplash().setBackgroundMode(SWT.INHERIT_DEFAULT);

		// createUI must come before createProcessMonitor, because the getContent call inside the
		// latter needs topComposite to be set.
		createUI();
		// 显示内容
		splash.layout(true);
		// 构造进度条
		createProcessMonitor();

		// 消息循环
		doEventLoop();
	}

	private void createUI() {
		Composite container = new Composite(getSplash(), SWT.NONE);

		GridLayout gridLayout = new GridLayout();
		// Grid of four columns. Row one holds a spacer label, the username field, the OK button
		// and the help toolbar. Row two holds a spacer, the password field and the cancel link,
		// because the OK button spans both rows in column three. The checkbox row spans all four
		// columns, and the home page label spans two.
		gridLayout.numColumns = 4;// 指定列数，创建表格

		gridLayout.marginTop = 105;
		gridLayout.marginLeft = 2;

		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);
		container.setBackgroundMode(SWT.INHERIT_FORCE);

		GridData textGd = new GridData(150, 20);

		new Label(container, SWT.NONE).setLayoutData(new GridData(78, 10));

		usernameText = new Text(container, SWT.BORDER);
		usernameText.setLayoutData(textGd);
		usernameText.setBackground(Display.getDefault()
				.getSystemColor(SWT.COLOR_WHITE));
		usernameText.setFocus();

		okBtn = new Button(container, SWT.PUSH);
		GridData okBtnGd = new GridData(79, 67);
		okBtnGd.verticalSpan = 2;
		okBtn.setLayoutData(okBtnGd);
		okBtn.setImage(okBtnImage);

		final ToolBar tipContainer = new ToolBar(container, SWT.FLAT);
		tipContainer.setLayoutData(new GridData(GridData.CENTER, GridData.END, false,
				false));
		GridLayout tipLayout = new GridLayout();

		tipContainer.setLayout(tipLayout);
		tipContainer.setBackgroundMode(SWT.INHERIT_FORCE);
		// Selecting this item fills both fields with the default credentials in black, so they no
		// longer match the placeholder and count as input.
		final ToolItem tip = new ToolItem(tipContainer, SWT.PUSH, 0);
		tip.setImage(WorkbenchImages.getImage("IMG_ETOOL_HELP_CONTENTS"));
		tip.setToolTipText(defaultTip);
		tip.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
					usernameText.setText(defaultUser);
					usernameText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
					passwordText.setText(defaultPwd);
					passwordText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			}
		});
		tipContainer.setVisible(false);
		
		new Label(container, SWT.NONE);

		passwordText = new Text(container, SWT.BORDER);
		passwordText.setLayoutData(textGd);
		passwordText.setBackground(Display.getDefault().getSystemColor(
				SWT.COLOR_WHITE));

		cancelLink = new Link(container, SWT.NONE);

		cancelLink.setText("取消登陆");
		cancelLink.setForeground(linkColor);

		Composite checkBoxComp = new Composite(container, SWT.NONE);
		GridData checkBoxCompGd = new GridData(GridData.FILL_HORIZONTAL);
		checkBoxCompGd.horizontalSpan = 4;
		checkBoxCompGd.heightHint = 30;
		checkBoxCompGd.verticalAlignment = SWT.BEGINNING;
		// A negative indent pulls the checkbox row up by 10 px, closer to the password row.
		checkBoxCompGd.verticalIndent = -10;
		checkBoxComp.setLayoutData(checkBoxCompGd);
		GridLayout checkBoxCompLayout = new GridLayout(2, false);
		checkBoxCompLayout.marginTop = 0;
		checkBoxCompLayout.marginLeft = 85;
		checkBoxCompLayout.horizontalSpacing = 10;
		checkBoxComp.setLayout(checkBoxCompLayout);

		rememberPwdBtn = new Button(checkBoxComp, SWT.CHECK);
		rememberPwdBtn.setText("记住密码");
		autoLoginBtn = new Button(checkBoxComp, SWT.CHECK);
		autoLoginBtn.setText("自动登录");
		// Within the checkbox composite, Tab moves from remember-password to auto-login.
		checkBoxComp.setTabList(new Control[] { rememberPwdBtn, autoLoginBtn });

		GridData webLinkGridData = new GridData();
		webLinkGridData.horizontalSpan = 2;
		webLinkGridData.horizontalAlignment = SWT.BEGINNING;
		webLinkGridData.verticalAlignment = GridData.VERTICAL_ALIGN_END;
		webLinkGridData.verticalIndent = 5;

		Label urlLabel = new Label(container, SWT.NONE);
		urlLabel.setText("官方主页: http://www.vendor.example");
		urlLabel.setForeground(linkColor);
		urlLabel.setLayoutData(webLinkGridData);

		// The password field has no echo char yet, so its placeholder is readable; the focus
		// listener turns masking on.
		usernameText.setText(initialText);
		usernameText.setForeground(Display.getDefault().getSystemColor(
				SWT.COLOR_GRAY));
		passwordText.setText(initialText);
		passwordText.setForeground(Display.getDefault().getSystemColor(
				SWT.COLOR_GRAY));

		// 确定焦点访问的顺序
		container.setTabList(new Control[] { usernameText, passwordText,
				checkBoxComp, okBtn, cancelLink });

		// Remembered values replace the placeholders. The password field then holds the stored
		// value, which handleButtonOKWidgetSelected recognises by exact equality.
		rememberPwdBtn.setSelection(store.getBoolean("REMEMBER_PASS"));
		autoLoginBtn.setSelection(store.getBoolean("USER_AUTO_LOGIN"));
		// 记住密码，显示信息
		if (rememberPwdBtn.getSelection()) {
			usernameText.setText(store.getString("REMEMBERED_USER"));
			passwordText.setEchoChar('*');
			// 记住的是MD5Util.sign后的密码，不是密码本身
			passwordText.setText(store.getString("REMEMBERED_PASS"));
		}

		// Handing the container to the base class lets getContent stretch it over the whole
		// splash.
		topComposite = container;

		addControlListeners();
	}

	private void addControlListeners() {
		// 处理在用户名密码录入框按下回车件
		KeyListener enterPressedListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// keyPressed fires before the character is inserted, so clearing the placeholder
				// here leaves only the typed key in the field.
				if ('\r' == e.character) {
					handleButtonOKWidgetSelected();
				} else {
					final Text text = (Text) e.widget;
					if (text.getText().equals(initialText))
						text.setText("");
				}
			}
		};

		usernameText.addKeyListener(enterPressedListener);
		passwordText.addKeyListener(enterPressedListener);

		// 处理在用户名录入框中点击事件
		usernameText.addMouseListener(new MouseAdapter() {

			public void mouseDown(MouseEvent e) {
				// A click also clears the placeholder, covering a click in a field that already
				// has focus, where no focusGained event fires.
				if (usernameText.getText().equals(initialText))
					usernameText.setText("");
			}

		});

		// 用户名

		usernameText.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(FocusEvent e) {
				// 获得焦点
				if (usernameText.getText().equals(initialText))
					usernameText.setText("");
			}

			@Override
			public void focusLost(FocusEvent e) {
				// 失去焦点
				if (usernameText.getText().equals("")) {
					// An emptied username field gets the grey-intended placeholder back, but its
					// colour is not reset here.
					usernameText.setText(initialText);

				}
			}

		});

		// 密码
		passwordText.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// 获得焦点
				if (passwordText.getText().equals(initialText)) {
					// Masking is turned on before the field is emptied, so typed characters are
					// hidden; focusLost clears it with '\0' so the placeholder can be read.
					passwordText.setEchoChar('*');
					passwordText.setText("");
				}
			}

			@Override
			public void focusLost(FocusEvent e) {
				// 失去焦点
				if (passwordText.getText().equals("")) {
					passwordText.setEchoChar('\0');
					passwordText.setText(initialText);
				}
			}
		});

		// 处理确认按钮事件
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleButtonOKWidgetSelected();
			}
		});

		// 确认按钮光标跟踪
		final Cursor cursorHand = Display.getDefault().getSystemCursor(
				SWT.CURSOR_HAND);
		// System cursors belong to the display, so these are shared and not disposed here.
		final Cursor cursorArrow = Display.getDefault().getSystemCursor(
				SWT.CURSOR_ARROW);
		okBtn.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(MouseEvent e) {
				// 鼠标进入
				getSplash().setCursor(cursorHand);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// 鼠标离开
				getSplash().setCursor(cursorArrow);
			}

		});

		// 处理取消按钮事件
		cancelLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleButtonCancelWidgetSelected();
			}
		});
		// 取消按钮光标跟踪
		cancelLink.addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(MouseEvent e) {
				// 鼠标进入
				cancelLink.setText("<a>取消登陆</a>");
			}

			@Override
			public void mouseExit(MouseEvent e) {
				// 鼠标离开
				cancelLink.setText("取消登陆");
			}

		});

		// 取消记住密码，去掉自动登陆
		rememberPwdBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				// Keeps the rule that auto-login implies remember-password: unchecking remember
				// also unchecks auto-login.
				if (!rememberPwdBtn.getSelection()) {
					autoLoginBtn.setSelection(false);

				}
			}
		});
		// 选择自动登陆，当前记住密码也选上
		autoLoginBtn.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {

				// The other half of the rule: checking auto-login also checks remember-password.
				if (autoLoginBtn.getSelection()) {
					rememberPwdBtn.setSelection(true);
				}

			}

		});

	}

	private void createProcessMonitor() {
		// 加载进度条信息
		String foregroundColorString = null;
		IProduct product = Platform.getProduct();
		// Without a product, foregroundColorString stays null and the fallback colour below is
		// used.
		if (product != null) {
			foregroundColorString = product
					.getProperty("startupForegroundColor");
		}

		int marginLeft = 10;
		// The bar spans the splash width minus 10 px per side and ends 28 px above the bottom. For
		// example, a 500x300 splash gives Rectangle(10, 257, 480, 15).
		int width = getSplash().getBounds().width - 2 * marginLeft;
		int height = 15;
		int marginTop = getSplash().getBounds().height - height - 28;
		Rectangle progressRect = new Rectangle(marginLeft, marginTop, width,
				height);
		// The override in CMBasicSplashHandler stores this rectangle so getContent can place the
		// progress holder.
		setProgressRect(progressRect);
		setMessageRect(null);

		// 设置前景色
		int foregroundColorInteger;
		try {
			// A null or non-hex value makes parseInt throw, which selects the fallback. The masks
			// split the value into channels, so "FF8000" gives RGB(255, 128, 0).
			foregroundColorInteger = Integer.parseInt(foregroundColorString, 16);
		} catch (Exception e) {
			foregroundColorInteger = 0xD2D7FF;
		}
		setForeground(new RGB((foregroundColorInteger & 0xFF0000) >> 16,
				(foregroundColorInteger & 0xFF00) >> 8,
				foregroundColorInteger & 0xFF));

		if (PrefUtil.getInternalPreferenceStore().getBoolean(
				"SHOW_BUILDID_ON_STARTUP")) {
			String buildId = System.getProperty("eclipse.buildId",
					"Unknown Build");
			String buildIdLocString = product.getProperty("buildIdLocation");
			// asPoint returns (322, 190) when the buildIdLocation property is missing or cannot be
			// parsed.
			final Point buildIdPoint = StringConverter.asPoint(buildIdLocString,
					new Point(322, 190));
			getContent().addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(getForeground());
					e.gc.drawText(buildId, buildIdPoint.x, buildIdPoint.y, true);
				}
			});
		} else
			getContent();
	}

	/**
	 * Set after the first auto-login attempt whatever its result, so a failed auto-login runs only
	 * once and the form stays usable.
	 */
	boolean autoLoginError = false;

	/**
	 * Keeps init from returning until fAuthenticated is set. When readAndDispatch reports no
	 * pending event the thread sleeps. The auto-login check runs after each wake-up, so it first
	 * fires once the form has been shown.
	 */
	private void doEventLoop() {
		Shell splash = getSplash();

		while (!fAuthenticated) {
			if (!splash.getDisplay().readAndDispatch())
				splash.getDisplay().sleep();

			if (store.getBoolean("USER_AUTO_LOGIN") && !autoLoginError) {
				handleButtonOKWidgetSelected();
				autoLoginError = true;
			}
		}
	}

	private void handleButtonCancelWidgetSelected() {
		// Closing the display and exiting the VM means init never returns after cancel.
		getSplash().getDisplay().close();
		System.exit(0);
	}

	/**
	 * Each failure shows a message box and returns with fAuthenticated still false, so doEventLoop
	 * keeps waiting for another try.
	 */
	private void handleButtonOKWidgetSelected() {
		// 失去焦点时填回的提示文字按未录入处理
		String username = usernameText.getText().equals(initialText) ? "" : usernameText.getText();
		String password = passwordText.getText().equals(initialText) ? "" : passwordText.getText();

		if (username == null || username.trim().length() == 0) {
			MessageBox mb = new MessageBox(getSplash(), SWT.ICON_ERROR | SWT.OK);
			mb.setText("用户登录");
			mb.setMessage("请输入用户名");
			mb.open();
			usernameText.setFocus();
			return;
		} else if (password == null || password.trim().length() == 0) {
			MessageBox mb = new MessageBox(getSplash(), SWT.ICON_WARNING | SWT.OK);
			mb.setText("用户登录");
			mb.setMessage("请输入密码");
			mb.open();
			passwordText.setFocus();
			return;
		}

		ServiceFactory serviceFactory = ServiceFactory.getInstance();
		CftOperatorService operatorService = serviceFactory.getCftOperatorService();
		serviceFactory.getSysParamService();
		// When no operator exists, fillData runs before the lookup below.
		List<Operator> list = operatorService.findAllOperators(null);
		if (list == null || list.size() == 0) {
			DataCreatorForSingleShop dataCreator = serviceFactory
					.getDataCreatorForSingleShop();
			dataCreator.fillData();
		}

		// 记住的密码(MD5Util.sign后)按原样比对
		Operator operator = password.equals(store.getString("REMEMBERED_PASS")) ? operatorService
				.getSignedLoginOperator(username, password) : operatorService.getLoginOperator(username,
				password);
		// A failed lookup leaves the form as it is, including the remembered password text.
		if (operator == null) {
			MessageBox mb = new MessageBox(getSplash(), SWT.ICON_WARNING | SWT.OK);
			mb.setText("登录结果");
			mb.setMessage("用户不存在或密码错误");
			mb.open();
			usernameText.setFocus();
			return;
		}
		// The last login time is saved on the operator row here, and CftLoginService.login writes
		// it again by userid.
		operator.setLastLoginTime(new Date());
		operatorService.saveOperator(operator);
		Global global = Global.getInstance();
		global.setCurrentOperator(operator);
		SystemParam systemParam = new SystemParam();
		systemParam.setSystemType("LOCAL");
		global.setSystemParam(systemParam);

		// 初始化登录
		login();

		// 更新为竣工
		updateNoInOperatorTransferInfo();
		// 记住密码
		processAutoLogin();
		// Set last: processAutoLogin and updateNoInOperatorTransferInfo read the operator from
		// Global, and this flag ends doEventLoop.
		fAuthenticated = true;
	}

	/**
	 * Saves the signed password taken from the operator, not the text field, so the next start
	 * restores a value that matches REMEMBERED_PASS and goes through getSignedLoginOperator.
	 */
	private void processAutoLogin() {
		// 记住密码
		if (rememberPwdBtn.getSelection()) {
			store.setValue("REMEMBER_PASS", true);
			store.setValue("REMEMBERED_USERID", Global.getInstance().getCurrentOperator().getId());
			store.setValue("REMEMBERED_USER", usernameText.getText());
			store.setValue("REMEMBERED_PASS", Global.getInstance().getCurrentOperator().getPassword());

		} else {
			// Without remember-password, every remembered field is blanked and the flag is
			// cleared.
			store.setValue("REMEMBERED_USERID", "");
			store.setValue("REMEMBERED_USER", "");
			store.setValue("REMEMBERED_PASS", "");
			store.setValue("REMEMBER_PASS", false);
		}

		// 自动登陆处理
		if (autoLoginBtn.getSelection()) {
			// doEventLoop reads this flag on the next start to attempt an automatic login.
			store.setValue("USER_AUTO_LOGIN", true);

		} else {
			store.setValue("USER_AUTO_LOGIN", false);

		}
	}

	private void login() {
		ServiceFactory.getInstance().getLoginService().login();
	}

	/**
	 * 更新交接班标示，置为竣工
	 */
	public void updateNoInOperatorTransferInfo() {
		// When the transfer service returns a record, the logged-in operator becomes its
		// inOperator with the current time, and the record is saved. A null result leaves nothing
		// to update.
		CftTransferService transferService = ServiceFactory.getInstance()
				.getTransferService();
		TransferInfo info = transferService.getNoInOperatorInfo();
		if (info != null) {
			info.setInOperator(Global.getInstance().getCurrentOperator());
			info.setTransferTime(new Date());
			transferService.saveOrUpdate(info);
		}
	}

	private void initPreferenceStore() {
		// setDefault only applies while a key has no stored value. The two paths below are written
		// as real values, under Application.getLocalPath(), only when they are empty.
		store.setDefault("openTipWhenClose", true);
		store.setDefault("themeProperties", "theme_orange");

		String hsqldbPath = store.getString("hsqldbPath");
		if (StringUtils.isEmpty(hsqldbPath))
			store.setValue("hsqldbPath", Application.getLocalPath() + "cftdb/");
		String mysqlToolPath = store.getString("mysqlToolPath");
		if (StringUtils.isEmpty(mysqlToolPath))
			store.setValue("mysqlToolPath", Application.getLocalPath()
					+ "cfttool/");
	}

	public String getInitialText() {
		return initialText;
	}
	
	public static void main(String[] args) {
		System.out.println(new String(Base64.encode("4564654654654")));
		System.out.println(new String(Base64.decode("NDU2NDY1NDY1NDY1NA==")));
	}
	
}
