package com.lanvero.ereader.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The current time as fixed-width text (yyyyMMddHHmmss), so text order is time order.
 */
public class TimeHelper {

	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
