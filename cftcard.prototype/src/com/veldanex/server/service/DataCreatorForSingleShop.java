/*
 * Creates the first-run operator, user id admin, through the operator service that ServiceFactory
 * passes in.
 */
package com.veldanex.server.service;

import com.veldanex.server.po.Operator;
import com.veldanex.server.util.MD5Util;

/**
 * 单店首次运行时创建初始数据：默认操作员 admin/admin
 */
public class DataCreatorForSingleShop {
	private CftOperatorService operatorService;

	DataCreatorForSingleShop(CftOperatorService operatorService) {
		this.operatorService = operatorService;
	}

	public void fillData() {
		Operator admin = new Operator();
		admin.setUserId("admin");
		// The password is stored as MD5Util's hex digest, not as the plain word.
		admin.setPassword(MD5Util.sign("admin"));
		operatorService.saveOperator(admin);
	}
}
