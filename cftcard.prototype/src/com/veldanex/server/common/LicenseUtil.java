/*
 * Parses license text in properties format into a CftLicense and checks each license code. The
 * checks run in a fixed order: format, machine id, signature, then expiry. The first one that
 * fails decides the returned code.
 */
package com.veldanex.server.common;

import com.o2o.messagevo.CftLicense;
import com.veldanex.server.util.DateUtil;
import com.veldanex.server.util.MD5Util;
import com.veldanex.server.util.SystemSerialNumber;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

/**
 * license 文件的读取与校验。
 * 文件内容为 "base=许可码" 与每个扩展插件一行 "plugin.插件名=许可码"；
 * 许可码为 "硬件标识|到期日(yyyyMMdd)|签名"，签名是前两段(以 | 连接)的 MD5。
 */
public class LicenseUtil {
	/**
	 * Result codes of validatePluginLicense; only VALID means the code may be used.
	 */
	public static final int VALID = 0;
	public static final int MALFORMED = 1;
	public static final int OTHER_MACHINE = 2;
	public static final int BAD_SIGN = 3;
	public static final int EXPIRED = 4;

	private static final String PLUGIN_PREFIX = "plugin.";

	/**
	 * 读取 license 文件内容，不是 license 时抛出异常
	 */
	public static CftLicense deserializationLicenseObj(String licenseInfo) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(licenseInfo));
		String base = properties.getProperty("base");
		if (base == null || base.trim().length() == 0) {
			throw new IOException("不是有效的license文件");
		}
		CftLicense license = new CftLicense();
		license.setBaseLicense(base.trim());
		for (String key : properties.stringPropertyNames()) {
			if (key.startsWith(PLUGIN_PREFIX)) {
				// The prefix is stripped, so a line "plugin.report=code" is stored under the key
				// "report".
				license.getPluginsLicense().put(key.substring(PLUGIN_PREFIX.length()), properties.getProperty(key).trim());
			}
		}
		return license;
	}

	public static int validateBaseLicense(CftLicense license) {
		return validatePluginLicense(license.getBaseLicense());
	}

	/**
	 * 许可码为本机签发且未过期时返回 0，否则返回其它值
	 */
	public static int validatePluginLicense(String code) {
		// A null code becomes an empty array and so is MALFORMED, as is any code whose second part
		// is not exactly eight digits.
		String[] parts = code == null ? new String[0] : code.split("\\|");
		if (parts.length != 3 || !parts[1].matches("\\d{8}")) {
			return MALFORMED;
		}
		String hardId;
		try {
			hardId = SystemSerialNumber.getHardId();
		} catch (IOException e) {
			// Failing to read the hardware id is reported like a licence for another machine.
			return OTHER_MACHINE;
		}
		if (!hardId.equals(parts[0])) {
			return OTHER_MACHINE;
		}
		if (!MD5Util.sign(parts[0] + "|" + parts[1]).equals(parts[2])) {
			return BAD_SIGN;
		}
		// Eight-digit yyyyMMdd strings sort the same way as the dates. Today equal to the expiry
		// compares as 0, so a code stays valid through its last day.
		if (DateUtil.getStringDateAsFormat(new Date(), "yyyyMMdd").compareTo(parts[1]) > 0) {
			return EXPIRED;
		}
		return VALID;
	}
}
