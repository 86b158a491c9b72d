/*
 * Process-wide singleton that holds the logged-in operator, the system parameters and a lock flag.
 * CustomSplashHandler fills the first two after a successful login, and CftLoginService reads the
 * operator.
 */
package com.veldanex.server.common;

import com.veldanex.server.po.Operator;

/**
 * 全局状态：当前操作员、系统参数、锁定状态
 */
public class Global {
	private static final Global instance = new Global();

	private Operator currentOperator;
	private SystemParam systemParam;
	/**
	 * volatile so a change made on one thread is seen by others; the other two fields have no such
	 * guarantee.
	 */
	private volatile boolean locked;

	private Global() {
	}

	public static Global getInstance() {
		return instance;
	}

	public Operator getCurrentOperator() {
		return currentOperator;
	}

	public void setCurrentOperator(Operator currentOperator) {
		this.currentOperator = currentOperator;
	}

	public SystemParam getSystemParam() {
		return systemParam;
	}

	public void setSystemParam(SystemParam systemParam) {
		this.systemParam = systemParam;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
