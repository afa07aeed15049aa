/*
 * Checks the lock modes the bridge reports and the device-owner kiosk. The study lock calls
 * lock-task mode, and lockMode maps the activity manager's state to "none", "kiosk" or "pinned".
 * With the app as device owner, start registers the app's package for lock task. setKiosk then
 * adds the approved launcher apps, openApp starts only those, and releaseTablet clears the lock.
 * Without device owner, kiosk calls return a message instead.
 */
package ke.co.simbicom.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LockTest extends AppTest {
    final Context app = RuntimeEnvironment.getApplication();
    final DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);

    /**
     * Registers an activity with a MAIN/LAUNCHER filter so the package shows up as a launchable
     * app for installedApps and openApp.
     */
    void launcherApp(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    @Test public void studyLockPinsAndUnpins() {
        MainActivity.Bridge b = bridge(start());
        assertEquals("none", b.lockMode());
        b.startStudyLock();
        assertEquals("kiosk", b.lockMode());                       // Robolectric reports LOCKED
        shadowOf(app.getSystemService(ActivityManager.class)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertEquals("pinned", b.lockMode());
        b.stopStudyLock();
        assertEquals("none", b.lockMode());
    }

    @Test public void deviceOwnerLocksTheTabletToApprovedApps() throws Exception {
        launcherApp("org.maths.quiz");
        launcherApp("com.games.racer");
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        MainActivity a = start();
        MainActivity.Bridge b = bridge(a);
        // Starting as device owner puts only the app's own package on the lock-task list and
        // enters kiosk mode.
        assertArrayEquals(new String[] {"ke.co.simbicom.app"}, dpm.getLockTaskPackages(admin));
        assertEquals("kiosk", b.lockMode());
        String apps = b.installedApps();
        assertTrue(apps, apps.contains("org.maths.quiz") && apps.contains("com.games.racer"));
        // The app does not list itself among the apps a teacher can approve.
        assertFalse(apps.contains("ke.co.simbicom.app"));

        assertEquals("", b.setKiosk(true, "[\"org.maths.quiz\"]"));
        // The own package stays first, followed by the approved packages in the given order.
        assertEquals(Arrays.asList("ke.co.simbicom.app", "org.maths.quiz"), Arrays.asList(dpm.getLockTaskPackages(admin)));
        assertTrue(b.kioskInfo().contains("\"apps\":[\"org.maths.quiz\"]"));
        assertEquals("", b.openApp("org.maths.quiz"));
        assertEquals("org.maths.quiz", shadowOf(a).getNextStartedActivity().getPackage());
        // An installed but unapproved app gets a refusal message and, like an uninstalled one,
        // nothing is started.
        assertEquals("This app is not allowed on school tablets.", b.openApp("com.games.racer"));
        assertEquals("Not installed", b.openApp("com.not.there"));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Turning the kiosk off leaves lock-task mode while keeping the setKiosk result empty for
        // success.
        assertEquals("", b.setKiosk(false, "[\"org.maths.quiz\"]"));
        assertEquals("none", b.lockMode());
        b.setKiosk(true, "[]");
        assertEquals("kiosk", b.lockMode());
        // releaseTablet ends kiosk mode from a locked state and reports "" on success.
        assertEquals("", b.releaseTablet());
        assertEquals("none", b.lockMode());
    }

    @Test public void refusesKioskWhenNotDeviceOwner() {
        MainActivity.Bridge b = bridge(start());
        assertEquals("none", b.lockMode());
        // Without device owner both calls return a message for the page instead of "".
        assertEquals("This tablet is not set up as a school tablet.", b.setKiosk(true, "[]"));
        assertEquals("Not a school tablet.", b.releaseTablet());
    }
}
