/*
 * Checks that a launch with no saved session lands on the login page with its sign-in button.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** J1: a signed-out start lands on the login page. */
    @Test
    public void signedOutStartShowsLoginPage() throws Exception {
        AppDriver app = AppDriver.launch();
        app.waitFor("Selamat datang kembali");
        assertTrue(app.screen().contains("Lanjutkan dengan Google"));
    }
}
