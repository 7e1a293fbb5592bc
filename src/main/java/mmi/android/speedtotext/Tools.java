package mmi.android.speedtotext;

/**
 * This class contains some convenience methods to format Integers (<code>Speaks out like 5</code>) or Decimals
 * (<code>Speaks out like 5.3</code>)
 * 
 */
public abstract class Tools {
	/**
	 * 
	 * @param number
	 *            An integer, which will be transformed into a String
	 * @return The String of an Integer
	 */
	public static String formatInteger(int number) {
		// The output follows the default locale, so the digits are written the way the speech
		// engine expects.
		return String.format("%d", number);
	}

	/**
	 * 
	 * @param number
	 *            The number, which will be transformed into a String
	 * @return The String of the Decimal
	 */
	public static String formatDecimal(double number) {
		return formatDecimal(number, 1);
	}

	/**
	 * 
	 * @param number
	 *            The number, which will be transformed into a String
	 * @param decimals
	 *            The after-comma-places of the Decimal
	 * @return The String of the Decimal with those decimals
	 */
	public static String formatDecimal(double number, int decimals) {
		// Builds a pattern such as "%.2f". It uses the default locale, so the decimal separator
		// can be a comma.
		return String.format("%." + decimals + "f", number);
	}
}
