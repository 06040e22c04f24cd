/*
 * Declares no members, and being abstract it has no direct instances.
 */
package app.history;

public abstract class Reserved {
}
