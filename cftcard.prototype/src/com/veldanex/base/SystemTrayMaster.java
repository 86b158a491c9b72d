/*
 * Puts an icon in the system tray and builds its right-click menu with restore, lock and exit
 * items. createSystemTray must run first, because it creates the popup menu that showMenu fills,
 * and it registers this object as the tray item's selection and MenuDetect listener. Every
 * MenuDetect rebuilds the items from scratch, disposing the previous items and their images. While
 * Global reports the system as locked, the menu gets no items and is not shown. A default
 * selection of the tray icon restores the workbench window.
 */
package com.veldanex.base;

import com.veldanex.server.common.Global;
import com.veldanex.server.util.CftConstants;
import com.veldanex.system.preferences.dialog.LockDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SystemTrayMaster implements SelectionListener, Listener {
    /**
     * Created in createSystemTray on the workbench window's shell; it stays null until then, so
     * showMenu depends on that call having happened.
     */
    private Menu menu;
    /**
     * Starts empty so the first clearItems has nothing to dispose; afterwards it holds exactly the
     * items of the last menu built.
     */
    private MenuItem[] menuItems = new MenuItem[0];

    /**
     * 系统窗体的还原
     */
    public void restoreWindow() {
        // Open, un-minimize, then force activation and focus, so a hidden or minimized window is
        // brought to the front.
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        shell.open();
        shell.setMinimized(false);
        shell.forceActive();
        shell.forceFocus();
    }

    /**
     * 关闭应用程序
     */
    protected void closeApplication() {
        PlatformUI.getWorkbench().close();
    }

    /**
     * 清除菜单
     */
    public void clearItems() {
        // Each image was made with createImage in showMenu, so this class owns it; it is disposed
        // together with its item so its OS resources are released.
        for (MenuItem menuItem : menuItems) {
            Image image = menuItem.getImage();
            menuItem.dispose();
            image.dispose();
        }
        menuItems = new MenuItem[0];
    }

    /**
     * 显示菜单
     */
    public void showMenu() {
        clearItems();
        // When locked, the old items are already cleared and no new ones are added or shown, so
        // the tray offers neither restore nor exit while locked.
        if (Global.getInstance().isLocked()) {
            return;
        }
        MenuItem openItem = new MenuItem(menu, SWT.PUSH);
        MenuItem lockItem = new MenuItem(menu, SWT.NONE);
        MenuItem closeItem = new MenuItem(menu, SWT.NONE);

        //还原
        openItem.setText("还原");
        openItem.setImage(AbstractUIPlugin.imageDescriptorFromPlugin("cftcard.prototype",
                "icons/xthy.gif").createImage());
        openItem.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent e) {
                restoreWindow();
            }
        });

        //锁定
        lockItem.setText("锁定");
        lockItem.setImage(AbstractUIPlugin.imageDescriptorFromPlugin(
                "cftcard.prototype", "icons/lock_system_16x16.png").createImage());
        lockItem.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                restoreWindow();
                // The intro is shown over the active window in full mode (standby false) before
                // the lock dialog opens on a separate shell.
                PlatformUI.getWorkbench().getIntroManager().showIntro(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow(), false);
                Shell lockShell = new Shell();
                LockDialog lockDialog=new LockDialog(lockShell); 
                lockDialog.open(); 
                // The separate shell used only as the dialog's parent is disposed once open
                // returns.
                lockShell.dispose();
            }
        });
        
        //退出
        closeItem.setText("退出");
        closeItem.setImage(AbstractUIPlugin.imageDescriptorFromPlugin("cftcard.prototype",
                "icons/close.gif").createImage());
        closeItem.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                closeApplication();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
            }
        });

        // Kept so the next showMenu can dispose these items through clearItems.
        menuItems = new MenuItem[] { openItem, lockItem, closeItem };
        menu.setVisible(true);
    }

    /**
     * 创建系统托盘
     */
    public void createSystemTray() {
        Display display = Display.getDefault();
        //System Tray, 系统托盘
        final Tray tray = display.getSystemTray();

        //tips info
        final TrayItem item = new TrayItem(tray, SWT.NONE);
        item.setText(CftConstants.APP_NAME);
        item.setToolTipText(CftConstants.APP_NAME);

        final Image image = AbstractUIPlugin.imageDescriptorFromPlugin(
                "cftcard.prototype", "icons/alt_window_16.gif").createImage();
        item.setImage(image);

        // Single selection is ignored (widgetSelected is empty), default selection restores the
        // window, and MenuDetect reaches handleEvent, which shows the menu.
        item.addSelectionListener(this);
        item.addListener(SWT.MenuDetect, this);

        // Parented to the active workbench window's shell, so a workbench window must exist when
        // the tray is created.
        menu = new Menu(PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell(), SWT.POP_UP);

    }

    @Override
    public void handleEvent(Event event) {
        showMenu();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        restoreWindow();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    }
}
