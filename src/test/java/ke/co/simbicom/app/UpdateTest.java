/*
 * Runs the in-app web update cycle the page drives through the bridge. beginUpdate opens a staged
 * version, putFile adds base64 files by relative path, and finishUpdate checks the result. The new
 * files are served only after restart, tracked in files/web-updates/current.properties. An update
 * that is not confirmed within two startups is rolled back to the last confirmed version or the
 * bundled files, and its version is recorded as failed. Copies installed from Google Play refuse
 * self-update.
 */
package ke.co.simbicom.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends AppTest {
    /** Downloads and installs a version as the page does; "" when all went well. */
    static String install(MainActivity.Bridge b, String version) {
        // Each step returns "" on success, so the concatenation is "" only when all four
        // succeeded, and otherwise carries the error texts.
        return b.beginUpdate(version) + b.putFile("index.html", b64("<p>v" + version))
                + b.putFile("css/app.css", b64("p{}")) + b.finishUpdate();
    }

    static Properties current(MainActivity a) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(a.getFilesDir(), "web-updates/current.properties"))) { p.load(in); }
        return p;
    }

    @Test public void servesAnUpdateAfterRestartAndConfirmsIt() throws Exception {
        MainActivity a = start();
        MainActivity.Bridge b = bridge(a);
        assertTrue(b.selfUpdate());
        assertEquals("", install(b, "2.0.0"));
        // Finished but not yet active: until restart the bundled placeholder is still served.
        assertTrue(serve(a, "/").contains("Placeholder page"));   // not before restart
        b.restart();
        assertEquals("text/html\n<p>v2.0.0", serve(a, "/"));
        assertEquals("text/css\np{}", serve(a, "/css/app.css"));
        assertEquals("text/html\n<p>v2.0.0", serve(a, "/no/such/route"));
        // A fresh version starts unconfirmed; confirmUpdate writes confirmed=true.
        assertEquals("false", current(a).getProperty("confirmed"));
        b.confirmUpdate();
        assertEquals("true", current(a).getProperty("confirmed"));
        assertEquals("text/html\n<p>v2.0.0", serve(start(), "/"));
    }

    @Test public void rollsBackAfterTwoUnconfirmedStartups() throws Exception {
        MainActivity.Bridge b = bridge(start());
        // restart is the first startup of 2.0.0 and the next start() is the second; neither
        // confirms it.
        install(b, "2.0.0");                                      // never confirmed, none confirmed before
        b.restart();
        start();
        MainActivity a = start();
        // The third startup falls back to the bundled files because no version was ever confirmed.
        assertTrue(serve(a, "/").contains("Placeholder page"));   // back to the bundled files

        b = bridge(a);
        install(b, "2.0.0");
        b.restart();
        b.confirmUpdate();
        install(b, "3.0.0");
        b.restart();                                              // first startup of 3.0.0
        // The second unconfirmed startup of 3.0.0 still serves it.
        assertEquals("text/html\n<p>v3.0.0", serve(start(), "/")); // second
        a = start();
        // On the third, 2.0.0, the last confirmed version, is served again and 3.0.0 is recorded
        // under "failed".
        assertEquals("text/html\n<p>v2.0.0", serve(a, "/"));      // back to the last confirmed version
        assertEquals("3.0.0", current(a).getProperty("failed"));
    }

    @Test public void refusesBadUpdates() {
        MainActivity.Bridge b = bridge(start());
        assertEquals("No update in progress", b.putFile("index.html", b64("x")));
        assertEquals("No update in progress", b.finishUpdate());
        // A version with a non-numeric suffix is refused before anything is staged.
        assertEquals("Bad version", b.beginUpdate("2.0.0-beta"));
        assertEquals("", b.beginUpdate("2.0.0"));
        // Names that climb with ".." or start with "/" are refused, so files cannot land outside
        // the staged folder.
        assertEquals("Unsafe file name in the update", b.putFile("../../shared_prefs/x.xml", b64("x")));
        assertEquals("Unsafe file name in the update", b.putFile("/index.html", b64("x")));
        assertEquals("", b.putFile("app.js", b64("x")));
        // Failing the index.html check also ends the update, which is why a second finishUpdate
        // finds none in progress.
        assertEquals("The update has no index.html", b.finishUpdate());
        assertEquals("No update in progress", b.finishUpdate());
    }

    @Test public void playCopiesDoNotSelfUpdate() {
        // An install source of the Play Store makes selfUpdate false and beginUpdate return a
        // message naming Google Play.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setInstallSourceInfo("ke.co.simbicom.app", "com.android.vending", "com.android.vending");
        MainActivity.Bridge b = bridge(start());
        assertFalse(b.selfUpdate());
        assertTrue(b.beginUpdate("2.0.0").contains("Google Play"));
    }

    @Test public void comparesVersions() {
        // Parts compare as numbers, so 10 beats 9; with equal leading parts the longer version
        // wins, but a trailing 0 does not make it newer.
        assertTrue(MainActivity.newer("1.2.10", "1.2.9"));
        assertTrue(MainActivity.newer("1.2.3.1", "1.2.3"));
        assertFalse(MainActivity.newer("1.2.3", "1.2.3.0"));
        // A non-numeric part makes newer return false rather than throw.
        assertFalse(MainActivity.newer("1.x.0", "1.0.0"));
        assertFalse(MainActivity.newer("1.9.9", "2.0.0"));
    }

    @Test public void reportsVersionsAndIntegrity() throws Exception {
        MainActivity a = start();
        MainActivity.Bridge b = bridge(a);
        assertEquals("1.0.0", b.appVersion());
        JSONObject info = new JSONObject(b.appInfo());
        assertEquals("1.0.0", info.getString("bundled"));
        assertEquals("1.0.0", info.getString("active"));
        assertFalse(info.getBoolean("store"));
        // Only the presence of the integrity keys is checked, not their values.
        for (String k : new String[] {"deviceId", "signature", "debuggable", "rooted", "emulator"}) assertTrue(k, info.has(k));
        install(b, "2.0.0");
        b.restart();
        // After restart, "active" reports the installed version while "bundled" keeps the shipped
        // one.
        assertEquals("2.0.0", new JSONObject(b.appInfo()).getString("active"));
    }
}
