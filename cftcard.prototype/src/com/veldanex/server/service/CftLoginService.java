/*
 * Writes the current operator's last login time both to CFT_OPERATOR and to the in-memory
 * Operator. Global's current operator must already be set; otherwise getUserId is called on null.
 */
package com.veldanex.server.service;

import com.veldanex.server.common.Global;
import com.veldanex.server.po.Operator;
import com.veldanex.server.util.DateUtil;
import com.veldanex.server.util.JDBCUtil;

import java.util.Date;

/**
 * 登录服务
 */
public class CftLoginService {

	/**
	 * 记录当前操作员的最后登陆时间
	 */
	public void login() {
		Operator currentOperator = Global.getInstance().getCurrentOperator();
		Date current = new Date();
		//更新用户的最后登陆时间
		String currentString = DateUtil.getStringDateAsFormat(current, "yyyy-MM-dd HH:mm:ss");
		// 转义单引号，避免用户标识破坏SQL语句
		String userId = String.valueOf(currentOperator.getUserId()).replace("'", "''");
		// Rows are matched by userid, so every row with that login name gets the new time.
		JDBCUtil.executeSql("update CFT_OPERATOR t set t.LAST_LOGIN_TIME = '" + currentString + "'"
				+ " where t.userid='" + userId +"'");
		currentOperator.setLastLoginTime(current);
	}
}
