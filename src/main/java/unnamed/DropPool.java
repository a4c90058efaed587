/*
 * Package-wide static storage for an array of Drop objects and a count.
 */
package unnamed;

public final class DropPool {
    static Drop[] drops;
    static int dropCount;
}
