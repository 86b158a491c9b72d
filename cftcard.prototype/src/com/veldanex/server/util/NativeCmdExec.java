/*
 * Copies a file by running the platform's copy command, through cmd on Windows and through sh
 * elsewhere, and blocks until the command ends.
 */
package com.veldanex.server.util;

import java.io.IOException;

/**
 * 调用操作系统命令
 */
public class NativeCmdExec {

	/**
	 * 用系统的复制命令复制文件(参数可带引号)，返回命令的退出码
	 */
	public static int executeCopy(String src, String dest) throws IOException, InterruptedException {
		ProcessBuilder pb;
		if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
			// src and dest are placed into the command line exactly as given, so paths containing
			// spaces need quotes supplied by the caller.
			pb = new ProcessBuilder("cmd", "/c", "copy /y " + src + " " + dest);
		} else {
			pb = new ProcessBuilder("sh", "-c", "cp -f " + src + " " + dest);
		}
		// inheritIO sends the command's output to this process's console. The returned exit code
		// is 0 when the copy command reports success.
		return pb.inheritIO().start().waitFor();
	}
}
