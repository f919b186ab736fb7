/*
 * Stand-in for intl.ArabicText, which can't be had here: tells letters of Unicode's Arabic
 * blocks.
 */
package intl;

public class ArabicText {
	public static boolean arabicChar(char c, boolean lettersOnly) {
		if (lettersOnly && !Character.isLetter(c)) {
			return false;
		}
		Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
		return b == Character.UnicodeBlock.ARABIC || b == Character.UnicodeBlock.ARABIC_SUPPLEMENT
				|| b == Character.UnicodeBlock.ARABIC_EXTENDED_A
				|| b == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A
				|| b == Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B;
	}
}
