/*
 * Part of the backend stand-in (see StubServer): admin settings, users, payment reviews and audit (issue 11).
 */
package stub.backend;

public final class AdminRoutes {
    private AdminRoutes() {}

    static void register() {
    }
}
