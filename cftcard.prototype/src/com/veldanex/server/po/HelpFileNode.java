/*
 * Tree node for a plugin's help table of contents; CftHelpFileService walks children recursively
 * to store it.
 */
package com.veldanex.server.po;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件帮助文档目录节点
 */
public class HelpFileNode {
	private String name;
	/** 相对安装目录 help 的文件路径 */
	private String path;
	/**
	 * Starts empty and is returned live, so a tree is built by adding to getChildren().
	 */
	private List<HelpFileNode> children = new ArrayList<HelpFileNode>();

	public HelpFileNode(String name, String path) {
		this.name = name;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public List<HelpFileNode> getChildren() {
		return children;
	}
}
