/*
 * Part of the backend stand-in (see StubServer): credit cards, their bills, payments and adjustments (issue 5).
 */
package stub.backend;

public final class CardRoutes {
    private CardRoutes() {}

    static void register() {
    }
}
