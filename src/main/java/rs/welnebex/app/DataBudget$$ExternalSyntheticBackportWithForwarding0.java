/*
 * Declares an empty final class with no fields or methods.
 */
package rs.welnebex.app;

public final class DataBudget$$ExternalSyntheticBackportWithForwarding0 {}
