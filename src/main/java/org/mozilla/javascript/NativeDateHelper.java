package org.mozilla.javascript;

/**
 * Lives in Rhino's package to reach the package-private NativeDate: its class, for instance
 * checks, and its time value.
 */
public final class NativeDateHelper {

	public static final Class<?> NATIVE_DATE_CLASS = NativeDate.class;

	/**
	 * Milliseconds since 1970-01-01 UTC held by a JS Date; an invalid date (NaN) gives 0.
	 */
	public static long toUnixTime(ScriptableObject date) {
		// Java's double-to-long cast turns NaN into 0, which is where the 0 for an invalid date
		// comes from.
		return (long) ((NativeDate) date).getJSTimeValue();
	}

	private NativeDateHelper() {
	}
}
