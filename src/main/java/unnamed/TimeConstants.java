/*
 * Exposes a shared array of long threshold values as an interface constant.
 */
package unnamed;

public interface TimeConstants
{
	public static final long[] thresholds = {
		0, 0, 0, 0, 0, 0, 314572
	};
}
