/*
 * Formats byte counts as localized strings using decimal units of 1000.
 */
package com.belrebex.framework;

import java.util.Locale;
import java.util.regex.Pattern;

public abstract class FormatUtils {
	public static int sequence;
	public static final Pattern NUMERIC_PATTERN = Pattern.compile("^-?[0-9]+$");

	public static String formatByteSize(GameActivityBase activity, Long bytes) {

		int[] res = new int[]{2131691412, 2131691555, 2131691607, 2131691533};
		String[] patterns = new String[]{"#{bytes}", "#{kilobytes}", "#{megabytes}", "#{gigabytes}"};

		double value = bytes.longValue();
		int counter = 0;

		// Divides by 1000 until the next step would drop below 1 or gigabytes are reached. For
		// example, 1,500,000 bytes stops at 1.5 with counter 2, giving the megabyte string with
		// 1.500, while 999 stays at counter 0 as 999.000 bytes.
		while (counter < 3) {
			double scaled = value / 1000.0D;
			if (scaled < 1.0D)
				break;
			counter++;
			value = scaled;
		}

		Locale locale = activity.getResources().getConfiguration().getLocales().get(0);
		String formatted = String.format(locale, "%.3f", value);

		String message = activity.getResources().getString(res[counter]);
		message = message.replace(patterns[counter], formatted);
		return message;
	}
}
