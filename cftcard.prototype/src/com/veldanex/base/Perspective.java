package com.veldanex.base;

import com.veldanex.server.util.CftBundleUtil;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

/**
 * 
 * 初始化透视图
 * 
 */
public class Perspective implements IPerspectiveFactory {

	// 初始打开的视图控件
	private static String INIT_VIEW_ID = "com.veldanex.transaction.view.SaleView";

	// 配置美食版初始打开页面为美食页面
	private static String DINING_VERSION_VIEW_ID = "com.veldanex.dining.view.DiningView";
	
	private static String BOOKING_VERSION_VIEW_ID = "com.veldanex.booking.view.BookingDetailView";
	
	//物业版(快来版)，停车管理界面)
	private static String ABB_VERSION_VIEW_ID = "com.veldanex.user.view.ParkingView";

	private static final String INTRO_VIEW_ID = "org.eclipse.ui.internal.introview";


	@Override
	public void createInitialLayout(IPageLayout layout) {
		// These checks run in order (dining, booking, then userABB), so when several plugins are
		// installed the last match picks the start view.
		boolean haveDiningPlugin = Platform.getBundle("cftcard.dining") != null;
		if (haveDiningPlugin) {
			// 配置美食版打开页面
			INIT_VIEW_ID = DINING_VERSION_VIEW_ID;
		}
		
		//是否订台版本
		boolean haveBookingPlugin = Platform.getBundle("cftcard.booking") != null;
		if (haveBookingPlugin) {
			// 配置订台版打开页面
			INIT_VIEW_ID = BOOKING_VERSION_VIEW_ID;
		}
		
		if(CftBundleUtil.havePluginByName("cftcard.userABB")){
			INIT_VIEW_ID = ABB_VERSION_VIEW_ID;
		}

		// 隐藏组件编辑器
		layout.setEditorAreaVisible(false);
		// 布局不固定，可被调整
		layout.setFixed(false);
		// 设置根容器
		IFolderLayout folder = layout.createFolder("cftView", IPageLayout.LEFT, 1.0f, layout.getEditorArea());
		// INIT_VIEW_ID is static and only ever overwritten here, so a view chosen once stays the
		// default for later layouts in the same run.
		folder.addView(INIT_VIEW_ID);

		IViewDescriptor[] views = PlatformUI.getWorkbench().getViewRegistry().getViews();
		for (IViewDescriptor view : views) {
			// The workbench shows the intro in its own area; as the folder's only placeholder it
			// would leave the perspective with nothing to show.
			if (view.getId().equals(INTRO_VIEW_ID)) {
				continue;
			}
			// Every registered view gets a placeholder, so views opened later dock in this same
			// folder. The placeholder comes first, because only a view in the layout has a view layout.
			folder.addPlaceholder(view.getId());
			layout.getViewLayout(view.getId()).setMoveable(false);
			//初始视图不可关闭，其余视图可关闭
			boolean closeable = true;
			// This compares against the start view chosen above, so only that view cannot be
			// closed.
			if (view.getId().equals(INIT_VIEW_ID)) {
				closeable = false;
			}
			layout.getViewLayout(view.getId()).setCloseable(closeable);

		}

	}

}
