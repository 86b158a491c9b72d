/*
 * Treats the shop as registered once findAllOperators, called with null, returns at least one
 * operator.
 */
package com.veldanex.server.util;

import com.veldanex.server.service.ServiceFactory;

public class CommonCheck {

	/**
	 * 单店数据(初始操作员)已创建时为 true
	 */
	public static boolean merchantRegistered() {
		return !ServiceFactory.getInstance().getCftOperatorService().findAllOperators(null).isEmpty();
	}
}
