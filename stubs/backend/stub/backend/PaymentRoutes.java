/*
 * Part of the backend stand-in (see StubServer): manual QRIS orders, the stand-in payment gateway and referrals (issue 10).
 */
package stub.backend;

public final class PaymentRoutes {
    private PaymentRoutes() {}

    static void register() {
    }
}
