/*
 * Parses the text as decimal, or as hexadecimal after the first 'x' when that 'x' is not the first
 * character; any failure returns defaultValue.
 */
package unnamed;

public final class HexIntParser {
	public static int parseInt(String input, int defaultValue) {
		int result;

		try {
			int prefixIdx = input.toLowerCase().indexOf('x');

			if (prefixIdx > 0) {
				String hexStr = input.substring(prefixIdx + 1);
				result = Integer.parseInt(hexStr, 16);
			} else {
				result = Integer.parseInt(input);
			}
		} catch (Exception ex) {
			result = defaultValue;
		}

		return result;
	}
}
