/*
 * Checks that start loads the portal from the app's own origin and serves bundled files through
 * shouldInterceptRequest. Any unknown route falls back to index.html for the single-page app.
 * Paths that climb out of the asset root, and other domains, get null. Rotation restores the
 * WebView's saved history instead of loading the start page again.
 */
package ke.co.simbicom.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {
    @Test public void startsAndServesTheBundledPortal() throws Exception {
        MainActivity a = start();
        assertEquals("https://appassets.androidplatform.net/", shadowOf(a.web).getLastLoadedUrl());
        assertNotNull(bridge(a));
        String index = serve(a, "/");
        assertTrue(index, index.startsWith("text/html\n<!doctype html>"));
        // A path with no file behind it returns the same index page so client-side routing can
        // handle it.
        assertEquals(index, serve(a, "/marks/term1"));   // unknown route: the single-page app
        // A path that climbs out of the served root gets no response at all.
        assertNull(serve(a, "/../shared_prefs/simbicom.xml"));
        assertNull(shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, req("https://example.com/")));
    }

    @Test public void keepsThePageAcrossRotation() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(c.get().web).pushEntryToHistory(MainActivity.ORIGIN + "/marks");
        c.recreate();
        // After recreate the WebView is restored from saved state, so the last URL is the history
        // entry, not the start page.
        assertEquals(MainActivity.ORIGIN + "/marks", shadowOf(c.get().web).getLastLoadedUrl()); // restored, not reloaded
    }
}
