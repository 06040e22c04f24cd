package app.history;

/**
 * Empty marker base class with no members.
 */
public abstract class RuleBase {}
