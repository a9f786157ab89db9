package biz.statum.sdk.util;

/**
 * Small replacement for the string helpers of an SDK that can't be had: only the members that the web
 * client calls.
 */
public class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
	/**
	 * @return value, or fallback when value is empty.
	 */
	public static String get(String value, String fallback) {
		return isEmpty(value) ? fallback : value;
	}
}
