/*
 * Part of the backend stand-in (see StubServer): assistant chat history and stream, with the stand-in model (issue 8).
 */
package stub.backend;

public final class ChatRoutes {
    private ChatRoutes() {}

    static void register() {
    }
}
