package calvito.extensions;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class Text {
	static Pattern p = Pattern.compile("\\s+");

	/**
	 * Get the last n words from s.
	 * 
	 * @param s
	 *            the original string
	 * @param n
	 *            the number of words you want to get.
	 * @return "" or last n words
	 */
	public static String lastNWords(String s, int n) {
		return lastNWords(s, n, 0);
	}

	/**
	 * Get the last n words from s. If words were removed, htmlDotLength dots
	 * are put in front of the result.
	 * 
	 * @param s
	 *            the original string
	 * @param n
	 *            the number of words you want to get.
	 * @param htmlDotLength
	 *            the number of dots to put in front of the result. If <=0 no
	 *            dots are added
	 * @return "" or last n words
	 */
	public static String lastNWords(String s, int n, int htmlDotLength) {
		// A null s throws from StringTokenizer once n is not 0.
		if (n == 0) {
			return new String("");
		}

		// every word is followed by a separator token
		n *= 2;

		// Delimiters are returned as tokens and each space is its own token. Runs of spaces
		// therefore use up word slots.
		StringTokenizer tok = new StringTokenizer(s, " ", true);
		// For "a b c" with n = 2: 5 tokens minus 4 gives remove = 1, and the result is " b c".
		int remove = tok.countTokens() - n;

		// If nothing needs removing, s is returned unchanged and no dots are added.
		if (remove <= 0) {
			return s;
		}

		StringBuilder b = new StringBuilder();

		while (htmlDotLength > 0) {
			b.append(".");
			htmlDotLength--;
		}

		while (tok.hasMoreElements()) {
			if (remove > 0) {
				tok.nextToken();
				remove--;
			} else {
				b.append(tok.nextToken());
			}
		}
		return b.toString();
	}

	/**
	 * Get the first n words from s.
	 * 
	 * @param s
	 *            the original string
	 * @param n
	 *            the number of words you want to get.
	 * @return "" or the first n words
	 */
	public static String firstNWords(String s, int n) {
		return firstNWords(s, n, 0);
	}

	/**
	 * Get the first n words from s. If the text was cut, htmlDotLength dots
	 * are appended.
	 * 
	 * @param s
	 *            the original string
	 * @param n
	 *            the number of words you want to get.
	 * @param htmlDotLength
	 *            the number of dots to append. If <=0 no dots are added
	 * @return "" or the first n words
	 */
	public static String firstNWords(String s, int n, int htmlDotLength) {
		if (n == 0) {
			return new String("");
		}

		// every word is followed by a separator token
		n *= 2;

		StringBuilder b = new StringBuilder();
		StringTokenizer tok = new StringTokenizer(s, " ", true);
		int i = 0;

		// i counts taken tokens. For "a b c" with n = 2, it takes "a", " ", "b", " " and returns
		// "a b " plus any dots.
		while (tok.hasMoreElements() && i++ < n) {
			b.append(tok.nextElement());
		}

		if (htmlDotLength > 0 && i >= n) {
			while (htmlDotLength > 0) {
				b.append(".");
				htmlDotLength--;
			}
		}
		return b.toString();
	}

	/**
	 * Splits on whitespace runs. A leading blank yields an empty first part, so "  a b" counts 3.
	 */
	public static int wordCount(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}

		return p.split(s.subSequence(0, s.length())).length;
	}
}
