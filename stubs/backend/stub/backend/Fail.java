/*
 * Part of the backend stand-in (see StubServer): a refusal with its HTTP status and readable text.
 */
package stub.backend;

public final class Fail extends Exception {
    public final int status;

    public Fail(int status, String message) {
        super(message);
        this.status = status;
    }
}
