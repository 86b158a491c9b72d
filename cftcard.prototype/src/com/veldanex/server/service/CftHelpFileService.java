/*
 * Stores a plugin's help tree as rows of CFT_HELP_FILE, linking each row to its parent through
 * PARENT_ID.
 */
package com.veldanex.server.service;

import com.veldanex.server.po.HelpFileNode;
import com.veldanex.server.util.JDBCUtil;

import java.util.List;

/**
 * 帮助文档目录服务
 */
public class CftHelpFileService {

	/**
	 * 保存插件的帮助文档节点；从根(parentId 为 0)保存时先删除该插件原有的节点
	 */
	public void saveByPlugin(List<HelpFileNode> nodes, int parentId, String pluginName) {
		// Only the top-level call deletes, so the recursive calls for children do not remove rows
		// just inserted.
		if (parentId == 0) {
			JDBCUtil.update("DELETE FROM CFT_HELP_FILE WHERE PLUGIN_NAME = ?", pluginName);
		}
		for (HelpFileNode node : nodes) {
			Integer id = JDBCUtil.insert("INSERT INTO CFT_HELP_FILE (PARENT_ID, PLUGIN_NAME, NAME, PATH) VALUES (?, ?, ?, ?)",
					parentId, pluginName, node.getName(), node.getPath());
			// Depth-first: the generated id of each row becomes the parentId of its children. For
			// example, a root stored as id 7 gives each of its children PARENT_ID 7.
			saveByPlugin(node.getChildren(), id, pluginName);
		}
	}
}
