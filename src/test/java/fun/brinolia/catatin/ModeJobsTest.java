package fun.brinolia.catatin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModeJobsTest {
    /** J19: the form shows the applied setting; Terang, then Gelap, each shown after the recreate. */
    @Test
    public void themeChangesPaletteAfterRecreate() throws Exception {
        AppDriver app = AppDriver.signIn("theme@test");
        app.click("Menu");
        app.click("Profil");
        app.click("Tema");
        assertTrue(app.shows("Ikuti perangkat"));
        app.fill("Tema", "Terang").submit();
        app.activity = app.controller.get();
        app.waitFor("Tampilan");
        assertEquals(0xfffcfbf9, background(app));
        app.click("Tema");
        app.fill("Tema", "Gelap").submit();
        app.activity = app.controller.get();
        app.waitFor("Tampilan");
        assertEquals(0xff111413, background(app));
    }

    /** J20: privacy and terms open https browser intents. */
    @Test
    public void linksOpenBrowser() throws Exception {
        AppDriver app = AppDriver.signIn("links@test");
        app.click("Menu");
        app.click("Profil");
        app.click("Kebijakan privasi");
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.example/privacy", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        app.click("Ketentuan layanan");
        assertEquals("https://app.example/terms", shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    private static int background(AppDriver app) {
        return ((ColorDrawable) ((ViewGroup) app.activity.findViewById(android.R.id.content)).getChildAt(0)
                .getBackground()).getColor();
    }
}
