/*
 * Robolectric tests drive MainActivity against a LiteServer that is started on a free port before
 * each test and stopped after it. Each test first writes the "base" and "urls" preferences, then
 * builds the activity through start() and waits until its WebView has loaded some URL. The helpers
 * reach into the view tree by child index: the web view is at 0, the progress bar at 1 and the
 * error box at 2. The tests call the captured WebViewClient, WebChromeClient and DownloadListener
 * directly, passing hand-made requests and errors. Work done off the main thread becomes visible
 * through waitFor, which sleeps and drains the main looper in turn.
 */
package ai.meldalix.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.meldalix.server.LiteServer;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Port 1 on loopback is used as a candidate that never answers, so the probe has to pass over
     * it, or fall back to it when nothing else is live.
     */
    private static final String DEAD = "http://127.0.0.1:1";

    private LiteServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;
    private ShadowWebView shadowWeb;
    private WebViewClient client;

    /**
     * Port 0 picks a free port for each test. The public URL comes back in the learned list
     * without its trailing slash, and it is the foreign origin that gets permissions once it is
     * loaded.
     */
    @Before public void startServer() throws Exception { server = new LiteServer(0, "https://m.example.org/"); }
    @After public void stopServer() { server.stop(); }

    /**
     * This is the preferences file the activity reads at start and writes back to: "base" holds
     * the saved address and "urls" holds the comma-separated learned list.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("meldalix", Context.MODE_PRIVATE);
    }

    /** Saves the address and the learned list, starts MainActivity and waits until its probe has loaded a page. */
    private void start(String base, String urls) throws Exception {
        // commit() writes synchronously, so both values are stored before setup() lets the
        // activity read them.
        prefs().edit().putString("base", base).putString("urls", urls).commit();
        // setup() takes the activity through create, start and resume, which also starts its probe
        // of the candidates.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity's own layout is the first child of the content frame, and the index helpers
        // below depend on that order.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        shadowWeb = shadowOf(web);
        client = shadowWeb.getWebViewClient();
        // getLastLoadedUrl() stays null until the activity calls loadUrl, so this waits for the
        // probe to pick an address.
        waitFor(() -> shadowWeb.getLastLoadedUrl() != null);
    }

    /**
     * There are up to 500 rounds of a 20 ms sleep, about ten seconds in all. The sleep gives
     * background threads time to run, and idle() then runs whatever they posted to the main
     * thread. The final assert fails with "timed out" if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Inside the error box, child 2 is the address field, child 3 is the open button and child 4
     * is the message text.
     */
    private ViewGroup errBox() { return (ViewGroup) root.getChildAt(2); }
    private String errText() { return ((TextView) errBox().getChildAt(4)).getText().toString(); }
    private int statusBar() { return activity.getWindow().getStatusBarColor(); }
    private int navBar() { return activity.getWindow().getNavigationBarColor(); }
    private int uiFlags() { return activity.getWindow().getDecorView().getSystemUiVisibility(); }

    /**
     * Only the URL and the main-frame flag vary, and the activity's handlers decide by those two.
     * Every request is a plain GET with no gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The code is always ERROR_CONNECT, so only the description varies between tests.
     */
    private static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * base is DEAD and the learned list holds only the server. The probe skips DEAD, loads the
     * server's /lite page and saves the server as the new base. The bars keep their default
     * colours and the error box stays hidden.
     */
    @Test public void startLoadsFirstLiveCandidateAndSavesIt() throws Exception {
        start(DEAD, server.url());
        assertEquals(server.url() + "/lite", shadowWeb.getLastLoadedUrl());
        assertEquals(server.url(), prefs().getString("base", ""));
        assertEquals(View.GONE, errBox().getVisibility());
        assertEquals(Color.parseColor("#0E1424"), statusBar());
        assertEquals(Color.parseColor("#0B1220"), navBar());
    }

    /**
     * When no candidate answers, the first one is loaded as it is, without /lite. Its trailing
     * slash is dropped but its /login path is kept, and that form is saved.
     */
    @Test public void startWithNoLiveCandidateLoadsTheFirstKeepingItsPath() throws Exception {
        start(DEAD + "/login/", "http://127.0.0.1:2");
        assertEquals(DEAD + "/login", shadowWeb.getLastLoadedUrl());
        assertEquals(DEAD + "/login", prefs().getString("base", ""));
    }

    /**
     * The list is reset to "old". A finished page that is not /lite does not change it, and
     * neither does a /lite load that had a main-frame error. The 300 ms wait gives a wrongly
     * started fetch time to show up.
     */
    @Test public void finishedLitePageLearnsTheServersAddresses() throws Exception {
        start(DEAD, server.url());
        prefs().edit().putString("urls", "old").commit();
        client.onPageFinished(web, server.url() + "/login");
        client.onPageStarted(web, server.url() + "/lite", null);
        client.onReceivedError(web, request(server.url() + "/lite", true), error("refused"));
        client.onPageFinished(web, server.url() + "/lite");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("old", prefs().getString("urls", ""));

        // A clean start and finish of /lite fetches the server's endpoints. The list becomes its
        // LAN address followed by the public URL, with the trailing slash dropped.
        client.onPageStarted(web, server.url() + "/lite", null);
        client.onPageFinished(web, server.url() + "/lite");
        waitFor(() -> !"old".equals(prefs().getString("urls", "")));
        assertEquals(server.url() + ",https://m.example.org", prefs().getString("urls", ""));
    }

    /**
     * With no learned addresses the probe fails, and the main-frame error puts the box up so the
     * form can be used.
     */
    @Test public void addressFormSavesAndLoadsOrRefusesAnEmptyField() throws Exception {
        start(DEAD, "");
        client.onReceivedError(web, request(DEAD + "/lite", true), error("refused"));
        EditText field = (EditText) errBox().getChildAt(2);
        View open = errBox().getChildAt(3);
        String hostPort = server.url().substring("http://".length());
        field.setText(hostPort + "/");
        open.performClick();
        assertEquals(server.url(), prefs().getString("base", ""));
        assertEquals(server.url() + "/lite", shadowWeb.getLastLoadedUrl());
        assertEquals(View.GONE, errBox().getVisibility());

        // A field holding only blanks is refused. The box stays up with the empty-address message,
        // and the field is reset to the saved base.
        field.setText("  ");
        open.performClick();
        assertEquals(View.VISIBLE, errBox().getVisibility());
        assertEquals("地址不能空", errText());
        assertEquals(server.url(), field.getText().toString());
    }

    @Test public void mainFrameLoadErrorsShowTheBoxUntilACleanPage() throws Exception {
        start(DEAD, server.url());
        String page = server.url() + "/lite";
        WebResourceResponse notFound = new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Map.of(), null);
        client.onPageStarted(web, page, null);
        // Errors on sub-resources, like a failed stylesheet or a favicon 404, are not main-frame,
        // so the box stays hidden.
        client.onReceivedError(web, request(page + "/a.css", false), error("refused"));
        client.onReceivedHttpError(web, request(page + "/favicon.ico", false), notFound);
        assertEquals(View.GONE, errBox().getVisibility());

        client.onReceivedError(web, request(page, true), error("net::ERR_CONNECTION_REFUSED"));
        // onPageFinished for the page that just failed must not clear the box. Only a fresh start
        // followed by a finish clears it.
        client.onPageFinished(web, page);
        assertEquals(View.VISIBLE, errBox().getVisibility());
        assertTrue(errText(), errText().contains("net::ERR_CONNECTION_REFUSED"));

        // An HTTP error on the main frame replaces the message with the status code and the
        // failing URL.
        client.onReceivedHttpError(web, request(server.url() + "/x", true), notFound);
        assertTrue(errText(), errText().contains("404") && errText().contains(server.url() + "/x"));

        boolean[] cancelled = {false};
        // The SSL error is null and only cancel() is overridden. The test shows the activity
        // cancels the load rather than proceeding, and shows a message starting with "HTTPS".
        client.onReceivedSslError(web, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
        assertTrue(errText(), errText().startsWith("HTTPS"));

        client.onPageStarted(web, page, null);
        client.onPageFinished(web, page);
        assertEquals(View.GONE, errBox().getVisibility());
    }

    @Test public void pageColoursTheSystemBars() throws Exception {
        start(DEAD, server.url());
        client.onPageFinished(web, server.url() + "/login");
        // Finishing a page injects a script that reports colours back through the MeldalixBars
        // bridge. The test then calls the bridge directly instead of running that script.
        assertTrue(shadowWeb.getLastEvaluatedJavascript().contains("MeldalixBars.set("));
        MainActivity.BarsBridge bars = (MainActivity.BarsBridge) shadowWeb.getJavascriptInterface("MeldalixBars");

        // The first argument is the status bar colour and the second is the navigation bar colour.
        // The eight-digit #FF1D2A44 is opaque, so it equals #1D2A44. The light-bar flag is set
        // only on the bar whose colour is light, here the status bar.
        bars.set("#F2F4F8", "#FF1D2A44");
        assertEquals(Color.parseColor("#F2F4F8"), statusBar());
        assertEquals(Color.parseColor("#1D2A44"), navBar());
        assertTrue((uiFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        assertTrue((uiFlags() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) == 0);

        bars.set("#1D2A44", "#F2F4F8");
        assertTrue((uiFlags() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == 0);
        assertTrue((uiFlags() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

        // A value not given as a hex colour, such as "red", or a null puts both bars back to their
        // default colours.
        bars.set("red", null);
        assertEquals(Color.parseColor("#0E1424"), statusBar());
        assertEquals(Color.parseColor("#0B1220"), navBar());
    }

    @Test public void foreignLinksOpenInTheBrowser() throws Exception {
        start(DEAD, server.url());
        ShadowActivity sa = shadowOf(activity);
        // A URL on the current origin stays in the web view and no activity is started. Another
        // host returns true and is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, server.url() + "/lite/settings"));
        assertNull(sa.getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/doc"));
        Intent view = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/doc", view.getDataString());
    }

    /**
     * This returns the granted array, an empty array on deny, or null if the request is neither
     * granted nor denied during the call.
     */
    private static String[] ask(WebChromeClient chrome, String origin) {
        String[][] answer = {null};
        chrome.onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = resources; }
            public void deny() { answer[0] = new String[0]; }
        });
        return answer[0];
    }

    @Test public void permissionsOnlyForTheCurrentOrigin() throws Exception {
        start(DEAD, server.url());
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        String[] all = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        int port = Uri.parse(server.url()).getPort();
        assertArrayEquals(all, ask(chrome, server.url()));
        assertEquals(0, ask(chrome, "https://127.0.0.1:" + port).length);
        assertEquals(0, ask(chrome, "http://localhost:" + port).length);
        assertEquals(0, ask(chrome, "http://127.0.0.1:" + (port + 1)).length);
        web.loadUrl("https://m.example.org/lite");
        // After loading the public page, an explicit :443 matches, because 443 is the default port
        // for https.
        assertArrayEquals(all, ask(chrome, "https://m.example.org:443"));
    }

    @Test public void fileChooserHandsThePageOneSeveralOrNoFiles() throws Exception {
        start(DEAD, server.url());
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        ShadowActivity sa = shadowOf(activity);
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> page = got::add;
        Uri a = Uri.parse("content://files/a"), b = Uri.parse("content://files/b");

        assertTrue(chrome.onShowFileChooser(web, page, null));
        // A second chooser opened while the first is pending hands null to the first callback,
        // which counts as a cancel. It still returns true and starts its own chooser.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        assertEquals(1, got.size());
        assertNull(got.get(0));
        // The first started intent belongs to the chooser that was replaced, so it is dropped. The
        // second one is answered.
        sa.getNextStartedActivityForResult();
        Intent chooser = sa.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT,
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        // A single picked file arrives as the result's data and reaches the page as a one-element
        // array.
        sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, got.get(1));

        chrome.onShowFileChooser(web, page, null);
        ClipData several = ClipData.newRawUri("files", a);
        several.addItem(new ClipData.Item(b));
        Intent severalPicked = new Intent();
        severalPicked.setClipData(several);
        // Several files arrive as ClipData and are passed on in clip order.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, severalPicked);
        assertArrayEquals(new Uri[] {a, b}, got.get(2));

        chrome.onShowFileChooser(web, page, null);
        // A cancelled pick gives the page null, not an empty array.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got.get(3));
    }

    @Test public void downloadsGoToDownloadManagerOrTheBrowser() throws Exception {
        start(DEAD, server.url());
        DownloadListener listener = shadowWeb.getDownloadListener();
        String url = server.url() + "/files/get?id=7";
        // The cookie set for the download URL and the page's user agent must both be sent as
        // request headers.
        CookieManager.getInstance().setCookie(url, "sid=abc");
        listener.onDownloadStart(url, "TestAgent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager.Request rq = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0);
        List<Pair<String, String>> headers = shadowOf(rq).getRequestHeaders();
        assertTrue(headers.toString(), headers.contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(headers.toString(), headers.contains(Pair.create("User-Agent", "TestAgent/1")));
        // The file name is taken from the Content-Disposition header, and the file is saved in the
        // Download folder under that name.
        assertTrue(shadowOf(rq).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals("已开始下载：report.pdf", ShadowToast.getTextOfLatestToast());

        // DownloadManager refuses a URL that is not http or https. The activity shows the failure
        // toast and opens the URL with ACTION_VIEW instead.
        listener.onDownloadStart("ftp://127.0.0.1/x.bin", "TestAgent/1", null, null, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败："));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ftp://127.0.0.1/x.bin", view.getDataString());
    }

    @Test public void backGoesBackThenNeedsASecondPress() throws Exception {
        start(DEAD, server.url());
        shadowWeb.setCanGoBack(true);
        // While the web view has history, back calls goBack once and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        shadowWeb.setCanGoBack(false);
        // Without history, the first press only shows the press-again toast. The immediate second
        // press finishes the activity, because no time passes between the presses.
        activity.onBackPressed();
        assertEquals("再按一次返回退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void backOnTheErrorBoxLeaves() throws Exception {
        start(DEAD, server.url());
        shadowWeb.setCanGoBack(true);
        // Once the error box is showing, back finishes the activity even though the web view could
        // go back, and goBack is never called.
        client.onReceivedError(web, request(server.url(), true), error("refused"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(0, shadowWeb.getGoBackInvocations());
    }

    @Test public void progressBarFollowsThePageAndDestroyReleasesTheWebView() throws Exception {
        start(DEAD, server.url());
        ProgressBar bar = (ProgressBar) root.getChildAt(1);
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        client.onPageFinished(web, server.url() + "/login");
        // The bar is hidden after a page finishes and shown with the reported progress while a
        // page loads. A progress of 100 hides it again.
        assertEquals(View.GONE, bar.getVisibility());
        client.onPageStarted(web, server.url() + "/login", null);
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        controller.destroy();
        assertTrue(shadowWeb.wasDestroyCalled());
        // With a backlog of 1, the socket accepts connections but never answers, so the probe
        // stays blocked.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String slow = "http://127.0.0.1:" + silent.getLocalPort();   // the probe waits for its read timeout
            prefs().edit().putString("base", slow + "/").putString("urls", "").commit();
            // The second activity is destroyed while its probe is still waiting.
            Robolectric.buildActivity(MainActivity.class).setup().destroy();
            // The base being saved with its slash dropped shows that the probe still finishes
            // after destroy without a crash. The roughly ten-second limit in waitFor must be
            // longer than the probe's read timeout.
            waitFor(() -> prefs().getString("base", "").equals(slow));
        }
    }
}
