/*
 * Part of the backend stand-in (see StubServer): Lite/Pro switch, backups and personal rules (issue 6).
 */
package stub.backend;

public final class ModeRoutes {
    private ModeRoutes() {}

    static void register() {
    }
}
