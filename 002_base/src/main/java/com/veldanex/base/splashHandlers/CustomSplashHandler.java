package com.veldanex.base.splashHandlers;

import com.veldanex.base.Application;
import com.veldanex.server.common.Global;
import com.veldanex.server.common.SystemParam;
import com.veldanex.server.po.Operator;
import com.veldanex.server.po.TransferInfo;
import com.veldanex.server.service.CftTransferService;
import com.veldanex.server.service.ServiceFactory;
import com.veldanex.server.util.DateUtil;
import com.veldanex.server.util.JDBCUtil;
import com.sun.jersey.core.util.Base64;

import java.util.Date;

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

public class CustomSplashHandler extends CMBasicSplashHandler {
	private String defaultUser = "admin";
	private String defaultPwd = "admin";
	private String initialText = "默认" + defaultUser;
	private String defaultTip = "默认用户:"+defaultUser+" 密码:"+defaultPwd;
	private String BG_IMAGE_PATH_PREFIX = "/icons/login/bg_login";
	private String BTN_IMAGE_PATH_PREFIX = "/icons/login/btn_login";
	private RGB blue = new RGB(104, 149, 184);
	private RGB orange = new RGB(197, 83, 0);

	private IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();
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
		initPreferenceStore();
		fAuthenticated = false;
		
		String splashPluginId = store.getString("splashPlugin");
		if(StringUtils.isEmpty(splashPluginId)) {
			splashPluginId = "cftcard.prototype";
		}
		
		if(Platform.getBundle("cftcard.dining") != null) {
			splashPluginId = "cftcard.dining";
		}
				
		String bgImageFile = BG_IMAGE_PATH_PREFIX + ".jpg";
		String loginImageFile = BTN_IMAGE_PATH_PREFIX + ".jpg";
				
		linkColor = new Color(Display.getDefault(), blue);

		//如果配置为橙色，则启动界面采用橙色风格
		String theme = store.getString("themeProperties");
		if("theme_orange".equals(theme)) {
			bgImageFile = BG_IMAGE_PATH_PREFIX +"_orange.jpg";
			loginImageFile = BTN_IMAGE_PATH_PREFIX +"_orange.jpg";
			linkColor = new Color(Display.getDefault(), orange);
		}
		
		ImageDescriptor imageDescriptor = null;
		imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(splashPluginId, bgImageFile);
		if(imageDescriptor != null) {
			bgImage = imageDescriptor.createImage();
		}else {
			bgImage = AbstractUIPlugin.imageDescriptorFromPlugin("cftcard.prototype", bgImageFile).createImage();
		}
		
		imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(splashPluginId, loginImageFile);
		if(imageDescriptor != null) {
			okBtnImage = imageDescriptor.createImage();
		}else {
			okBtnImage = AbstractUIPlugin.imageDescriptorFromPlugin("cftcard.prototype", loginImageFile).createImage();
		}		
	}

	/**
	 * @see CMBasicSplashHandler#init(Shell)
	 */
	public void init(Shell splash) {
		super.init(splash);
		FillLayout layout = new FillLayout();
		getSplash().setLayout(layout);
		getSplash().setBackgroundImage(bgImage);
		getSplash().setBackgroundMode(SWT.INHERIT_DEFAULT);
		createUI();
		splash.layout(true);
		createProcessMonitor();
		doEventLoop();
	}

	/**
	 * Builds the login controls.
	 */
	private void createUI() {
		Composite container = new Composite(getSplash(), SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 4;
		gridLayout.marginTop=105;
		gridLayout.marginLeft=2;
		gridLayout.horizontalSpacing=10;
		gridLayout.verticalSpacing=10;
		container.setLayout(gridLayout);
		container.setBackgroundMode(SWT.INHERIT_FORCE);

		GridData textGd = new GridData(150, 20);

		new Label(container, SWT.NONE).setLayoutData(new GridData(78,10));
		usernameText = new Text(container, SWT.BORDER);
		usernameText.setLayoutData(textGd);
		usernameText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		usernameText.setFocus(); //让用户名文本框获得焦点，确保后是键盘事件能捕捉到
		
		okBtn = new Button(container, SWT.PUSH);
		GridData okBtnGd = new GridData(79, 67);
		okBtnGd.verticalSpan=2;
		okBtn.setLayoutData(okBtnGd);
		okBtn.setImage(okBtnImage);
		
		//容器
		final ToolBar tipContainer = new ToolBar(container, SWT.FLAT);
		tipContainer.setLayoutData(new GridData(GridData.CENTER, GridData.END, false, false));
		tipContainer.setLayout(new GridLayout());
		tipContainer.setBackgroundMode(SWT.INHERIT_FORCE);
		//工具
		final ToolItem tip = new ToolItem(tipContainer, SWT.PUSH, 0);  
		tip.setImage(WorkbenchImages.getImage("IMG_ETOOL_HELP_CONTENTS"));
		tip.setToolTipText(defaultTip);
		tip.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				usernameText.setText(defaultUser);
				usernameText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
				
				passwordText.setText(defaultPwd);
				passwordText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));				
			}
		});
		tipContainer.setVisible(false);//帮助提示禁用
		
		new Label(container, SWT.NONE);
		passwordText = new Text(container, SWT.BORDER);
		passwordText.setLayoutData(textGd);
		passwordText.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

		cancelLink = new Link(container, SWT.NONE);
		cancelLink.setText("取消登陆");
		cancelLink.setForeground(linkColor);
	
		
		Composite checkBoxComp = new Composite(container, SWT.NONE);
		GridData checkBoxCompGd = new GridData(GridData.FILL_HORIZONTAL);
		checkBoxCompGd.horizontalSpan = 4;
		checkBoxCompGd.heightHint = 30;
		checkBoxCompGd.verticalAlignment=SWT.BEGINNING;
		checkBoxCompGd.verticalIndent = -10;
		checkBoxComp.setLayoutData(checkBoxCompGd);		
		GridLayout checkBoxCompLayout = new GridLayout(2, false);
		checkBoxCompLayout.marginTop=0;
		checkBoxCompLayout.marginLeft=85;
		checkBoxCompLayout.horizontalSpacing=10;
		checkBoxComp.setLayout(checkBoxCompLayout);

		rememberPwdBtn = new Button(checkBoxComp, SWT.CHECK);
		rememberPwdBtn.setText("记住密码");

		autoLoginBtn = new Button(checkBoxComp, SWT.CHECK);
		autoLoginBtn.setText("自动登录");

		checkBoxComp.setTabList(new Control[] { rememberPwdBtn, autoLoginBtn });
		
		GridData webLinkGridData = new GridData();
		webLinkGridData.horizontalSpan = 2;
		webLinkGridData.horizontalAlignment = SWT.BEGINNING;
		webLinkGridData.verticalAlignment = 8;
		webLinkGridData.verticalIndent=5;
		final Label urlLabel = new Label(container, SWT.NONE);
		urlLabel.setText("示例主页: http://www.vendor.example");
		urlLabel.setForeground(linkColor);
		urlLabel.setLayoutData(webLinkGridData);
		
		usernameText.setText(initialText);
		usernameText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));

		passwordText.setText(initialText);
		passwordText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_GRAY));

		container.setTabList(new Control[] { usernameText, passwordText, checkBoxComp, okBtn, cancelLink });
		
		// autologin机制
		rememberPwdBtn.setSelection(store.getBoolean("REMEMBER_PASS"));
		autoLoginBtn.setSelection(store.getBoolean("USER_AUTO_LOGIN"));
		// 记住密码时填入保存的用户名和密码
		if (rememberPwdBtn.getSelection()) {
			usernameText.setText(store.getString("REMEMBERED_USER"));
			passwordText.setEchoChar('*');
			String password = new String(Base64.decode(store.getString("REMEMBERED_PASS")));
			passwordText.setText(password);
		}
		
		topComposite = container;
		addControlListeners();
	}
	
	
	private void addControlListeners(){
		//依次在用户名和密码文本框添加事件，处理回车码事件
		KeyListener CRPressedListener = new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if (SWT.CR == e.character) {
					validateUser();
				} else {
					Text text = (Text) e.widget;
					String input = text.getText();					
					if (input.equals(initialText)) {
						text.setText("");
					}
				}
			}			
		};
		usernameText.addKeyListener(CRPressedListener);
		passwordText.addKeyListener(CRPressedListener);
		
		usernameText.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (usernameText.getText().equals(initialText)) {
					usernameText.setText("");
				}
			}
		});

		usernameText.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				if (usernameText.getText().equals(initialText)) {
					usernameText.setText("");
				}
			}
			public void focusLost(FocusEvent e) {
				if (usernameText.getText().equals("")) {
					usernameText.setText(initialText);
				}
			}
		});
		
		passwordText.addFocusListener(new FocusAdapter() {

			public void focusGained(FocusEvent e) {
				if (passwordText.getText().equals(initialText)) {
					passwordText.setEchoChar('*');
					passwordText.setText("");
				}
			}

			public void focusLost(FocusEvent e) {
				if (passwordText.getText().equals("")) {
					passwordText.setEchoChar('\0');
					passwordText.setText(initialText);
				}
			}
		});
		
		okBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				validateUser();
			}
		});

		final Cursor cursorHand = new Cursor(Display.getDefault(), SWT.CURSOR_HAND);
		final Cursor cursorArrow = new Cursor(Display.getDefault(), SWT.CURSOR_ARROW);
		okBtn.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				getSplash().setCursor(cursorHand);
			}

			public void mouseExit(MouseEvent e) {
				getSplash().setCursor(cursorArrow);
			}
		});
		
		cancelLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				handleButtonCancelWidgetSelected();
			}
		});

		cancelLink.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				cancelLink.setText("<a>取消登陆</a>");
			}

			public void mouseExit(MouseEvent e) {
				cancelLink.setText("取消登陆");
			}
		});

		// 记住密码和自动登陆机制
		rememberPwdBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!rememberPwdBtn.getSelection()) {
					autoLoginBtn.setSelection(false);
				}
			}
		});
		autoLoginBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (autoLoginBtn.getSelection()) {
					rememberPwdBtn.setSelection(true);
				}
			}
		});
	}
	
	/**
	 * Creates the progress monitor and message areas.
	 */
	private void createProcessMonitor() {
		// Read product properties
		String messageRectString = null;
		String foregroundColorString = null;

		IProduct product = Platform.getProduct();
		if (product != null) {
			product.getProperty("startupProgressRect");
			messageRectString = product.getProperty("startupMessageRect");
			foregroundColorString = product
					.getProperty("startupForegroundColor");
		}

		// Progress bar area
		int marginLeft = 10;
		int width = getSplash().getBounds().width - marginLeft * 2;
		int height = 15;
		int marginTop = getSplash().getBounds().height-height-28;
		
		final Rectangle progressRect = new Rectangle(marginLeft, marginTop, width, height);		
		setProgressRect(progressRect);	
		
		messageRectString = "10,227,395,20";
		StringConverter.asRectangle(messageRectString,
				new Rectangle(50, 260, 300, 15));
		setMessageRect(null);
		// Get the colour for progress text
		int foregroundColorInteger;
		try {
			foregroundColorInteger = Integer.parseInt(foregroundColorString, 16);
		} catch (Exception e) {
			foregroundColorInteger = 0xD2D7FF; // off off white
		}
		setForeground(new RGB((foregroundColorInteger & 0xFF0000) >> 16,
				(foregroundColorInteger & 0xFF00) >> 8, foregroundColorInteger & 0xFF));
		
		// Whether the build id is drawn on the splash
		IPreferenceStore prefStore = PrefUtil.getInternalPreferenceStore();
		final String key = "SHOW_BUILDID_ON_STARTUP"; //$NON-NLS-1$
		if (prefStore.getBoolean(key)) {
			final String buildId = System.getProperty("eclipse.buildId", "Unknown Build"); //$NON-NLS-1$
			final String buildIdLocString = product.getProperty("buildIdLocation"); //$NON-NLS-1$
			final Point buildIdPoint = StringConverter.asPoint(buildIdLocString, new Point(322,190));
			getContent().addPaintListener(new PaintListener() {				
				public void paintControl(PaintEvent e) {
					e.gc.setForeground(getForeground());
					e.gc.drawText(buildId, buildIdPoint.x, buildIdPoint.y, true);
				}
			});
		} else {
			getContent();
		}	
	}
	
	
	boolean autoLoginError = false;
	
	private void doEventLoop() {
		Shell splash = getSplash();

		while (fAuthenticated==false) {
			if (!splash.getDisplay().readAndDispatch())
				splash.getDisplay().sleep();
			if(store.getBoolean("USER_AUTO_LOGIN") && autoLoginError == false) {
				autoLoginError = true;
				fAuthenticated = true;
			}				
		}
	}

	/**
	 * Exits the platform in response to the logon dialog being canceled.
	 */
	private void handleButtonCancelWidgetSelected() {
		getSplash().getDisplay().close();
		System.exit(0);
	}

	boolean haveInidDb = false;
	/**
	 * Validates the User and Password.
	 */
	private void validateUser() {
		Shell splash = getSplash();
		String username = usernameText.getText();
		String password = passwordText.getText();

		if (username == null || username.trim().length() == 0) {
			MessageBox mb = new MessageBox(splash, SWT.ICON_ERROR | SWT.OK);
			mb.setText("用户登录");
			mb.setMessage("请输入用户名");
			mb.open();
			usernameText.setFocus();
			return;
        }else {
        	if (password == null || password.trim().length() == 0) {
    			MessageBox mb = new MessageBox(splash, SWT.ICON_WARNING | SWT.OK);
    			mb.setText("用户登录");
    			mb.setMessage("请输入密码");
    			mb.open();
    			passwordText.setFocus();
    			return;
    		}
        }
	
		Operator operatorInDB = JDBCUtil.getOperatorFromDB(username, password);
		if(operatorInDB == null) {
			MessageBox mb = new MessageBox(splash, SWT.ICON_WARNING | SWT.OK);
			mb.setText("登录结果");
			mb.setMessage("用户不存在或密码错误");
			mb.open();
			usernameText.setFocus();
			return;						
		}

		//保存当前登录用户
		fAuthenticated = true;
		Global global = Global.getInstance();
		global.setCurrentOperator(operatorInDB);

		SystemParam systemParam = new SystemParam();
		systemParam.setSystemType("LOCAL");
		global.setSystemParam(systemParam);

		//处理自动登录等事项		
		processAutoLogin(operatorInDB);		

		//异步完成非自动登录等用户初始化工作
		login();		
	}
	
	private void processAutoLogin(Operator operatorInDB) {
		if (rememberPwdBtn.getSelection()) {
			store.setValue("REMEMBER_PASS", true);
			store.setValue("REMEMBERED_USERID", operatorInDB.getId());
			store.setValue("REMEMBERED_USER", usernameText.getText());
			store.setValue("REMEMBERED_PASS",
					new String(Base64.encode(passwordText.getText())));
		} else {
			store.setValue("REMEMBERED_USERID", "");
			store.setValue("REMEMBERED_USER", "");
			store.setValue("REMEMBERED_PASS", "");
			store.setValue("REMEMBER_PASS", false);
		}

		if (autoLoginBtn.getSelection()) {
			store.setValue("USER_AUTO_LOGIN", true);
		} else {
			store.setValue("USER_AUTO_LOGIN", false);
		}		
	}
	
	private void login() {
		Thread th = new Thread("CustomSplashHandler.login"){
			public void run() {
				IPreferenceStore store = WorkbenchPlugin.getDefault().getPreferenceStore();

				//异步执行处理用户登录非自动登录等事务
				if(!store.getBoolean("USER_AUTO_LOGIN")) {
					try {
						ServiceFactory.initOperatorPO();
						updateOperatorLastLoginTime();//记录用户最后一次登陆时间
					}catch(Exception e) {
						WorkbenchPlugin.log("非自动登陆处理出错", e);
					}
				}
			}
			
		};
		th.start();	
	}
	
	public void updateNoInOperatorTransferInfo() {
		//获得未入库的交接信息
		CftTransferService transferService = ServiceFactory.getInstance().getTransferService();		
		TransferInfo info = transferService.getNoInOperatorInfo();
		if(info != null) {
			info.setInOperator(Global.getInstance().getCurrentOperator());
			info.setTransferTime(new Date());
			
			transferService.saveOrUpdate(info);
		}
	}
	
	private void initPreferenceStore() {
		//在偏向设置中添加setting tips
		store.setDefault("openTipWhenClose", true);
		store.setDefault("themeProperties", "theme_orange");
		
		if(StringUtils.isEmpty(store.getString("hsqldbPath"))) {
			store.setValue("hsqldbPath", Application.getLocalPath() + "cftdb/");
		}
		if(StringUtils.isEmpty(store.getString("mysqlToolPath"))) {
			store.setValue("mysqlToolPath", Application.getLocalPath() + "cfttool/");
		}
	}

	public String getInitialText() {
		return initialText;
	}	
	
	private void updateOperatorLastLoginTime() {
		Operator currentOperator = Global.getInstance().getCurrentOperator();
		Date current = new Date();
		//更新用户的最后登陆时间
		
		String currentString = DateUtil.date2string(current, "yyyy-MM-dd HH:mm:ss");
		// 转义单引号，避免用户标识破坏SQL语句
		String userId = String.valueOf(currentOperator.getUserId()).replace("'", "''");
		JDBCUtil.executeSql("update CFT_OPERATOR t set t.LAST_LOGIN_TIME = '" + currentString + "'"
				+ " where t.userid='" + userId +"'");
		currentOperator.setLastLoginTime(current);
	}

	
	public static void main(String[] args) {
			System.out.println(new String(Base64.encode("4564654654654")));
			System.out.println(new String(Base64.decode("NDU2NDY1NDY1NDY1NA==")));
	}	
}
