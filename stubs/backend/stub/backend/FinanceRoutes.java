/*
 * Part of the backend stand-in (see StubServer): categories, transactions, stats, accounts, investment schedules and reports (issue 4).
 */
package stub.backend;

public final class FinanceRoutes {
    private FinanceRoutes() {}

    static void register() {
    }
}
