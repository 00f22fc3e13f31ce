/*
 * String helpers: an MD5 hex digest, emptiness checks, a fallback value, and conversion between a
 * comma-separated string and a set.
 */
package unnamed;

import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

public class StringUtil {

	/**
	 * MD5, lower-case hex; null when the digest is not available.
	 */
	public static String hash(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns negative bytes positive, so byte -1 prints "ff" and
				// every byte gives two digits, 32 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, a null input included, ends here and gives null.
			return null;
		}
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/**
	 * Not empty and not only blanks.
	 */
	public static boolean isValid(String s) {
		// Unlike isNotEmpty, this treats "  " as not valid.
		return s != null && s.trim().length() > 0;
	}

	public static String orDefault(String s, String def) {
		return isEmpty(s) ? def : s;
	}

	/**
	 * "a,b" -> {a, b}; null or empty gives an empty set.
	 */
	public static HashSet<String> parseSet(String s) {
		HashSet<String> set = new HashSet<String>();
		if (!isEmpty(s)) {
			// Items are not trimmed, so " a" keeps its space; empty items such as the one in
			// "a,,b" are skipped and duplicates collapse.
			for (String item : s.split(",")) {
				if (item.length() > 0) {
					set.add(item);
				}
			}
		}
		return set;
	}

	public static String joinSet(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		// Order follows the set's iteration; an empty set gives "", which parseSet turns back into
		// an empty set.
		for (String item : set) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(item);
		}
		return sb.toString();
	}
}
