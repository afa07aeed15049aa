package ke.co.simbicom.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import java.util.Map;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the activity as Android does and drives it as the page and the WebView do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(a.web).getJavascriptInterface("simbicomAndroid");
    }

    static String b64(String s) { return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP); }

    /** A request as the WebView hands it to its client. */
    static WebResourceRequest req(String url) {
        Uri u = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return u; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** What the app serves for a path of its own domain: "mime\nbody", or null. */
    static String serve(MainActivity a, String path) throws Exception {
        WebResourceResponse r = shadowOf(a.web).getWebViewClient()
                .shouldInterceptRequest(a.web, req(MainActivity.ORIGIN + path));
        return r == null ? null : r.getMimeType() + "\n" + new String(r.getData().readAllBytes());
    }
}
