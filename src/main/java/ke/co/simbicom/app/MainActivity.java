/*
 * Hosts the web portal in a WebView under a virtual https origin and answers its native calls
 * through the Bridge object. onCreate builds the views, speech engine, clients and browsing
 * policy, then chooseRoot decides whether Client serves files from the APK assets or from a
 * downloaded update folder. The page stages an update by calling beginUpdate, putFile and
 * finishUpdate in that order, writing current.properties, which chooseRoot reads on the next start
 * or restart. confirmUpdate marks the running version good; otherwise two unconfirmed starts roll
 * it back. The allowed-sites list, restrictBrowsing and the lock-task state together decide
 * whether an outside link opens in the overlay browser, is blocked, or goes to the system.
 */
package ke.co.simbicom.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simbicom Android shell.
 *
 * Runs the web portal (bundled index.html, or an over-the-air update) in a WebView and
 * bridges native things the browser cannot do: Kenyan text-to-speech, saving files,
 * platform printing, self-updates, the allowed-sites policy, the tablet lock and
 * requests to computers on the local network.
 */
public class MainActivity extends Activity {

    static final String ORIGIN = "https://appassets.androidplatform.net";
    /**
     * Compared with Uri.getHost() in Client, both to pick which requests are served locally and
     * which links may stay inside the app.
     */
    static final String HOST = "appassets.androidplatform.net";

    WebView web;
    FrameLayout frame;
    TextToSpeech tts;
    /**
     * Set only by the TextToSpeech init callback, so the speech bridge methods return false until
     * the engine has finished starting.
     */
    boolean ttsReady;
    /**
     * Holds the off-screen print WebView until the next printHtml call replaces it.
     */
    WebView printing;
    /**
     * Non-null while a fullscreen video view is on screen; goBack checks it first, and
     * onShowCustomView refuses a second one while it is set.
     */
    View custom;
    WebChromeClient.CustomViewCallback customCb;

    boolean fromPlay;          // installed via Google Play: self-update is disabled (Play updates itself)
    File root;                 // null = bundled /assets/web; else a downloaded update folder
    String activeVersion = ""; // version running in this session (for rollback detection)
    /**
     * Null means nothing is being staged; putFile and finishUpdate refuse to run while it is null,
     * and finishUpdate clears it.
     */
    String pendingVersion;     // update being downloaded right now

    final List<String> allowedSites = new java.util.ArrayList<>();
    boolean restrictBrowsing;  // device-owner policy: only allowed sites may be opened
    /**
     * The "simbicom" store, holding the keys browsing, kiosk and kioskApps.
     */
    SharedPreferences prefs;
    LinearLayout browserBox;   // allowed-sites browser, stacked over the app
    /**
     * Non-null exactly when browserBox is, because openBrowser creates both and closeBrowser
     * clears both.
     */
    WebView browser;

    // File picker for <input type="file">.
    ValueCallback<android.net.Uri[]> pendingFiles;

