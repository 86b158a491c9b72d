/*
 * Static file helpers: a recursive directory copy that overwrites, a single-file copy with
 * optional overwrite, a UTF-8 text read, and resolving a bundle entry to a file URL.
 */
package com.veldanex.server.common;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;

public class FileUtil {

	/**
	 * 复制目录下的全部内容到目标目录，已有的文件被覆盖
	 */
	public static void copyDirectory(String srcDirPath, String destDirPath) throws IOException {
		File srcDir = new File(srcDirPath);
		File destDir = new File(destDirPath);
		// The destination is created before the source is listed, so it exists even when the
		// source is empty or missing.
		destDir.mkdirs();
		File[] files = srcDir.listFiles();
		// listFiles gives null when the source is missing or is not a directory; nothing is copied
		// then.
		if (files == null) {
			return;
		}
		for (File file : files) {
			File dest = new File(destDir, file.getName());
			if (file.isDirectory()) {
				copyDirectory(file.getPath(), dest.getPath());
			} else {
				Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * 复制文件；目标文件已存在时保留目标文件
	 */
	public static void copyFile(String srcPath, String destPath) {
		copyFile(srcPath, destPath, false);
	}

	/**
	 * 复制文件；overwrite 为 true 时覆盖已存在的目标文件
	 */
	public static void copyFile(String srcPath, String destPath, boolean overwrite) {
		File dest = new File(destPath);
		// Without overwrite, an existing destination stays as it is; otherwise the copy replaces
		// it and any IOException is rethrown unchecked.
		if (dest.exists() && !overwrite) {
			return;
		}
		try {
			Files.copy(new File(srcPath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 读取文本文件，读取失败时返回 null
	 */
	public static String readFile(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			// Callers must check for null, since read failures are printed and not thrown.
			return null;
		}
	}

	/**
	 * 插件中文件的 file URL
	 */
	public static String getFilePath(Bundle bundle, String path) throws IOException {
		// toFileURL may extract the entry into a cache when the bundle is packed, so the returned
		// URL points to a real file.
		return FileLocator.toFileURL(bundle.getEntry(path)).toString();
	}
}
