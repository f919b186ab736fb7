/*
 * Decides whether a string reads right-to-left or left-to-right by counting letters that a class
 * loaded by reflection reports as Arabic against all other letters, then maps that result to a
 * text alignment. The helper class is looked up once and cached in a static field.
 */
package calvito.extensions;

import java.lang.reflect.InvocationTargetException;

public class WritingMode {
	public final static String LEFT_TO_RIGHT = "lr-tb";
	public final static String RIGHT_TO_LEFT = "rl-tb";

	/**
	 * Filled lazily by getArabicText; there is no locking, so concurrent first calls may each call
	 * Class.forName.
	 */
	private static Class arabicText = null;

	public static String getWritingMode(String s)
			throws IllegalArgumentException, SecurityException,
			IllegalAccessException, InvocationTargetException,
			NoSuchMethodException, ClassNotFoundException {
		char[] c = s.toCharArray();
		int rtlCount = 0;
		int ltrCount = 0;

		// Only letters vote, so digits, spaces and punctuation change neither count; the
		// reflective method lookup runs again for each letter.
		for (int i = 0; i < c.length; i++) {
			if (Character.isLetter(c[i])) {
				boolean isArabicLetter = (Boolean) getArabicText().getMethod(
						"arabicChar", char.class, boolean.class).invoke(
						getArabicText(), c[i], true);

				if (isArabicLetter == true) {
					rtlCount++;
				} else {
					ltrCount++;
				}
			}
		}

		// Ties go to left-to-right: with 2 Arabic and 2 other letters the result is "lr-tb", and a
		// string with no letters also gives "lr-tb".
		return rtlCount > ltrCount ? RIGHT_TO_LEFT : LEFT_TO_RIGHT;
	}

	public static String getTextAlign(String s) throws IllegalArgumentException,
			SecurityException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException,
			ClassNotFoundException {
		// The == works because getWritingMode returns the RIGHT_TO_LEFT constant itself, not an
		// equal copy.
		return getWritingMode(s) == RIGHT_TO_LEFT ? "right" : "left";
	}

	private static Class getArabicText() throws ClassNotFoundException {
		if (arabicText == null)
			arabicText = Class.forName("intl.ArabicText");
		return arabicText;
	}
}
