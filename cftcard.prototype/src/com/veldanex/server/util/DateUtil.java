/*
 * Formats a date with the given pattern, using a new SimpleDateFormat per call so callers share no
 * formatter state.
 */
package com.veldanex.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String getStringDateAsFormat(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
