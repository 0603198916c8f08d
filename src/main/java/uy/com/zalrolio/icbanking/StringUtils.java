/*
 * Null-tolerant, case-insensitive prefix and suffix tests, plus a helper that repeats a string.
 */
package uy.com.zalrolio.icbanking;

class StringUtils {
	private StringUtils() {
		
	}

	private static boolean startsWith(String str, String prefix, boolean ignoreCase) {
		if (str == null || prefix == null) {
			// Two nulls match, but exactly one null does not.
			return str == null && prefix == null;
		}

		if (prefix.length() > str.length()) {
			return false;
		}

		return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	public static boolean startsWithIgnoreCase(String str, String prefix) {
		return startsWith(str, prefix, true);
	}

	private static boolean endsWith(String str, String suffix, boolean ignoreCase) {
		if (str == null || suffix == null) {
			return str == null && suffix == null;
		}

		if (suffix.length() > str.length()) {
			return false;
		}

		// Example: for "photo.JPG" and ".jpg", the offset is 9 - 4 = 5.
		int strOffset = str.length() - suffix.length();

		return str.regionMatches(ignoreCase, strOffset, suffix, 0, suffix.length());
	}

	public static boolean endsWithIgnoreCase(String str, String suffix) {
		return endsWith(str, suffix, true);
	}
	
	public static String repeat(String str, int times) {
		// Builds a string of `times` NUL chars and replaces each with str, so repeat("ab", 3)
		// gives "ababab" and 0 gives "". A negative count throws NegativeArraySizeException.
		return new String(new char[times]).replace("\0", str);
	}
}
