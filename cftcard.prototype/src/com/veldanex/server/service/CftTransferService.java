/*
 * Reads and writes shift-handover rows in CFT_TRANSFER_INFO. A handover counts as pending while
 * its incoming operator is null, and saveOrUpdate writes a TransferInfo back, inserting it when it
 * has no id and updating by id otherwise.
 */
package com.veldanex.server.service;

import com.veldanex.server.po.TransferInfo;
import com.veldanex.server.util.JDBCUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 交接班服务
 */
public class CftTransferService {

	/**
	 * 尚未接班的交接班信息，没有时返回 null
	 */
	public TransferInfo getNoInOperatorInfo() {
		List<Map<String, Object>> rows = JDBCUtil
				.query("SELECT * FROM CFT_TRANSFER_INFO WHERE IN_OPERATOR_ID IS NULL ORDER BY ID");
		// An empty result means no handover is waiting for an incoming operator.
		if (rows.isEmpty()) {
			return null;
		}
		// ORDER BY ID makes this the oldest pending row. Only its id and time are copied, so the
		// returned object has no incoming operator.
		Map<String, Object> row = rows.get(0);
		TransferInfo info = new TransferInfo();
		info.setId(((Number) row.get("ID")).intValue());
		info.setTransferTime((Date) row.get("TRANSFER_TIME"));
		return info;
	}

	public void saveOrUpdate(TransferInfo info) {
		Integer inOperatorId = info.getInOperator() == null ? null : info.getInOperator().getId();
		// Converted to Timestamp for JDBC binding, and a null time is kept null.
		Timestamp transferTime = info.getTransferTime() == null ? null : new Timestamp(info.getTransferTime().getTime());
		// The generated key is stored on the object, so saving the same object again updates that
		// row instead of inserting a second one.
		if (info.getId() == null) {
			info.setId(JDBCUtil.insert(
					"INSERT INTO CFT_TRANSFER_INFO (IN_OPERATOR_ID, TRANSFER_TIME) VALUES (?, ?)",
					inOperatorId, transferTime));
		} else {
			JDBCUtil.update("UPDATE CFT_TRANSFER_INFO SET IN_OPERATOR_ID = ?, TRANSFER_TIME = ? WHERE ID = ?",
					inOperatorId, transferTime, info.getId());
		}
	}
}
