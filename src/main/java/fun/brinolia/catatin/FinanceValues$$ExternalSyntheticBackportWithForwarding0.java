/*
 * Declares an empty public final class with no members.
 */
package fun.brinolia.catatin;

public final class FinanceValues$$ExternalSyntheticBackportWithForwarding0 {}
