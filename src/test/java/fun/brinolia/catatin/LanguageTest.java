/*
 * Drives a signed-in app through the language switch to English and back, checking that menus,
 * dashboard, category form and assistant texts follow the chosen catalog. Each step waits for a
 * visible text before clicking, so the order of calls must follow the screens the app actually
 * shows.
 */
package fun.brinolia.catatin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    /** J19: Profil → Bahasa → English shows the English catalog; switching back restores Indonesian. */
    @Test
    public void englishAndBack() throws Exception {
        // The nanoTime suffix gives each run a new email, so the Store holds a fresh user with no
        // language already saved.
        AppDriver app = AppDriver.signIn("j19-" + System.nanoTime() + "@test");
        app.menu("Profil");
        app.click("Bahasa");
        app.fill("Bahasa", "English").submit();
        app.waitFor("Profile");
        app.click("Menu");
        for (String item : new String[] {"Dashboard", "Activity", "Assistant", "Reports", "Subscription"}) app.waitFor(item);
        assertFalse(app.shows("Dasbor"));
        app.click("Dashboard");
        app.waitFor("Your finances at a glance");
        // The days count varies with the trial, so the test matches a pattern; the screen list is
        // the failure message to show what was there.
        assertTrue(app.screen().toString(), app.screen().stream().anyMatch(text -> text.matches("Trial: \\d+ days left")));
        app.menu("Profile");
        app.click("Categories");
        // Category names are user data, not catalog strings, so the existing label stays in
        // Indonesian under English and no half-translated form may appear.
        app.waitFor("Pemasukan lain");
        assertFalse(app.shows("Income lain"));
        app.click("Add category");
        app.waitFor("Category name");
        app.submit();
        app.waitFor("Category name is required.");
        app.click("Close");
        app.click("Cancel");
        app.menu("Assistant");
        app.waitFor("Anything you want to record?");
        app.waitFor("Write as if telling a story. Catat.in helps tidy it up.");
        app.menu("Profile");
        app.click("Language");
        app.waitFor("Choose language");
        app.fill("Language", "Bahasa Indonesia").submit();
        app.waitFor("Profil");
        app.menu("Dasbor");
        app.waitFor("Keuanganmu dalam sekilas");
        assertTrue(app.screen().stream().anyMatch(text -> text.matches("Uji coba: sisa \\d+ hari")));
        app.menu("Asisten");
        app.waitFor("Ada yang ingin kamu catat?");
    }
}
