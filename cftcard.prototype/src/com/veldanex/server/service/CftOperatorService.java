/*
 * Data access for CFT_OPERATOR through JDBCUtil with bound parameters. Plain passwords are signed
 * with MD5Util.sign before lookup, so the PASSWORD column and remembered passwords both hold the
 * signed form. toOperator maps each row to an Operator.
 */
package com.veldanex.server.service;

import com.veldanex.server.po.Operator;
import com.veldanex.server.util.JDBCUtil;
import com.veldanex.server.util.MD5Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 操作员服务
 */
public class CftOperatorService {

	/**
	 * 用户名和密码匹配的操作员，不匹配时返回 null
	 */
	public Operator getLoginOperator(String userId, String password) {
		// Typed passwords are signed here, so a call with "p" queries for the signed form of "p".
		return getSignedLoginOperator(userId, MD5Util.sign(password));
	}

	/**
	 * 用户名和 MD5Util.sign 后的密码(记住的密码)匹配的操作员，不匹配时返回 null
	 */
	public Operator getSignedLoginOperator(String userId, String signedPassword) {
		List<Map<String, Object>> rows = JDBCUtil.query(
				"SELECT * FROM CFT_OPERATOR WHERE USERID = ? AND PASSWORD = ?", userId, signedPassword);
		// When several rows match, only the first is returned.
		return rows.isEmpty() ? null : toOperator(rows.get(0));
	}

	public void saveOperator(Operator operator) {
		// A null id means insert, and the generated key is written back to the object; otherwise
		// the row with that id is updated.
		if (operator.getId() == null) {
			operator.setId(JDBCUtil.insert(
					"INSERT INTO CFT_OPERATOR (USERID, PASSWORD, LAST_LOGIN_TIME) VALUES (?, ?, ?)",
					operator.getUserId(), operator.getPassword(), toTimestamp(operator.getLastLoginTime())));
		} else {
			JDBCUtil.update("UPDATE CFT_OPERATOR SET USERID = ?, PASSWORD = ?, LAST_LOGIN_TIME = ? WHERE ID = ?",
					operator.getUserId(), operator.getPassword(),
					toTimestamp(operator.getLastLoginTime()), operator.getId());
		}
	}

	/**
	 * 用户名为 null 时返回全部操作员
	 */
	public List<Operator> findAllOperators(String userId) {
		// Rows come ordered by ID, and the result is a new list that is empty when nothing
		// matches.
		List<Map<String, Object>> rows = userId == null ? JDBCUtil.query("SELECT * FROM CFT_OPERATOR ORDER BY ID")
				: JDBCUtil.query("SELECT * FROM CFT_OPERATOR WHERE USERID = ? ORDER BY ID", userId);
		List<Operator> operators = new ArrayList<Operator>();
		for (Map<String, Object> row : rows) {
			operators.add(toOperator(row));
		}
		return operators;
	}

	private static java.sql.Timestamp toTimestamp(Date date) {
		// A null date is stored as SQL NULL.
		return date == null ? null : new java.sql.Timestamp(date.getTime());
	}

	private Operator toOperator(Map<String, Object> row) {
		Operator operator = new Operator();
		// Casting through Number accepts any numeric column type; a null ID throws here.
		operator.setId(((Number) row.get("ID")).intValue());
		operator.setUserId((String) row.get("USERID"));
		operator.setPassword((String) row.get("PASSWORD"));
		// The cast works for java.sql.Timestamp values, since Timestamp is a subclass of Date.
		operator.setLastLoginTime((Date) row.get("LAST_LOGIN_TIME"));
		return operator;
	}
}
