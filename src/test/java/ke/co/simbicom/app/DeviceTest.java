/*
 * Exercises the device features the page reaches through the bridge and the WebChromeClient. These
 * are text-to-speech with locale choice, saving base64 content into Downloads through MediaStore,
 * printing HTML from a second off-screen WebView, and camera and microphone permission requests.
 * Full-screen video and the file chooser are covered too. Each test starts a fresh activity, then
 * drives callbacks by hand in the order Android would deliver them. The speech engine's init,
 * permission results and activity results therefore all arrive only when the test calls them.
 */
package ke.co.simbicom.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTest {
    /**
     * Language availability is registered on the shadow as a static setting, so what a test adds
     * decides which locale the app can select.
     */
    static final Locale KENYA = new Locale("en", "KE"), SWAHILI = new Locale("sw", "KE");

    @Test public void speaksKenyanEnglishAndSwahiliWhenTheEngineHasIt() {
        MainActivity a = start();
        MainActivity.Bridge b = bridge(a);
        // Before onInit reports success, speak returns false instead of queueing text.
        assertFalse(b.speak("Habari"));                             // the engine is not ready yet
        ShadowTextToSpeech tts = shadowOf(a.tts);
        // en-KE is made available before init so that init selects Kenyan English as the default
        // voice.
        ShadowTextToSpeech.addLanguageAvailability(KENYA);
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(b.canSpeak());
        assertTrue(b.speak("Good morning class"));
        assertEquals("Good morning class", tts.getLastSpokenText());
        assertEquals(KENYA, tts.getCurrentLanguage());
        // The asked-for language has no voice, so speakAs returns false even though the engine is
        // ready.
        assertFalse(b.speakAs("Jambo", "sw", 1.5f, 1f));            // no Swahili voice
        ShadowTextToSpeech.addLanguageAvailability(SWAHILI);
        // Rate 9 and pitch 0 are passed through; the test only requires that speaking succeeds and
        // switches to Swahili.
        assertTrue(b.speakAs("Jambo", "sw", 9f, 0f));
        assertEquals("Jambo", tts.getLastSpokenText());
        assertEquals(SWAHILI, tts.getCurrentLanguage());
        b.stopSpeaking();
        assertTrue(tts.isStopped());
    }

    /**
     * With no en-KE voice registered, init settles on Locale.UK.
     */
    @Test public void fallsBackToBritishEnglish() {
        MainActivity a = start();
        shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(bridge(a).speakAs("Hello", "en", 1f, 1f));
        assertEquals(Locale.UK, shadowOf(a.tts).getCurrentLanguage());
    }

    @Test public void savesFilesToDownloads() {
        MainActivity a = start();
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The MediaStore insert in Robolectric yields row 1, so the bytes the app writes to that
        // URI land in out.
        cr.registerOutputStreamSupplier(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), () -> out);
        // The slash in the page's file name becomes a hyphen, and the returned path is the one
        // shown to the user ("Downloads"), while RELATIVE_PATH uses the MediaStore folder name
        // "Download".
        assertEquals("Downloads/Simbicom/marks-term1.csv", bridge(a).saveFile("marks/term1.csv", "text/csv", b64("name,mark\n")));
        ContentValues cv = cr.getInsertStatements().get(0).getContentValues();
        assertEquals("marks-term1.csv", cv.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("Download/Simbicom", cv.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        assertEquals("text/csv", cv.getAsString(MediaStore.Downloads.MIME_TYPE));
        assertEquals("name,mark\n", out.toString());
        assertEquals("Saved in Downloads/Simbicom: marks-term1.csv", ShadowToast.getTextOfLatestToast());
        // Content that does not decode as base64 makes saveFile return "" instead of a path.
        assertEquals("", bridge(a).saveFile("x.pdf", "", "not base64!"));
    }

    @Test public void printsOffScreenHtml() {
        MainActivity a = start();
        bridge(a).printHtml("<h1>Report card</h1>", "Report card");
        // The HTML goes into the separate printing WebView, not the portal, so the page on screen
        // is untouched.
        assertEquals("<h1>Report card</h1>", shadowOf(a.printing).getLastLoadDataWithBaseURL().data);
        // The test only requires that finishing that load, which starts the print, does not throw.
        shadowOf(a.printing).getWebViewClient().onPageFinished(a.printing, MainActivity.ORIGIN + "/");
    }

    /**
     * Records which of grant or deny the app called, and grant's resource count, so a test can
     * read the outcome later.
     */
    static PermissionRequest cameraRequest(AtomicReference<String> result) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(MainActivity.ORIGIN); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] r) { result.set("granted " + r.length); }
            public void deny() { result.set("denied"); }
        };
    }

    @Test public void grantsCameraAndMicrophoneOnceTheAppHoldsThem() {
        AtomicReference<String> result = new AtomicReference<>();
        MainActivity a = start();
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(cameraRequest(result));
        // The WebView's video and audio capture request is turned into a runtime request for
        // CAMERA and RECORD_AUDIO.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The grant arrays are empty; the outcome follows the permissions the app actually holds,
        // so here the page's request is denied.
        a.onRequestPermissionsResult(MainActivity.PERMS, new String[0], new int[0]);   // the user refused
        assertEquals("denied", result.get());

        a = start();
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(cameraRequest(result));
        // Granting on the shadow before the result callback makes the same empty result grant both
        // resources.
        shadowOf(a).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(MainActivity.PERMS, new String[0], new int[0]);
        assertEquals("granted 2", result.get());
        result.set(null);
        // With both already held, the request is granted at once and no new runtime request is
        // needed.
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(cameraRequest(result)); // held: no asking
        assertEquals("granted 2", result.get());
    }

    @Test public void fullscreenVideoCoversTheAppUntilBack() {
        MainActivity a = start();
        View video = new View(a);
        AtomicReference<String> hidden = new AtomicReference<>();
        shadowOf(a.web).getWebChromeClient().onShowCustomView(video, () -> hidden.set("hidden"));
        // The video view is added to the activity's root frame, covering the portal.
        assertSame(a.frame, video.getParent());
        // Back removes the custom view and calls the hide callback instead of finishing the
        // activity.
        a.onBackPressed();
        assertNull(video.getParent());
        assertEquals("hidden", hidden.get());
        assertFalse(a.isFinishing());
    }

    static WebChromeClient.FileChooserParams chooser(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    @Test public void filePickerHandsPickedFilesToThePage() {
        MainActivity a = start();
        AtomicReference<Uri[]> got = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> cb = got::set;
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        // Returning true tells the WebView the app owns the callback and will answer it later.
        assertTrue(chrome.onShowFileChooser(a.web, cb, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        Intent chosen = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chosen.getAction());
        // MODE_OPEN_MULTIPLE sets EXTRA_ALLOW_MULTIPLE on the intent wrapped inside the system
        // chooser.
        assertTrue(((Intent) chosen.getParcelableExtra(Intent.EXTRA_INTENT)).getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent picked = new Intent();
        // Multiple picks arrive as ClipData items; both URIs reach the page in their order.
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://media/1")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        a.onActivityResult(MainActivity.FILES, Activity.RESULT_OK, picked);
        assertEquals(2, got.get().length);
        assertEquals("content://media/2", got.get()[1].toString());

        chrome.onShowFileChooser(a.web, cb, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
        // A cancelled pick still answers the callback with null, which the WebView needs before it
        // will open the chooser again.
        a.onActivityResult(MainActivity.FILES, Activity.RESULT_CANCELED, null);
        assertNull(got.get());
    }
}
