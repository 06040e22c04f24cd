/*
 * Offers one static method whose body is empty, so calling it does nothing.
 */
package app.history;

public abstract class EmptyActions {
    public static void noOp() {
    }
}
