/*
 * Mutable integer holder whose public value field starts at zero.
 */
package unnamed;

public final class Counter {
    public int value = 0;
}
