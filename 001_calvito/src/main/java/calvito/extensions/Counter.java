package calvito.extensions;

/**
 * Simple counter class
 * 
 */
public class Counter {
	/**
	 * Kept as a double so fractional inputs add up exactly. Every long result truncates toward
	 * zero, e.g. 2.7 gives 2 and -2.7 gives -2.
	 */
	double d = 0.0D;

	/**
	 * constructor
	 */
	public Counter() {
	}

	/**
	 * constructor
	 * @param v value
	 */
	public Counter(String v) {
		// An unparsable start value is dropped and the counter starts at 0.
		try {
			add(v);
		} catch (Exception e) {
		}
	}

	/**
	 * 
	 * @param s value
	 * @return the new value
	 */
	public long add(String s) {
		// Null or "" leaves the value unchanged. Other text must parse as a double, or
		// NumberFormatException is thrown.
		if (s == null || s.equals("")) {
			return new Double(d).longValue();
		} else {
			d += Double.parseDouble(s);
			return new Double(d).longValue();
		}

	}

	/**
	 * 
	 * @param s value
	 * @return the new value
	 */
	public long sub(String s) {
		if (s == null || s.equals("")) {
			return new Double(d).longValue();
		} else {
			d -= Double.parseDouble(s);
			return new Double(d).longValue();
		}

	}

	/**
	 * 
	 * @param s value
	 * @return the new value
	 */
	public long set(String s) {
		if (s == null || s.equals("")) {
			return new Double(d).longValue();
		} else {
			d = Double.parseDouble(s);
			return new Double(d).longValue();
		}
	}

	/**
	 * 
	 * @return current value as long value
	 */
	public long getValue() {
		return new Double(d).longValue();
	}

	/**
	 * 
	 * @return current value as double value
	 */
	public double getDoubleValue() {
		return d;
	}
}
