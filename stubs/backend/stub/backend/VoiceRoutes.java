/*
 * Part of the backend stand-in (see StubServer): voice capabilities and transcription through pocketsphinx (issue 9).
 */
package stub.backend;

public final class VoiceRoutes {
    private VoiceRoutes() {}

    static void register() {
    }
}
