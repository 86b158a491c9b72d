/*
 * Plain data object for an operator row: id, login name, signed password and last login time,
 * mapped by CftOperatorService.
 */
package com.veldanex.server.po;

import java.util.Date;

/**
 * 操作员
 */
public class Operator {
	/**
	 * A null id means the operator is not stored yet, and saveOperator inserts it and assigns the
	 * generated id.
	 */
	private Integer id;
	private String userId;
	/** MD5Util.sign 后的密码 */
	private String password;
	private Date lastLoginTime;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Date lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
}
