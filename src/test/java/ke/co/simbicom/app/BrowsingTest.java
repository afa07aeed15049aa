/*
 * Drives the main WebView client's navigation decisions through open() and checks where each URL
 * ends up. Own-origin pages load in place. Listed sites and Google search open in the in-app
 * browser overlay. Unlisted sites are blocked with a toast, or handed to the system when browsing
 * is unrestricted and no study lock is on. The saved policy survives a restart, because the second
 * start() reads back what the first activity stored. The last test checks the order in which back
 * unwinds the overlay, WebView history and the activity.
 */
package ke.co.simbicom.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowToast;

public class BrowsingTest extends AppTest {
    /**
     * True means the app took over the navigation and the main WebView does not load the URL
     * itself; false means it loads in place.
     */
    static boolean open(MainActivity a, String url) {
        return shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, req(url));
    }

    @Test public void keepsThePolicyAndOpensAllowedSitesInTheAppBrowser() {
        bridge(start()).setBrowsing("{\"restrict\":true,\"sites\":[\"www.Khanacademy.org\"]}");
        MainActivity a = start();                                  // the policy is read back at start
        assertFalse(open(a, MainActivity.ORIGIN + "/marks"));
        assertNull(a.browserBox);

        // An allowed site opens in a separate WebView inside browserBox rather than replacing the
        // portal.
        assertTrue(open(a, "https://es.khanacademy.org/math"));
        assertEquals("https://es.khanacademy.org/math", shadowOf(a.browser).getLastLoadedUrl());
        ((ViewGroup) a.browserBox.getChildAt(0)).getChildAt(1).performClick();   // Close
        assertNull(a.browserBox);

        // Google search is not in the list but still opens in the app browser.
        assertTrue(open(a, "https://www.google.com/search?q=photosynthesis"));
        WebViewClient inApp = shadowOf(a.browser).getWebViewClient();
        // The in-app browser's own client decides links followed inside it: approved pages load in
        // place (false), others are stopped (true) with a toast naming the host.
        assertFalse(inApp.shouldOverrideUrlLoading(a.browser, req("https://www.khanacademy.org/science")));
        assertTrue(inApp.shouldOverrideUrlLoading(a.browser, req("https://games.example.com/")));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("games.example.com is not on the approved"));
        a.closeBrowser();

        // The same host on another path is blocked: no overlay and no outside app is started.
        assertTrue(open(a, "https://www.google.com/maps"));        // google.com only for search
        assertNull(a.browserBox);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void handsOtherSitesToTheSystemWhenNotRestricted() {
        MainActivity a = start();
        bridge(a).setBrowsing("{\"restrict\":false,\"sites\":[]}");
        assertTrue(open(a, "https://example.com/news"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/news", i.getDataString());
        // After startStudyLock the restrict=false policy no longer matters, so the link is
        // swallowed without an intent.
        bridge(a).startStudyLock();                                 // a locked tablet restricts all the same
        assertTrue(open(a, "https://example.com/news"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test public void backLeavesTheBrowserThenHistoryThenTheApp() {
        MainActivity a = start();
        a.openBrowser("https://www.khanacademy.org/");
        shadowOf(a.web).setCanGoBack(true);
        // The first back closes the overlay only and must not step the portal's history.
        a.onBackPressed();
        assertNull(a.browserBox);
        assertEquals(0, shadowOf(a.web).getGoBackInvocations());
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        shadowOf(a.web).setCanGoBack(false);
        ShadowActivityManager am = shadowOf(a.getSystemService(ActivityManager.class));
        // In a pinned (screen-pinned) task, back with no history is ignored so the app cannot be
        // left.
        am.setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        a.onBackPressed();
        assertFalse(a.isFinishing());                               // pinned: the app stays
        am.setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
