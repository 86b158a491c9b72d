package com.veldanex.server.service;

import com.veldanex.server.po.HelpFileNode;

import java.util.List;

/**
 * 每个 cftcard 插件以 OSGi 服务(属性 name 为插件名)提供的安装信息与回调
 */
public interface IBundleInfoService {

	/** 插件菜单在管理界面的顺序 */
	int getMenuOrder();

	/** 首次安装或升级时执行插件的数据库更新 */
	void doDBUpdate();

	/** 首次安装或升级时启用插件功能 */
	void enabledFunction();

	/** 首次安装或升级时将插件权限赋予超级管理员 */
	void buildSuperAdminRoleHaveAuth();

	/** 插件的帮助文档节点，没有时为 null */
	List<HelpFileNode> getHelpFileNodes();

	/** 每次启动都执行 */
	void doBusinessWhetherInstall();

	/** 是否需要重启系统 */
	boolean needRestart();
}
