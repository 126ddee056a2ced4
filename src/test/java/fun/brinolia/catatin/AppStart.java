/*
 * Launches MainActivity through AppDriver, waits for the first screen's welcome text, and prints
 * each visible text in screen order to standard output.
 */
package fun.brinolia.catatin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under its host: starts the backend stand-in, launches MainActivity, lets the
 * looper run until the first screen settles, and prints that screen's text. Not a test; run it
 * with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver app = AppDriver.launch();
        app.waitFor("Selamat datang kembali");
        for (String text : app.screen()) System.out.println(text);
    }
}
