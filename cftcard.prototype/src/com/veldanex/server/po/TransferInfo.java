/*
 * Data object for a shift handover record. After login, CustomSplashHandler sets inOperator and
 * transferTime on the record returned by getNoInOperatorInfo.
 */
package com.veldanex.server.po;

import java.util.Date;

/**
 * 交接班信息：交班操作员交出，接班操作员接收
 */
public class TransferInfo {
	private Integer id;
	private Operator inOperator;
	private Date transferTime;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Operator getInOperator() {
		return inOperator;
	}

	public void setInOperator(Operator inOperator) {
		this.inOperator = inOperator;
	}

	public Date getTransferTime() {
		return transferTime;
	}

	public void setTransferTime(Date transferTime) {
		this.transferTime = transferTime;
	}
}
