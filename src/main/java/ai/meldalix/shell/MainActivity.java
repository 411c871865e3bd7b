/*
 * Hosts one full-screen WebView aimed at a server address the user can change, with a thin
 * progress bar and an address-entry error panel stacked over it in a FrameLayout. onCreate makes
 * sure a base address is stored, then loadAuto probes candidate addresses off the UI thread and
 * loads the first reachable one through load and pageUrl. WebViewClient callbacks show or hide the
 * error panel through the shared loadFailed flag, and a successful page load starts
 * learnEndpoints, which stores more candidates in SharedPreferences for the next cold start. After
 * each page a script reads page colors and calls back through a JavaScript bridge into applyBars
 * to tint the system bars, while file picking, downloads and permission requests go to system
 * services.
 */
package ai.meldalix.shell;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Used when no base address is stored, as the last fallback candidate in loadAuto, and as the
     * prefill for the address box.
     */
    private static final String DEFAULT_BASE = "http://192.168.31.86:9230";

    private static final String PREFS = "meldalix";
    /**
     * K_BASE holds the one chosen base address; K_URLS holds a comma-joined list written by
     * learnEndpoints and split again by loadAuto.
     */
    private static final String K_BASE = "base";
    private static final String K_URLS = "urls";
    private static final String BAR_TOP = "#0E1424";
    private static final String BAR_BOTTOM = "#0B1220";
    /**
     * Time in milliseconds of the last back press on the home page; starting at 0 makes the first
     * press always count as a first press.
     */
    private long lastBackAt = 0;

    private WebView web;
    /**
     * Set by the main-frame error callbacks and cleared in onPageStarted, so onPageFinished can
     * tell whether to keep the panel up and whether to learn endpoints.
     */
    private boolean loadFailed = false;
    private ProgressBar bar;
    private LinearLayout errBox;
    private EditText addr;
    private TextView errText;

    /**
     * Pending answer for the page's file input, held until onActivityResult delivers the picked
     * URIs; a new chooser request first answers the old one with null.
     */
    private ValueCallback<Uri[]> fileCb;
    private static final int REQ_FILE = 1001;

    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 输入法：上移而非遮挡
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // 根布局底色 = 底栏色：输入法收起瞬间露出的是系统导航条后面，必须底栏色不能白。
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(BAR_BOTTOM)));
        // applyBars posts through runOnUiThread, which runs at once here because onCreate is
        // already on the UI thread.
        applyBars(BAR_TOP, BAR_BOTTOM);

        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(MATCH_PARENT, dp(3));
        pl.gravity = Gravity.TOP;
        bar.setLayoutParams(pl);
        root.addView(bar);

        errBox = buildErrBox();
        errBox.setVisibility(View.GONE);
        root.addView(errBox, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        setContentView(root);
        // The clients and the JS bridge must be installed before the first loadUrl, or the first
        // page's errors and colors would be missed.
        setupWeb();

        // An empty stored base is replaced by the default and saved, so later reads of K_BASE find
        // a value.
        SharedPreferences sp = prefs();
        String saved = sp.getString(K_BASE, "");
        if (saved.isEmpty()) {
            saved = DEFAULT_BASE;
            sp.edit().putString(K_BASE, saved).apply();
        }
        // 先探测，自动选首个通的地址再加载
        loadAuto(saved);
    }

    // 把"首选 + 端点表"拼成候选地址表，在后台线程按顺序逐个探测，用第一个通的；
    // 全都不通时退回第一个候选。
    private void loadAuto(String preferred) {
        LinkedHashSet<String> cands = new LinkedHashSet<>();
        if (preferred != null && !preferred.isEmpty()) cands.add(normalize(preferred));
        for (String s : prefs().getString(K_URLS, "").split(",")) {
            if (!s.trim().isEmpty()) cands.add(normalize(s.trim()));
        }
        // Only reached when both the preferred address and the learned list are empty;
        // DEFAULT_BASE already has a scheme and no trailing slash, so it skips normalize.
        if (cands.isEmpty()) cands.add(DEFAULT_BASE);

        new Thread(() -> {
            String found = null;
            // Probes run one after another; each dead candidate can cost about 3 s (1.5 s connect
            // plus 1.5 s read) before the next is tried.
            for (String u : cands) { if (alive(u)) { found = u; break; } }   // 按优先级，首个通的
            // If nothing answers, the first candidate is still loaded, so the WebView's error
            // callbacks show the panel with a concrete reason.
            final String chosen = (found != null) ? found : cands.iterator().next();
            // The winner is saved as K_BASE so it is probed first next time; the null check skips
            // loading if onDestroy ran while probing.
            runOnUiThread(() -> { prefs().edit().putString(K_BASE, chosen).apply(); if (web != null) load(chosen); });
        }).start();
    }

    // 探测一个候选地址是否可达（到服务端 /api/lite/version）。响应码 200/401/403
    // 算服务端活着；其他响应码、连不上或超时都算死。只在非 UI 线程调用（主线程联网会崩）。
    private static boolean alive(String baseUrl) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(normalize(baseUrl) + "/api/lite/version").openConnection();
            con.setConnectTimeout(1500); con.setReadTimeout(1500);
            // Redirects are not followed, so any 3xx counts as dead.
            con.setInstanceFollowRedirects(false);
            int c = con.getResponseCode();
            // 401 and 403 mean something answered and refused access, which still proves the
            // server is running.
            return c == 200 || c == 401 || c == 403;
        } catch (Exception e) { return false; }
        finally { if (con != null) con.disconnect(); }
    }

    // 可达后异步学地址表（加载完不等它）：下次冷启动候选更全。
    private void learnEndpoints(String base) {
        new Thread(() -> {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(normalize(base) + "/api/lite/endpoints").openConnection();
                con.setConnectTimeout(2500); con.setReadTimeout(2500);
                // Any non-200 answer leaves the stored list untouched.
                if (con.getResponseCode() != 200) return;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                InputStream in = con.getInputStream();
                byte[] buf = new byte[4096]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                JSONObject j = new JSONObject(bo.toString("UTF-8"));
                LinkedHashSet<String> set = new LinkedHashSet<>();
                JSONArray lan = j.optJSONArray("lan");
                if (lan != null) for (int i = 0; i < lan.length(); i++) set.add(normalize(lan.optString(i)));
                String pub = j.optString("public", "");
                String urls = String.join(",", set);
                if (!pub.isEmpty()) urls = urls.isEmpty() ? normalize(pub) : urls + "," + normalize(pub);
                // Written only when nonempty, so an empty answer never wipes a list learned
                // earlier; empty entries from blank array items are skipped by loadAuto's split.
                if (!urls.isEmpty()) { final String u = urls; runOnUiThread(() -> prefs().edit().putString(K_URLS, u).apply()); }
            } catch (Exception e) { /* 学不到也没关系，启动不依赖它 */ }
            finally { if (con != null) con.disconnect(); }
        }).start();
    }

    private SharedPreferences prefs() { return getSharedPreferences(PREFS, MODE_PRIVATE); }
    /**
     * Converts density-independent pixels to pixels, e.g. density 2.75 gives dp(3) = round(8.25) =
     * 8.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Also fills the addr and errText fields that showErr uses, so it must run before any error
     * can be shown.
     */
    private LinearLayout buildErrBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.parseColor("#0F1115"));
        box.setPadding(dp(24), dp(24), dp(24), dp(24));

        TextView t1 = new TextView(this);
        t1.setText("连接 Meldalix 服务端");
        t1.setTextColor(Color.parseColor("#E6E9EF"));
        t1.setTextSize(20);
        t1.setGravity(Gravity.CENTER);
        box.addView(t1);

        TextView t2 = new TextView(this);
        t2.setText("填这台服务端的地址，例如 http://192.168.31.86:9230\n（手机要和服务端在同一个网络里；公网就填 https 的域名）");
        t2.setTextColor(Color.parseColor("#8A93A6"));
        t2.setTextSize(13);
        t2.setGravity(Gravity.CENTER);
        t2.setPadding(0, dp(10), 0, dp(14));
        box.addView(t2);

        addr = new EditText(this);
        addr.setSingleLine(true);
        addr.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        addr.setText(prefs().getString(K_BASE, DEFAULT_BASE));
        addr.setTextColor(Color.parseColor("#E6E9EF"));
        box.addView(addr, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Button go = new Button(this);
        go.setText("打开");
        go.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button loads the typed address directly, with no probing, after saving it as
                // the new base.
                String u = normalize(addr.getText().toString());
                if (u.isEmpty()) { showErr("地址不能空"); return; }
                prefs().edit().putString(K_BASE, u).apply();
                hideErr();
                load(u);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = dp(14);
        box.addView(go, lp);

        errText = new TextView(this);
        errText.setTextColor(Color.parseColor("#F0A33C"));
        errText.setTextSize(12);
        errText.setGravity(Gravity.CENTER);
        errText.setPadding(0, dp(16), 0, 0);
        box.addView(errText);
        return box;
    }

    // 把顶/底色应用到状态栏和导航栏；色值非法时回落到默认色。
    private void applyBars(String topHex, String bottomHex) {
        // Each color is checked before use; anything but #RRGGBB or #AARRGGBB falls back to the
        // matching default.
        final String top = norm(topHex, BAR_TOP);
        final String bottom = norm(bottomHex, BAR_BOTTOM);
        // Wrapped in runOnUiThread because the bridge calls this from a WebView background thread,
        // and window changes must happen on the UI thread.
        runOnUiThread(new Runnable() { public void run() {
            try {
                int tc = Color.parseColor(top);
                int bc = Color.parseColor(bottom);
                Window w = getWindow();
                w.setStatusBarColor(tc);
                w.setNavigationBarColor(bc);
                // The navigation bar divider color exists only from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    w.setNavigationBarDividerColor(bc);
                View dv = w.getDecorView();
                int flags = dv.getSystemUiVisibility();
                // 顶栏亮 → 顶部图标改深色；底栏亮 → 底部图标改深色
                if (isLight(tc)) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                // The light navigation bar flag exists only from API 26; on older versions the nav
                // icons keep their default look.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (isLight(bc)) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                    else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                dv.setSystemUiVisibility(flags);

            } catch (Throwable t) { /* 非法色值/系统不支持：忽略，绝不崩 */ }
        }});
    }

    private static String norm(String s, String dflt) {
        if (s == null) return dflt;
        s = s.trim();
        // An 8-digit value is read by Color.parseColor as alpha then RGB.
        return (s.matches("#[0-9a-fA-F]{6}") || s.matches("#[0-9a-fA-F]{8}")) ? s : dflt;
    }
    private static boolean isLight(int c) {
        // Weighted brightness from 0 to 1 that ignores alpha: white gives 1.0 (light), while gray
        // 128,128,128 gives about 0.502, below 0.6, so it counts as dark.
        double l = 0.299*(Color.red(c)/255.0) + 0.587*(Color.green(c)/255.0) + 0.114*(Color.blue(c)/255.0);
        return l > 0.6;
    }

    // 读取页面 .top 栏和 #rail 的背景色，经 MeldalixBars 推给系统栏。
    private void syncBarsFromPage() {
        if (web == null) return;
        // hx turns computed "rgb(255, 0, 16)" into "#ff0010", padding each part to two hex digits
        // and dropping alpha; a string it can't match passes through unchanged and norm then
        // replaces it with the default. If either element is missing nothing is sent and the bars
        // keep their current colors.
        String js =
            "(function(){try{"
          + "function hx(c){var m=/rgba?\\((\\d+)[, ]+(\\d+)[, ]+(\\d+)/.exec(c||'');"
          + "if(!m)return c;function p(n){n=('0'+(+n).toString(16));return n.slice(-2);}"
          + "return '#'+p(m[1])+p(m[2])+p(m[3]);}"
          + "var t=document.querySelector('.top'),r=document.getElementById('rail');"
          + "if(!t||!r)return;"
          + "window.MeldalixBars.set(hx(getComputedStyle(t).backgroundColor),hx(getComputedStyle(r).backgroundColor));"
          + "}catch(e){}})()";
        web.evaluateJavascript(js, null);
    }

    // 供页面 JS 调用，回传系统栏颜色
    public class BarsBridge {
        /**
         * Runs on a WebView background thread; applyBars moves the work to the UI thread.
         */
        @JavascriptInterface public void set(String topHex, String bottomHex) { applyBars(topHex, bottomHex); }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets pages start media without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        // 关闭缩放，文字缩放固定 100%
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // With no wide viewport, overview mode or zoom, pages render at device width and fixed
        // 100% text size.
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // The name registered here must match the global that the script in syncBarsFromPage
        // calls.
        web.addJavascriptInterface(new BarsBridge(), "MeldalixBars");

        // 放行 cookie（含第三方 cookie）
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // 只拦"换站"（主机变了），在系统浏览器打开；同站 / 无主机的跳转放行给 WebView。
                return openOutsideIfForeign(url);
            }
            @Override public void onPageStarted(WebView v, String url, Bitmap fav) {
                // Cleared on each navigation so an earlier failure doesn't stick to the next page.
                loadFailed = false;
                bar.setVisibility(View.VISIBLE); bar.setProgress(0);
            }
            @Override public void onPageFinished(WebView v, String url) {
                bar.setVisibility(View.GONE);
                if (!loadFailed) hideErr(); // 加载失败时保持错误框显示
                // Runs even after a failed load; if the page lacks either element the script
                // simply returns.
                syncBarsFromPage(); // 每次换页都同步系统栏颜色
                // 服务端可达（页面正常加载）→ 静默学地址表，供下次冷启动容错
                if (!loadFailed && url != null && url.contains("/lite")) {
                    String base = prefs().getString(K_BASE, "");
                    if (!base.isEmpty()) learnEndpoints(base);
                }
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Errors on subresources are ignored so a missing image doesn't replace a working
                // page with the panel.
                if (r.isForMainFrame()) {
                    loadFailed = true;
                    showErr("连不上：" + e.getDescription()
                        + "\n检查地址、手机和服务端是否同一网络、服务端是否在运行");
                }
            }
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
                // 只处理主框架（根文档）请求；子资源（favicon/CSS 等 404）不管，否则刚连上又覆盖回错误页
                if (!r.isForMainFrame()) return;
                loadFailed = true;
                String u = (r.getUrl() == null) ? "" : r.getUrl().toString();
                showErr("服务端回了 HTTP " + resp.getStatusCode() + "：" + u
                    + "\n这个地址上没有页面。只填「主机:端口」会自动进界面；要开登录页请写全 …/login");
            }
            @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
                // 证书不受信任 → 不放行连接，提示改用 http 地址
                h.cancel();
                showErr("HTTPS 证书校验失败：这台服务端的证书不被信任。\n内网请直接用 http:// …:9230 的地址");
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                bar.setProgress(p);
                // Hides the bar at 100, as onPageFinished also does.
                if (p >= 100) bar.setVisibility(View.GONE);
            }
            @Override public void onPermissionRequest(final PermissionRequest req) {
                // 授予当前站点页面请求的全部资源权限；其他来源的请求一律拒绝
                runOnUiThread(new Runnable() { public void run() {
                    String cur = (web == null) ? null : web.getUrl();
                    // Grants only when the requester's scheme, host and port match the page now
                    // shown; any mismatch or missing page URL denies.
                    if (cur != null && sameOrigin(req.getOrigin(), Uri.parse(cur))) {
                        req.grant(req.getResources());
                    } else {
                        req.deny();
                    }
                }});
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams fp) {
                // Answering the previous callback with null keeps the WebView from waiting on it
                // forever.
                if (fileCb != null) fileCb.onReceiveValue(null);
                fileCb = cb;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                try {
                    startActivityForResult(Intent.createChooser(i, "选择文件"), REQ_FILE);
                    return true;
                } catch (Exception e) {
                    // Returning false after clearing the callback tells the WebView no chooser
                    // opened.
                    fileCb = null; return false;
                }
            }
        });

        // 下载：交给系统 DownloadManager（带 cookie 与 UA），落到公共 Download/，
        // 通知栏可见进度/完成。
        web.setDownloadListener(new DownloadListener() {
            @Override public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long len) {
                try {
                    DownloadManager.Request rq = new DownloadManager.Request(Uri.parse(url));
                    // Sends the WebView's cookies for this URL so downloads behind a login carry
                    // the same session.
                    rq.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
                    rq.addRequestHeader("User-Agent", userAgent);
                    rq.setMimeType(mimetype);
                    // The file name comes from Content-Disposition, the URL or the MIME type, and
                    // is used both as the notification title and as the name in Downloads.
                    String fname = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    rq.setTitle(fname);
                    rq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    rq.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(rq);
                    Toast.makeText(MainActivity.this, "已开始下载：" + fname, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "下载失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                    // If queuing fails, the URL is handed to any app that can open it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); // 兜底
                }
            }
        });
    }

    // 同站放行（return false 给 WebView 自己跳），换站才拦去系统浏览器（return true）。
    private boolean openOutsideIfForeign(String url) {
        // With no current page the host is "", so any URL that has a host counts as foreign.
        String cur = (web.getUrl() == null) ? "" : Uri.parse(web.getUrl()).getHost();
        String nxt = Uri.parse(url).getHost();
        // URIs without a host, such as "mailto:x", stay in the WebView, as do same-host links.
        if (nxt == null || nxt.equals(cur)) return false;   // 同站/无主机 → 放行
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) { /* 忽略 */ }
        return true;                                         // 换站 → 拦截，系统浏览器打开
    }

    // 协议、主机、端口都相同才算同源
    private static boolean sameOrigin(Uri a, Uri b) {
        // a must have a scheme and host; nulls in b become the string "null" through
        // String.valueOf, which fails to match a real host.
        if (a == null || b == null || a.getHost() == null || a.getScheme() == null) return false;
        return a.getScheme().equalsIgnoreCase(String.valueOf(b.getScheme()))
            && a.getHost().equalsIgnoreCase(String.valueOf(b.getHost()))
            && portOf(a) == portOf(b);
    }
    private static int portOf(Uri u) {
        if (u.getPort() != -1) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    // 补协议（无协议则 http）+ 去尾斜杠
    static String normalize(String u) {
        if (u == null) u = "";
        u = u.trim();
        if (u.isEmpty()) return "";
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://" + u;
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    // 只填「主机:端口」时自动补 /lite；路径本就带了就原样保留，
    // 只有裸主机（path 空 / 只有 "/"）才补 /lite。
    private static String pageUrl(String u) {
        String n = normalize(u);
        if (n.isEmpty()) return "";
        try {
            Uri uri = Uri.parse(n);
            String p = uri.getPath() == null ? "" : uri.getPath();
            if (p.isEmpty() || "/".equals(p)) n = n + "/lite";
        } catch (Exception ignore) { /* 解析失败则原样 */ }
        return n;
    }

    private void load(String u) {
        web.loadUrl(pageUrl(u));
    }

    /**
     * Depends on buildErrBox having set errText and errBox.
     */
    private void showErr(String m) {
        errText.setText(m);
        errBox.setVisibility(View.VISIBLE);
        if (addr != null && addr.getText().toString().trim().isEmpty()) {
            addr.setText(prefs().getString(K_BASE, DEFAULT_BASE)); // 输入框被清空→把已存地址填回
        }
    }
    private void hideErr() { errBox.setVisibility(View.GONE); }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // Multiple picks arrive as ClipData, a single pick as getData; a cancel or empty result
        // sends null so the page's file input resets.
        if (req == REQ_FILE) {
            Uri[] r = null;
            if (res == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    r = new Uri[n];
                    for (int i = 0; i < n; i++) r[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) {
                    r = new Uri[]{ data.getData() };
                }
            }
            if (fileCb != null) fileCb.onReceiveValue(r);
            // Cleared after answering so the same callback is never answered twice.
            fileCb = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }

    @Override
    public void onBackPressed() {
        // While the error panel shows, back exits at once instead of going through WebView
        // history.
        if (errBox.getVisibility() == View.VISIBLE) { super.onBackPressed(); return; } // 错误页：退出
        if (web.canGoBack()) { web.goBack(); return; }  // WebView 有历史 → 回上一页
        // 主页（无 WebView 回退）：连按两次 2s 内才退出，防手滑误伤
        long now = System.currentTimeMillis();
        // A second press within 2000 ms exits; otherwise the time is stored and a hint is shown.
        if (now - lastBackAt < 2000) {
            super.onBackPressed(); // 第二次 → 走默认退出
        } else {
            lastBackAt = now;
            Toast.makeText(this, "再按一次返回退出", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Nulling web makes the pending loadAuto callback and the permission handler skip the
        // destroyed view.
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }
}