    /**
     * Order matters here: settings and the bridge are in place before the first load, prefs is
     * read before loadBrowsing and startKioskIfOwner use it, and chooseRoot sets root before
     * loadUrl makes Client serve the first file. With a saved state the WebView restores its own
     * history instead of loading the start page again.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        web = new WebView(this);
        frame = new FrameLayout(this);
        frame.addView(web);
        setContentView(frame);
        // From Android 15 apps are drawn edge to edge, so the frame is padded by the system bar,
        // cutout and keyboard insets to keep the page out from under them; older versions get no
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            frame.setOnApplyWindowInsetsListener((v, insets) -> {
                android.graphics.Insets b = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout() | android.view.WindowInsets.Type.ime());
                v.setPadding(b.left, b.top, b.right, b.bottom);
                return insets;
            });
        }
        // On Android 13 and later the back gesture goes through this callback; older versions
        // reach goBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // With mixed content never allowed, the https portal cannot call plain-http addresses
        // itself, which is why lanRequest makes those calls natively.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportMultipleWindows(false);
        // A token is added to the default user agent so requests and scripts can tell this shell
        // apart from an ordinary browser.
        s.setUserAgentString(s.getUserAgentString() + " SimbicomAndroid/1");

        // Page scripts reach Bridge as window.simbicomAndroid.
        web.addJavascriptInterface(new Bridge(), "simbicomAndroid");

        // Start-up is asynchronous. If Kenyan English is unavailable, setLanguage returns a
        // negative code (missing data or not supported) and British English is used instead.
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) {
                int r = tts.setLanguage(new Locale("en", "KE"));
                if (r < 0) tts.setLanguage(Locale.UK);
                tts.setSpeechRate(0.95f);
            }
        });

        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // Self-update is only allowed for copies NOT installed from Google Play.
        // Store copies update through Play.
        fromPlay = installedFromPlay();
        // The preferences must be loaded before loadBrowsing and startKioskIfOwner read the saved
        // policy; an absent "browsing" key yields an empty, unrestricted policy.
        prefs = getSharedPreferences("simbicom", MODE_PRIVATE);
        loadBrowsing(prefs.getString("browsing", "{}"));
        startKioskIfOwner();
        chooseRoot();

        if (state != null) { web.restoreState(state); }
        else { web.loadUrl(ORIGIN + "/"); }
    }

    // ---------- update / version control ----------

    File updates() { return new File(getFilesDir(), "web-updates"); }

    /**
     * The installed APK's versionName is the baseline that downloaded updates must beat in
     * chooseRoot; any lookup failure gives "0".
     */
    String bundledVersion() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "0"; }
    }

    /** True when Google Play installed this copy (self-update must be off). */
    boolean installedFromPlay() {
        // From Android 11 the installer comes from getInstallSourceInfo, and before that from
        // getInstallerPackageName. Any exception counts as not from Play, which leaves self-update
        // enabled.
        try {
            String installer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = getPackageManager()
                        .getInstallSourceInfo(getPackageName()).getInstallingPackageName();
            } else {
                installer = getPackageManager().getInstallerPackageName(getPackageName());
            }
            return "com.android.vending".equals(installer);
        } catch (Exception e) { return false; }
    }

    /** True when candidate version is strictly newer (major.minor.patch[.build]). */
    static boolean newer(String a, String b) {
        // Compares up to four dot-separated parts numerically, with missing parts counted as 0.
        // Examples: newer("1.2.10","1.2.9") is true because 10 > 9; newer("1.2","1.2.0") is false
        // because the versions are equal; parts after the fourth are ignored.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 4; i++) {
            int xi = i < x.length ? num(x[i]) : 0;
            int yi = i < y.length ? num(y[i]) : 0;
            if (xi != yi) return xi > yi;
        }
        return false;
    }
    /**
     * Any part that is not a plain integer, such as "3b" or null, counts as 0.
     */
    static int num(String s) { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }

    /**
     * A missing or unreadable file yields an empty Properties, so callers see version "" and
     * behave as if no update were installed.
     */
    Properties readCurrent() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(updates(), "current.properties"))) {
            p.load(in);
        } catch (Exception ignore) { }
        return p;
    }

    /**
     * Replaces the whole file; callers that need every key kept must pass the full set. Returns
     * false on any write failure.
     */
    boolean writeCurrent(Properties p) {
        updates().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(updates(), "current.properties"))) {
            p.store(out, "Simbicom app files in use");
            return true;
        } catch (Exception e) { return false; }
    }

    /** Pick which web root to serve, applying automatic rollback if needed. */
    void chooseRoot() {
        // Starts from the bundled files on every call, so restart() can fall back to them when no
        // usable update remains.
        root = null;
        activeVersion = bundledVersion();
        if (fromPlay) return; // Google Play build: always bundled files; Play updates it

        Properties cur = readCurrent();
        String v = cur.getProperty("version", "");
        // An update is served only if it is strictly newer than the APK and its folder holds
        // index.html. For example, with APK 2.0.0 and an update recorded as 1.9.0, the bundled
        // files win, so installing a newer APK retires older downloads.
        if (v.isEmpty() || !newer(v, activeVersion) || !new File(new File(updates(), v), "index.html").exists()) {
            return;
        }
        boolean confirmed = "true".equals(cur.getProperty("confirmed"));
        if (!confirmed) {
            // Each unconfirmed start adds one to tries. Tracing from finishUpdate's tries=0: the
            // first start writes 1 and runs the update, the second writes 2 and runs it, and the
            // third sees 2 and rolls back. restart() also counts as a start because it calls
            // chooseRoot.
            int tries = num(cur.getProperty("tries", "0"));
            if (tries >= 2) { // two startups without confirmation -> roll back
                String previous = cur.getProperty("previous", "");
                Properties rb = new Properties();
                rb.setProperty("failed", v);
                // The earlier version is reused only while it is still newer than the APK and its
                // folder still exists.
                if (!previous.isEmpty() && newer(previous, activeVersion)
                        && new File(new File(updates(), previous), "index.html").exists()) {
                    rb.setProperty("version", previous);
                    rb.setProperty("confirmed", "true");
                    writeCurrent(rb);
                    root = new File(updates(), previous);
                    activeVersion = previous;
                } else {
                    // "0" is never newer than any APK version, so this and every later start serve
                    // the bundled files until another update is installed.
                    rb.setProperty("version", "0");
                    rb.setProperty("confirmed", "true");
                    writeCurrent(rb);
                }
                return;
            }
            // The raised count is saved before the update is served, so a start that crashes still
            // counts toward rollback.
            tries++;
            cur.setProperty("tries", String.valueOf(tries));
            writeCurrent(cur);
        }
        root = new File(updates(), v);
        activeVersion = v;
    }

    /**
     * Deletes depth-first because a directory can only be removed once it is empty. listFiles
     * returns null for a plain file, which skips the loop. The result reflects only whether f
     * itself was deleted.
     */
    static boolean deleteAll(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteAll(k);
        return f.delete();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }
    @Override
    public void onBackPressed() { goBack(); }

    /** Back: exit fullscreen video, then browser page, then close the sites browser,
     *  then app history; never exits in kiosk lock. */
    void goBack() {
        // A fresh Chrome works here because onHideCustomView uses only the activity's custom and
        // customCb fields.
        if (custom != null) { new Chrome().onHideCustomView(); return; }
        if (browserBox != null) {
            if (browser.canGoBack()) browser.goBack();
            else closeBrowser();
            return;
        }
        if (web.canGoBack()) web.goBack();
        else if (lockState() == ActivityManager.LOCK_TASK_MODE_NONE) finish();
    }

    // ---------- allowed-sites policy & browser ----------

    void loadBrowsing(String json) {
        try {
            JSONObject o = new JSONObject(json);
            restrictBrowsing = o.optBoolean("restrict", false);
            allowedSites.clear();
            JSONArray a = o.optJSONArray("sites");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                allowedSites.add(a.getString(i).toLowerCase().replaceFirst("^www\\.", ""));
            }
        } catch (Exception ignore) { }
    }

    /** True for an allowed learning site (google.com only in its /search flow). */
    boolean allowed(android.net.Uri u) {
        String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
        if ((h.equals("www.google.com") || h.equals("google.com")) && u.getPath() != null
                && (u.getPath().equals("/search") || u.getPath().equals("/url"))) return true;
        // The dot in the suffix test means that with "example.org" listed, "kids.example.org"
        // matches but "badexample.org" does not.
        for (String s : allowedSites) if (h.equals(s) || h.endsWith("." + s)) return true;
        return false;
    }

    boolean restricted() {
        // Browsing counts as restricted either by policy or whenever the app is pinned or
        // kiosk-locked, even if the saved policy leaves it open.
        return restrictBrowsing || lockState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /** Route an external link: allowed sites open in Simbicom's browser; others are
     *  blocked while restricted, else handed to the system. */
    void openOutside(android.net.Uri u) {
        if (allowed(u)) { openBrowser(u.toString()); return; }
        if (restricted()) {
            Toast.makeText(this, "\uD83D\uDEAB " + u.getHost()
                    + " is not on the approved learning sites", Toast.LENGTH_LONG).show();
            return;
        }
        // If no app can handle the link, the exception is swallowed and nothing happens.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignore) { }
    }

    /** Open an allowed learning site inside Simbicom (not an external app). */
    void openBrowser(String url) {
        // The overlay is built once and reused; later calls only load the new URL into the
        // existing browser.
        if (browserBox == null) {
            browserBox = new LinearLayout(this);
            browserBox.setOrientation(LinearLayout.VERTICAL);
            browserBox.setBackgroundColor(0xFFFFFFFF);
            LinearLayout top = new LinearLayout(this);
            top.setGravity(android.view.Gravity.CENTER_VERTICAL);
            top.setBackgroundColor(0xFF0F5132);
            TextView title = new TextView(this);
            title.setText("Approved learning site");
            title.setTextColor(0xFFFFFFFF);
            title.setPadding(24, 0, 0, 0);
            top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button close = new Button(this);
            close.setText("\u2715 Close");
            close.setOnClickListener(v -> closeBrowser());
            top.addView(close);
            browserBox.addView(top, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            browser = new WebView(this);
            WebSettings s = browser.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(false);
            s.setSupportMultipleWindows(false);
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                    // A link is blocked only when it is both off the list and browsing is
                    // restricted; otherwise every link, approved or not, loads inside this same
                    // browser.
                    if (!allowed(req.getUrl()) && restricted()) {
                        Toast.makeText(MainActivity.this, "\uD83D\uDEAB "
                                + req.getUrl().getHost() + " is not on the approved learning sites",
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    return false; // keep approved navigation inside this browser
                }
            });
            // A height of 0 with weight 1 makes the WebView fill whatever height the toolbar
            // leaves.
            browserBox.addView(browser, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            // Added last to the frame, so it is drawn over the portal WebView.
            frame.addView(browserBox, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        browser.loadUrl(url);
    }

    /**
     * The view is removed from the frame before it is destroyed. Clearing both fields is what
     * tells goBack and openBrowser that the overlay has gone.
     */
    void closeBrowser() {
        if (browserBox == null) return;
        frame.removeView(browserBox);
        browser.destroy();
        browserBox = null;
        browser = null;
    }

    // ---------- device-owner kiosk (whole tablet locked to the app) ----------

    int lockState() {
        // LOCKED means the device-owner kiosk and PINNED means screen pinning. A missing service
        // is treated as no lock at all.
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return am == null ? ActivityManager.LOCK_TASK_MODE_NONE : am.getLockTaskModeState();
    }

    DevicePolicyManager dpm() {
        return (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Identifies the AdminReceiver component that the DevicePolicyManager calls act on behalf of.
     */
    ComponentName adminName() { return new ComponentName(this, AdminReceiver.class); }

    boolean isOwner() {
        DevicePolicyManager d = dpm();
        return d != null && d.isDeviceOwnerApp(getPackageName());
    }

    /** Apps, besides Simbicom, that may open inside the whole-tablet lock. */
    List<String> kioskApps() {
        // Reads the JSON array saved by setKiosk. Malformed JSON gives the entries read so far, or
        // an empty list.
        List<String> out = new java.util.ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs.getString("kioskApps", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignore) { }
        return out;
    }

    /** With device-owner rights: allow-list exactly Simbicom + admin-approved apps
     *  and lock the tablet to it, so launches happen inside the lock. */
    void startKioskIfOwner() {
        // Without device-owner rights nothing is done, so on an ordinary phone only the study lock
        // (pinning) is available.
        if (!isOwner()) return;
        List<String> pkgs = new java.util.ArrayList<>(kioskApps());
        // Simbicom is always listed first. setLockTaskPackages replaces the whole allow-list, so
        // an app dropped from kioskApps loses permission the next time this runs.
        pkgs.add(0, getPackageName());
        dpm().setLockTaskPackages(adminName(), pkgs.toArray(new String[0]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Keep the status-bar system info and the power menu; block the rest.
            dpm().setLockTaskFeatures(adminName(),
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
                    | DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS);
        }
        // The kiosk flag defaults to true, so a device-owner tablet locks on every start unless
        // the admin has switched it off through setKiosk.
        if (prefs.getBoolean("kiosk", true)) startLockTask();
    }

    /**
     * Returns null for a missing asset, which Client treats as an unknown path.
     */
    InputStream open(String path) {
        try { return getAssets().open(path); } catch (IOException e) { return null; }
    }

    /** Open a library file; safe against path tricks. */
    InputStream openFile(String urlPath) {
        // Needs a non-null root and a path starting with "/". The canonical-path check rejects
        // anything that resolves outside root, such as "/a/../../x", and isFile rejects
        // directories; either case returns null.
        try {
            File base = root, f = new File(base, urlPath.substring(1));
            if (f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) && f.isFile()) {
                return new FileInputStream(f);
            }
        } catch (IOException ignore) { }
        return null;
    }

    /**
     * Chosen by file extension alone; an unknown extension such as ".txt" gets
     * application/octet-stream.
     */
    static String mime(String p) {
        p = p.toLowerCase();
        if (p.endsWith(".html")) return "text/html";
        if (p.endsWith(".js") || p.endsWith(".mjs")) return "application/javascript";
        if (p.endsWith(".css")) return "text/css";
        if (p.endsWith(".svg")) return "image/svg+xml";
        if (p.endsWith(".json") || p.endsWith(".webmanifest")) return "application/json";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".woff2")) return "font/woff2";
        if (p.endsWith(".wasm")) return "application/wasm";
        return "application/octet-stream";
    }

    /**
     * Request code for the camera and microphone prompt; it differs from FILES, the file picker's
     * code.
     */
    static final int PERMS = 2;
    /**
     * Only one page permission request waits at a time; a newer one replaces it.
     */
    PermissionRequest pendingPermission;

    boolean hasMedia() {
        return checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // The page's request is settled by checking the permissions afresh rather than reading
        // res, so it is granted only if both permissions are now held.
        if (code == PERMS && pendingPermission != null) {
            if (hasMedia()) pendingPermission.grant(pendingPermission.getResources());
            else pendingPermission.deny();
            pendingPermission = null;
        }
    }

    /** Serves the bundled web portal under the https app domain. */
    class Client extends WebViewClient {
        /**
         * Runs off the UI thread for every request the WebView makes. Returning null hands a
         * request back to the WebView's normal loading, which is what happens for every other
         * host.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            android.net.Uri uri = req.getUrl();
            if (!HOST.equals(uri.getHost())) return null;
            String path = (uri.getPath() == null || uri.getPath().equals("/")) ? "/index.html" : uri.getPath();
            // Any path containing ".." is refused outright, before either file lookup.
            if (path.contains("..")) return null;
            InputStream in = root != null ? openFile(path) : open("web" + path);
            // Unknown paths fall back to index.html, served as text/html. For example, /lessons/3
            // has no file, so the single-page app loads and routes itself.
            if (in == null) {                         // unknown path -> single-page app fallback
                in = root != null ? openFile("/index.html") : open("web/index.html");
                path = "/index.html";
            }
            if (in == null) return null;
            String mime = mime(path);
            // Text types and .js files are declared UTF-8; everything else is passed on as raw
            // bytes with no charset.
            return new WebResourceResponse(mime, mime.startsWith("text/") || path.endsWith(".js") ? "utf-8" : null, in);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Only this app's own domain loads inside the app. Allowed educational
            // sites open in Simbicom's own browser; anything else is blocked while
            // browsing is restricted or the tablet is locked, else handed to the system.
            android.net.Uri uri = req.getUrl();
            // Returning false keeps the app's own pages in this WebView, while true cancels the
            // navigation after openOutside has routed it.
            if (HOST.equals(uri.getHost())) return false;
            openOutside(uri);
            return true;
        }
    }

    class Chrome extends WebChromeClient {

        /** Camera & microphone for the page, granted once the app holds both permissions. */
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Work is moved to the UI thread because requestPermissions must be called there.
            // Every resource the page asked for is granted together.
            runOnUiThread(() -> {
                if (hasMedia()) {
                    request.grant(request.getResources());
                } else {
                    pendingPermission = request;
                    requestPermissions(new String[] {
                        Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO }, PERMS);
                }
            });
        }

        // Fullscreen video (HTML5 fullscreen API).
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second fullscreen request while one is showing is ended at once through its own
            // callback.
            if (custom != null) { callback.onCustomViewHidden(); return; }
            custom = view; customCb = callback;
            frame.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // These older visibility flags hide the status and navigation bars, and
            // immersive-sticky lets them slide back briefly on a swipe.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        @Override
        public void onHideCustomView() {
            if (custom != null) {
                frame.removeView(custom);
                custom = null;
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // The WebView is told the fullscreen view is gone only after it has been removed
                // from the frame.
                if (customCb != null) { customCb.onCustomViewHidden(); customCb = null; }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<android.net.Uri[]> cb, FileChooserParams params) {
            // Any earlier picker left open is answered with null so its page input is cancelled
            // before the new callback takes its place.
            if (pendingFiles != null) pendingFiles.onReceiveValue(null);
            pendingFiles = cb;
            try {
                Intent intent = params.createIntent();
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                // The result comes back in onActivityResult under the FILES request code.
                startActivityForResult(Intent.createChooser(intent, "Choose"), FILES);
                return true;
            } catch (Exception e) {
                pendingFiles = null;
                // Returning false tells the WebView no picker was shown, and the saved callback is
                // cleared so it is not answered twice.
                return false;
            }
        }
    }

    static final int FILES = 1;

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Multiple selections arrive in ClipData and a single one in getData. A cancelled picker
        // leaves out as null, which tells the page nothing was chosen.
        if (req == FILES && pendingFiles != null) {
            android.net.Uri[] out = null;
            if (res == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    out = new android.net.Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < out.length; i++) out[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    out = new android.net.Uri[] { data.getData() };
                }
            }
            pendingFiles.onReceiveValue(out);
            // Clearing the callback after answering lets the next onShowFileChooser start without
            // cancelling anything.
            pendingFiles = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the speech engine's connection when the activity goes away.
        if (tts != null) tts.shutdown();
        super.onDestroy();
    }

    /** Methods the web portal can call: speech, files, printing, updates, browsing
     *  policy, tablet lock and local-network requests. */
    class Bridge {

        /**
         * Language, pitch and rate are reset on every call because speakAs may have changed them.
         * QUEUE_FLUSH cuts off anything still being spoken.
         */
        @JavascriptInterface
        public boolean speak(String text) {
            if (tts == null || !ttsReady) return false;
            int r = tts.setLanguage(new Locale("en", "KE"));
            if (r < 0) tts.setLanguage(Locale.UK);
            tts.setPitch(1.0f);
            tts.setSpeechRate(0.95f);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "simbicom-speak");
            return true;
        }

        /** Cartoon voice for the tutor: Swahili when the TTS engine has it, else English;
         *  pitch and rate come from the page, clamped. Returns false when Swahili is
         *  unavailable. */
        @JavascriptInterface
        public boolean speakAs(String text, String lang, float pitch, float rate) {
            // Clamping examples: a pitch of 3.0 becomes 2.0 and 0 becomes 0.1, while a rate of 0.2
            // becomes 0.5. A missing Swahili voice returns false without speaking.
            if (tts == null || !ttsReady) return false;
            boolean sw = "sw".equals(lang);
            int r = tts.setLanguage(sw ? new Locale("sw", "KE") : new Locale("en", "KE"));
            if (r < 0) {
                if (sw) return false;
                tts.setLanguage(Locale.UK);
            }
            // Values stay in effect for later speakAs calls until speak resets them to 1.0 and
            // 0.95.
            tts.setPitch(Math.max(0.1f, Math.min(2.0f, pitch)));
            tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate)));
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "simbicom-cartoon");
            return true;
        }

        @JavascriptInterface
        public boolean isSpeaking() { return tts != null && tts.isSpeaking(); }

        @JavascriptInterface
        public void stopSpeaking() { if (tts != null) tts.stop(); }

        /**
         * Reports only whether the engine has started; it is not re-checked after that.
         */
        @JavascriptInterface
        public boolean canSpeak() { return ttsReady; }

        /**
         * Save a file onto the phone's Downloads/Simbicom folder.
         * Returns the saved location, or "".
         */
        @JavascriptInterface
        public String saveFile(String name, String mime, String b64) {
            // Reserved filename characters become "-", so "a/b:c.txt" is saved as "a-b-c.txt".
            try {
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                String safe = name.replaceAll("[\\\\/:*?\"<>|]", "-");
                // From Android 10 the file goes through MediaStore into the shared
                // Downloads/Simbicom folder. Older versions write to the app's own external
                // Downloads/Simbicom directory, which needs no storage permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, safe);
                    cv.put(MediaStore.Downloads.MIME_TYPE,
                            mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + "/Simbicom");
                    android.net.Uri uri = getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // If MediaStore refuses to create the entry, "" is returned without a toast.
                    if (uri == null) return "";
                    try (java.io.OutputStream os = getContentResolver().openOutputStream(uri)) {
                        os.write(data);
                    }
                } else {
                    File dir = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Simbicom");
                    if (!dir.exists() && !dir.mkdirs()) return "";
                    try (FileOutputStream os = new FileOutputStream(new File(dir, safe))) {
                        os.write(data);
                    }
                }
                // Bridge methods run on a background thread, so the toast is posted to the UI
                // thread.
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Saved in Downloads/Simbicom: " + safe, Toast.LENGTH_LONG).show());
                return "Downloads/Simbicom/" + safe;
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this,
                        "Could not save the file", Toast.LENGTH_LONG).show());
                return "";
            }
        }

        /**
         * Print HTML the web page produced through the platform print framework.
         * Renders the page off-screen, then opens the system print UI.
         */
        @JavascriptInterface
        public void printHtml(final String html, final String jobName) {
            // WebViews must be created on the UI thread. The HTML is loaded with ORIGIN as its
            // base URL, so relative URLs in it resolve against the portal's address.
            runOnUiThread(() -> {
                printing = new WebView(MainActivity.this);
                printing.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView v, String u) {
                        PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                        pm.print(jobName, v.createPrintDocumentAdapter(jobName),
                            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
                    }
                });
                printing.loadDataWithBaseURL(ORIGIN + "/", html, "text/html", "utf-8", null);
            });
        }

        // ---- over-the-air updates ----------------------------------------

        /** Tell the page whether this copy may self-update (true only for non-Play installs). */
        @JavascriptInterface
        public boolean selfUpdate() { return !fromPlay; }

        /** Integrity facts about this install for the admin report. */
        @JavascriptInterface
        public String appInfo() {
            // The JSON is built by hand: ANDROID_ID is stripped to letters and digits so it cannot
            // break the quoting, and backups is always an empty array. Each check that throws
            // keeps its default value ("" or false).
            String androidId = "";
            try { androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); }
            catch (Exception ignore) { }
            boolean debuggable = false, rooted = false, emulator = false;
            try { debuggable = (getApplicationInfo().flags
                    & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0; }
            catch (Exception ignore) { }
            // Classic root indicators.
            try {
                String[] suPaths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
                for (String p : suPaths) if (new File(p).exists()) { rooted = true; break; }
            } catch (Exception ignore) { }
            // Emulator heuristics.
            if ((Build.FINGERPRINT != null && (Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.contains("emulator")))
                    || "google_sdk".equals(Build.PRODUCT)
                    || (Build.MODEL != null && Build.MODEL.contains("Emulator"))) emulator = true;
            String sigHash = "";
            try {
                // The signature is the SHA-256 of the first signing certificate as 64 lowercase
                // hex characters. Android 9 and later read it from signingInfo, older versions
                // from the signatures field.
                byte[] cert = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? getPackageManager().getPackageInfo(getPackageName(),
                                PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                                .getApkContentsSigners()[0].toByteArray()
                        : getPackageManager().getPackageInfo(getPackageName(),
                                PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(cert))
                    hex.append(String.format("%02x", b));
                sigHash = hex.toString();
            } catch (Exception ignore) { }
            return "{\"bundled\":\"" + bundledVersion() + "\",\"active\":\"" + activeVersion
                 + "\",\"store\":" + fromPlay + ",\"backups\":[],\"deviceId\":\""
                 + (androidId == null ? "" : androidId.replaceAll("[^A-Za-z0-9]", ""))
                 + "\",\"signature\":\"" + sigHash + "\",\"debuggable\":" + debuggable
                 + ",\"rooted\":" + rooted + ",\"emulator\":" + emulator + "}";
        }

        @JavascriptInterface
        public synchronized String beginUpdate(String version) {
            if (fromPlay) return "This copy comes from Google Play: new versions install through Play.";
            if (version == null || !version.matches("\\d+(\\.\\d+){1,3}")) return "Bad version";
            File part = new File(updates(), version + ".part");
            // Any leftover staging folder for this version is cleared so stale files cannot mix
            // into the new copy.
            if (part.exists()) deleteAll(part);
            if (!part.mkdirs()) return "Could not prepare the update (is the phone full?)";
            pendingVersion = version;
            return "";
        }

        @JavascriptInterface
        public synchronized String putFile(String path, String b64) {
            // Requires beginUpdate first. A relative path like "js/app.js" is written to
            // <version>.part/js/app.js, with parent folders created and any existing file
            // overwritten.
            if (pendingVersion == null) return "No update in progress";
            try {
                if (path == null || path.isEmpty() || path.startsWith("/") || path.contains("\\") || path.contains(".."))
                    return "Unsafe file name in the update";
                File part = new File(updates(), pendingVersion + ".part");
                File out = new File(part, path);
                // After the textual checks, the canonical path must still fall inside the staging
                // folder, for example when a symlink points elsewhere.
                if (!out.getCanonicalPath().startsWith(part.getCanonicalPath() + File.separator))
                    return "Unsafe file name in the update";
                File parent = out.getParentFile();
                if (parent != null) parent.mkdirs();
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(Base64.decode(b64, Base64.DEFAULT));
                }
                return "";
            } catch (Exception e) {
                return "Could not save the update: " + e.getMessage();
            }
        }

        @JavascriptInterface
        public synchronized String finishUpdate() {
            if (pendingVersion == null) return "No update in progress";
            // pendingVersion is cleared before any check, so after a failure the page must call
            // beginUpdate again and resend every file.
            String version = pendingVersion;
            pendingVersion = null;
            File part = new File(updates(), version + ".part");
            File live = new File(updates(), version);
            if (!new File(part, "index.html").exists()) {
                deleteAll(part);
                return "The update has no index.html";
            }
            // Reinstalling a version that already exists replaces its folder completely.
            if (live.exists()) deleteAll(live);
            if (!part.renameTo(live)) {
                deleteAll(part);
                return "Could not install the update";
            }
            Properties cur = readCurrent();
            Properties next = new Properties();
            next.setProperty("version", version);
            next.setProperty("confirmed", "false"); // new: not yet confirmed by the page
            next.setProperty("tries", "0");
            // The last confirmed version becomes the rollback target.
            if ("true".equals(cur.getProperty("confirmed"))
                    && !cur.getProperty("version", "").isEmpty()) {
                next.setProperty("previous", cur.getProperty("version"));
            }
            if (!writeCurrent(next)) return "Could not install the update (is the phone full?)";
            // Remove update folders that are no longer needed.
            File[] dirs = updates().listFiles();
            if (dirs != null) for (File d : dirs) {
                String name = d.getName().replace(".part", "");
                if (d.isDirectory() && !name.equals(version)
                        && !name.equals(cur.getProperty("version", ""))
                        && !name.equals(next.getProperty("previous", "")))
                    deleteAll(d);
            }
            return "";
        }

        /** The page survived startup: lock this version in. */
        @JavascriptInterface
        public void confirmUpdate() {
            // Only confirms when the running version is the one recorded, so calling it while the
            // bundled files are served does nothing; repeat calls are harmless.
            Properties cur = readCurrent();
            if (activeVersion.equals(cur.getProperty("version")) && !"true".equals(cur.getProperty("confirmed"))) {
                cur.setProperty("confirmed", "true");
                writeCurrent(cur);
            }
        }

        /** Relaunch the web portal from the newly installed files. */
        @JavascriptInterface
        public void restart() {
            // chooseRoot counts this as a startup attempt for the rollback counter. The history is
            // cleared so back cannot return to pages from the previous files.
            runOnUiThread(() -> {
                chooseRoot();
                web.clearHistory();
                web.loadUrl(ORIGIN + "/");
            });
        }

        // ---- allowed-sites browsing policy ---------------------------------

        @JavascriptInterface
        public void setBrowsing(String json) {
            // The raw string is saved even if it is invalid; loadBrowsing then keeps the earlier
            // policy for this session and ignores the saved value on later starts.
            prefs.edit().putString("browsing", json).apply();
            runOnUiThread(() -> loadBrowsing(json)); // the list is read on the UI thread
        }

        /** Current lock state, the foundation of the study lock and kiosk mode. */
        @JavascriptInterface
        public String lockMode() {
            // The lock mode is mapped to "kiosk", "pinned" or "none" for the page.
            int m = lockState();
            if (m == ActivityManager.LOCK_TASK_MODE_LOCKED) return "kiosk";
            if (m == ActivityManager.LOCK_TASK_MODE_PINNED) return "pinned";
            return "none";
        }

        /** Study lock: pin the app so a child cannot leave it. */
        @JavascriptInterface
        public void startStudyLock() {
            // Without device-owner allow-listing, startLockTask becomes ordinary screen pinning,
            // which lockMode then reports as "pinned".
            runOnUiThread(() -> { try { startLockTask(); } catch (Exception ignore) {} });
        }

        @JavascriptInterface
        public void stopStudyLock() {
            runOnUiThread(() -> {
                // Only pinning is undone here; the device-owner kiosk lock is left in place.
                if (lockState() == ActivityManager.LOCK_TASK_MODE_PINNED) {
                    try { stopLockTask(); } catch (Exception ignore) {}
                }
            });
        }

        // ---- whole-tablet lock (device owner + admin-approved apps) --------

        /** Kiosk readiness and the admin's allowed apps. */
        @JavascriptInterface
        public String kioskInfo() {
            // Any JSON error gives "{}" rather than partial data.
            try {
                return new JSONObject()
                        .put("owner", isOwner())
                        .put("active", lockState() == ActivityManager.LOCK_TASK_MODE_LOCKED)
                        .put("apps", new JSONArray(kioskApps()))
                        .toString();
            } catch (Exception e) { return "{}"; }
        }

        /** Every app with a launcher icon, so the admin can choose allowed apps. */
        @JavascriptInterface
        public String installedApps() {
            // Simbicom itself is left out. A package with several launcher activities appears once
            // for each of them.
            JSONArray out = new JSONArray();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo ri : getPackageManager().queryIntentActivities(main, 0)) {
                String pkg = ri.activityInfo.packageName;
                if (pkg.equals(getPackageName())) continue;
                try {
                    out.put(new JSONObject().put("pkg", pkg)
                            .put("name", String.valueOf(ri.loadLabel(getPackageManager()))));
                } catch (Exception ignore) { }
            }
            return out.toString();
        }

        /** Turn whole-tablet lock on/off and set the allowed apps. */
        @JavascriptInterface
        public String setKiosk(boolean on, String appsJson) {
            // The choice and the raw app list are saved first. Invalid JSON later reads back as an
            // empty list, leaving only Simbicom allowed. startKioskIfOwner then re-applies the
            // allow-list, locking when on; when off, an active kiosk lock is stopped.
            if (!isOwner()) return "This tablet is not set up as a school tablet.";
            prefs.edit().putBoolean("kiosk", on)
                    .putString("kioskApps", appsJson == null ? "[]" : appsJson).apply();
            runOnUiThread(() -> {
                startKioskIfOwner();
                if (!on && lockState() == ActivityManager.LOCK_TASK_MODE_LOCKED) {
                    try { stopLockTask(); } catch (Exception ignore) { }
                }
            });
            return "";
        }

        /** Open an admin-approved app from inside the lock. */
        @JavascriptInterface
        public String openApp(String pkg) {
            // The allow-list is checked only while the kiosk lock is active; outside it any
            // installed app with a launcher entry opens.
            Intent i = getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) return "Not installed";
            if (lockState() == ActivityManager.LOCK_TASK_MODE_LOCKED
                    && !kioskApps().contains(pkg)) {
                return "This app is not allowed on school tablets.";
            }
            runOnUiThread(() -> startActivity(i));
            return "";
        }

        /** Leave the lock and give up device-owner rights. */
        @JavascriptInterface
        public String releaseTablet() {
            // After clearDeviceOwnerApp, isOwner turns false, so startKioskIfOwner and setKiosk do
            // nothing from then on.
            if (!isOwner()) return "Not a school tablet.";
            runOnUiThread(() -> {
                try { stopLockTask(); } catch (Exception ignore) { }
                dpm().clearDeviceOwnerApp(getPackageName());
            });
            return "";
        }

        /**
         * POST to the DoS computer over the local network. A phone's browser
         * cannot make plain-http requests to a local address (mixed-content
         * block), so the page asks this bridge to do it instead.
         * Returns "<status>\n<body>".
         */
        @JavascriptInterface
        public String lanRequest(String ip, String path, String token, String query, boolean binary, String body) {
            HttpURLConnection c = null;
            try {
                // Only private-network or loopback addresses are allowed.
                URL u = new URL("http://" + ip.replaceFirst("^https?://", "") + path
                        + (query == null || query.isEmpty() ? "" : "?" + query));
                if (!u.getHost().matches("^(10\\.|192\\.168\\.|172\\.(1[6-9]|2\\d|3[01])\\.|127\\.).*")) {
                    return "0\n{\"error\":\"Only computers on the school network\"}";
                }
                c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(60000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", binary ? "application/octet-stream" : "application/json");
                if (token != null && !token.isEmpty()) c.setRequestProperty("x-token", token);
                // With binary set, body is Base64 that is decoded to raw bytes; otherwise it is
                // sent as UTF-8 text.
                byte[] payload = binary ? Base64.decode(body, Base64.DEFAULT) : body.getBytes("UTF-8");
                // Fixed-length streaming avoids buffering the whole body in memory.
                c.setFixedLengthStreamingMode(payload.length);
                try (java.io.OutputStream os = c.getOutputStream()) {
                    os.write(payload);
                }
                int code = c.getResponseCode();
                // For status 400 and above the error stream is read, so the server's error body
                // still reaches the page.
                InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[8192]; int n;
                    while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                    in.close();
                }
                return code + "\n" + bo.toString("UTF-8");
            } catch (Exception e) {
                // Double quotes in the message become single quotes so the error stays valid JSON;
                // a null message shows as "null".
                return "0\n{\"error\":\"Cannot reach the DoS computer (" + String.valueOf(e.getMessage()).replace("\"", "'") + ")\"}";
            } finally {
                // The connection is released on every path, including the early return for a
                // refused address.
                if (c != null) c.disconnect();
            }
        }

        @JavascriptInterface
        public String appVersion() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) { return ""; }
        }
    }
}
