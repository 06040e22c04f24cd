/*
 * Offers one static method with an empty body; calling it has no effect.
 */
package app.history;

public abstract class NoOpHelper {
    public static void noOp() {
    }
}
