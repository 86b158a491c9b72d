/*
 * Every method does nothing or returns a neutral value: menu order 0, no restart needed, and no
 * help nodes.
 */
package com.veldanex.server.service;

import com.veldanex.server.po.HelpFileNode;

import java.util.List;

/**
 * IBundleInfoService 的默认实现，插件只覆盖需要的方法
 */
public class BundleInfoAdapter implements IBundleInfoService {

	public int getMenuOrder() {
		return 0;
	}

	public void doDBUpdate() {
	}

	public void enabledFunction() {
	}

	public void buildSuperAdminRoleHaveAuth() {
	}

	public List<HelpFileNode> getHelpFileNodes() {
		// Null rather than an empty list, so callers must check before iterating.
		return null;
	}

	public void doBusinessWhetherInstall() {
	}

	public boolean needRestart() {
		return false;
	}
}
