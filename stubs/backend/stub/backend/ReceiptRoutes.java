/*
 * Part of the backend stand-in (see StubServer): receipt drafts and their confirm, with the stand-in receipt reader (issue 9).
 */
package stub.backend;

public final class ReceiptRoutes {
    private ReceiptRoutes() {}

    static void register() {
    }
}
