/*
 * Hosts the Prime web page in one WebView and links it to the device. onCreate configures the
 * WebView, loads PAGE with an optional open parameter taken from an incoming link, and parks any
 * share intent in pendingShare until onPageFinished sets pageReady and share() runs. The page
 * calls in through Bridge to store the token and API base, start or stop WatchService, and request
 * updates; native code calls out through window.primeBack, primeOpen and primeAttach. Downloads go
 * to DownloadManager, picked files return through onActivityResult, and shared files upload on a
 * background thread.
 */
package ai.bravovio.prime;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    static final String HOST = "shell-app.example";
    /**
     * PAGE already carries a query, so extra parameters are always appended with "&".
     */
    static final String PAGE = "https://" + HOST + "/prime/?client=android";
    static final String EXTRA_LINK = "link";
    /**
     * 25L << 20 is 26,214,400 bytes; upload() aborts once its buffer grows past this.
     */
    static final long SHARE_MAX = 25L << 20;   // 上传体上限是 25 MB，出门先拦

    private static final int REQ_NOTIFY = 11;
    private static final int REQ_PICK = 12;

    /**
     * Written in onResume and onPause, read by InstallReceiver; volatile makes each write visible
     * to that reader.
     */
    static volatile boolean inFront;

    private FrameLayout root;
    private WebView web;
    /**
     * At most one file-chooser callback is held; it is answered in onActivityResult or replaced in
     * onShowFileChooser.
     */
    private ValueCallback<Uri[]> picking;
    private Intent pendingShare;     // 分享进来的内容，等页面加载完再交
    private boolean pageReady;       // 页面加载完了，可以直接交文件了

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Notifs.channels(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0A0B0E);          // 和页面同色，过渡时不闪白
        web = new WebView(this);
        web.setBackgroundColor(0xFF0A0B0E);           // 首屏别闪一下默认白
        // MATCH_PARENT for both sizes, so the WebView fills root.
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Must run after root exists, because it installs the inset listener on root.
        edgeToEdge();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportZoom(false);
        s.setTextZoom(100);                      // 选了字号，别让系统字体设置再放大一遍
        s.setMediaPlaybackRequiresUserGesture(true);
        // The default user agent gains a suffix such as " BravovioPrime/1.3.0".
        s.setUserAgentString(s.getUserAgentString() + " BravovioPrime/" + BuildInfo.VERSION);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // The bridge is visible to any page the WebView loads as window.BravovioPrime; Client keeps
        // navigation to HOST under /prime.
        web.addJavascriptInterface(new Bridge(), "BravovioPrime");
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        // The user-agent and content-length arguments are ignored.
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, cd, mime));
        // API 33+ receives back gestures through the dispatcher; older versions arrive via
        // onBackPressed, and both end in goBack.
        backHandling();

        Intent in = getIntent();
        String link = linkOf(in);
        // A link {"a":1} becomes "&open=%7B%22a%22%3A1%7D" on PAGE.
        web.loadUrl(PAGE + (link != null ? "&open=" + enc(link) : ""));
        // The share cannot be delivered yet; onPageFinished picks it up.
        if (isShare(in)) pendingShare = in;
        askNotifyOnce();
        WatchService.start(this);
    }

    private void edgeToEdge() {
        // Below API 30 the window keeps its default fitting and nothing here runs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        getWindow().setDecorFitsSystemWindows(false);
        WindowInsetsController c = getWindow().getInsetsController();
        // Clearing both light-appearance flags gives light bar icons over the dark background.
        if (c != null) c.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        // 四周让出系统栏；底部取系统栏和键盘中较高的那个。
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            Insets bars = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = ins.getInsets(WindowInsets.Type.ime());
            // With a 48 px navigation bar and an 800 px keyboard the bottom padding is 800.
            // Returning CONSUMED stops the insets reaching the WebView a second time.
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
            return WindowInsets.CONSUMED;
        });
    }

    private void backHandling() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        }
    }

    @Override
    public void onBackPressed() { goBack(); }

    private void goBack() {
        // web is null after the render process died, so the page cannot be asked.
        if (web == null) { moveTaskToBack(true); return; }
        // 页面自己能回退就交给页面；不能就退到后台。
        web.evaluateJavascript("!!(window.primeBack && window.primeBack())", v -> {
            // moveTaskToBack keeps the activity alive instead of finishing it.
            if (!"true".equals(v)) moveTaskToBack(true);
        });
    }

    private static String linkOf(Intent in) {
        String l = in == null ? null : in.getStringExtra(EXTRA_LINK);
        // Links longer than 2000 characters are rejected outright.
        if (l == null || l.length() > 2000) return null;
        // Only text that parses as a JSON object passes; "abc" or "[1]" return null.
        try { new JSONObject(l); } catch (Exception e) { return null; }
        return l;
    }

    @Override
    protected void onNewIntent(Intent in) {
        super.onNewIntent(in);
        // Later getIntent calls, such as on recreate, see the newest intent.
        setIntent(in);
        if (web == null) return;
        String link = linkOf(in);
        if (link != null) {
            // A loaded page receives the link through primeOpen as a quoted JS string; otherwise
            // the page is reloaded with the open parameter.
            if (pageReady) web.evaluateJavascript("window.primeOpen && primeOpen(" + JSONObject.quote(link) + ")", null);
            else web.loadUrl(PAGE + "&open=" + enc(link));
        }
        // Delivered at once only when the page is ready; otherwise onPageFinished does it.
        if (isShare(in)) { pendingShare = in; if (pageReady) share(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on every WebView in the process and are paired across
        // onResume and onPause.
        if (web != null) { web.onResume(); web.resumeTimers(); }
        inFront = true;
        Notifs.clearAlerts(this);
        WatchService.start(this);
        Updater.resumed(this);
    }

    @Override
    protected void onPause() {
        inFront = false;
        if (web != null) { web.onPause(); web.pauseTimers(); }
        // Persists cookies to storage before the app may be stopped.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from root before destroy.
        if (web != null) { root.removeView(web); web.destroy(); }
        super.onDestroy();
    }

    private void askNotifyOnce() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        // The flag is saved before asking, so the system prompt appears at most once, even if it
        // is dismissed or permission was already granted.
        if (Poller.prefs(this).getBoolean("asked_notify", false)) return;
        Poller.prefs(this).edit().putBoolean("asked_notify", true).apply();
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY);
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other request codes, or with no pending callback, are ignored.
        if (req != REQ_PICK || picking == null) return;
        Uri[] result = null;
        if (res == RESULT_OK && data != null) {
            List<Uri> all = new ArrayList<>();
            ClipData cd = data.getClipData();
            // Multiple picks arrive as ClipData and a single pick as getData; a cancel leaves
            // result null.
            if (cd != null) for (int i = 0; i < cd.getItemCount(); i++) all.add(cd.getItemAt(i).getUri());
            else if (data.getData() != null) all.add(data.getData());
            result = all.toArray(new Uri[0]);
        }
        // Every chooser callback must be answered once; null tells the page nothing was chosen.
        picking.onReceiveValue(result);
        picking = null;
    }

    /** 只收 https，交给系统下载器落进「灵壳」文件夹。 */
    private void download(String url, String disposition, String mime) {
        Uri u = Uri.parse(url);
        // Non-https URLs are dropped without notice.
        if (!"https".equals(u.getScheme())) return;
        String name = fileName(disposition);
        if (name == null) name = URLUtil.guessFileName(url, disposition, mime);
        // Each run of \ / : * ? " < > | becomes one underscore, so "a/b:c.pdf" becomes
        // "a_b_c.pdf".
        name = name.replaceAll("[\\\\/:*?\"<>|]+", "_");
        try {
            String where = "下载/灵壳/";
            DownloadManager.Request req = new DownloadManager.Request(u)
                    .setTitle(name).setDescription("灵壳 · 文件 · 点开查看")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // If the 灵壳 subfolder can't be used, the file goes to Downloads directly and the toast
            // text is adjusted.
            try { req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "灵壳/" + name); }
            catch (Exception e) { req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name); where = "下载/"; }
            // Generic octet-stream is left for DownloadManager to work out.
            if (mime != null && !mime.isEmpty() && !"application/octet-stream".equals(mime)) req.setMimeType(mime);
            getSystemService(DownloadManager.class).enqueue(req);
            Toast.makeText(this, "正在存「" + name + "」到 " + where + "，下完点通知打开", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // If enqueueing fails, the URL is handed to another app instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        }
    }

    /**
     * Reads only the filename*= form; a plain filename= yields null so download() falls back to
     * guessFileName. For "filename*=UTF-8''a%20b.txt", skipping ten characters gives
     * "UTF-8''a%20b.txt", cutting after '' gives "a%20b.txt", and decoding gives "a b.txt".
     */
    static String fileName(String disposition) {
        if (disposition == null) return null;
        int i = disposition.indexOf("filename*=");
        if (i < 0) return null;
        String v = disposition.substring(i + 10).split(";")[0].trim();
        int q = v.indexOf("''");
        if (q >= 0) v = v.substring(q + 2);
        // "+" is pre-escaped to %2B so URLDecoder keeps it as a literal plus rather than a space.
        try { v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"); }
        catch (Exception e) { return null; }
        return v.isEmpty() ? null : v;
    }

    private static boolean isShare(Intent in) {
        if (in == null) return false;
        String a = in.getAction();
        return Intent.ACTION_SEND.equals(a) || Intent.ACTION_SEND_MULTIPLE.equals(a);
    }

    /**
     * 把分享进来的东西接住：文件逐个上传给灵壳，
     * 再连同标题和正文一起交给页面；没传上去的只提示，正文照给。
     */
    private void share() {
        // pendingShare is cleared first, so a share posted from both onNewIntent and
        // onPageFinished is handled only once.
        Intent in = pendingShare; pendingShare = null;
        if (in == null) return;
        // The handled share is not kept as the intent, so a recreate does not upload it again.
        if (in == getIntent()) setIntent(new Intent(in).setAction(Intent.ACTION_MAIN));
        // With no stored token the share is dropped after the toast; pendingShare is already null.
        if (Poller.token(this).isEmpty()) { Toast.makeText(this, "先登录灵壳，再分享过来", Toast.LENGTH_LONG).show(); return; }

        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) {
            ArrayList<Uri> all = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (all != null) uris.addAll(all);
        } else {
            Uri u = in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (u != null) uris.add(u);
        }
        String subject = in.getStringExtra(Intent.EXTRA_SUBJECT);
        CharSequence txt = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Subject "Title" and text "body" join as "Title\nbody"; leading and trailing whitespace
        // is trimmed.
        String joined = ((subject != null ? subject + "\n" : "")
                + (txt != null ? txt : "")).trim();

        String mime = in.getType();
        if (!uris.isEmpty())
            Toast.makeText(this, "正在把 " + uris.size() + " 个文件交给灵壳…", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            JSONArray got = new JSONArray();
            String failed = "";
            // Only the last error message is kept, and shared files beyond the eighth are never
            // uploaded.
            for (Uri u : uris.subList(0, Math.min(8, uris.size()))) {   // 封顶 8 个
                try { got.put(upload(u, mime)); }
                catch (Exception e) { failed = e.getMessage() != null ? e.getMessage() : e.toString(); }   // 没传上去的只记下原因，正文照给
            }
            // Copied into an effectively final local so the UI lambda can capture it.
            String fail = failed;
            runOnUiThread(() -> {
                if (!fail.isEmpty())
                    Toast.makeText(this, "有文件没传上去：" + fail, Toast.LENGTH_LONG).show();
                // The file list is sent as a JSON-encoded string, not an array, together with the
                // joined text.
                if (web != null)
                    web.evaluateJavascript("window.primeAttach && primeAttach("
                                    + JSONObject.quote(got.toString()) + "," + JSONObject.quote(joined) + ")",
                            null);
            });
        }, "prime-share").start();
    }

    /** 在后台线程上跑：把内容读进内存，再上传到 files 接口。 */
    private JSONObject upload(Uri u, String intentMime) throws Exception {
        // MIME order: content resolver type, then the intent type if it has no wildcard, then
        // application/octet-stream.
        String mime = getContentResolver().getType(u);
        if (mime == null) mime = (intentMime != null && !intentMime.contains("*")) ? intentMime : "application/octet-stream";
        String name = "file";
        // A missing or failed display-name lookup leaves the name as "file".
        try (Cursor c = getContentResolver().query(u, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = c.getString(0);
        } catch (Exception ignored) {}

        // 25 MB 封顶，超了就拒，不把整个文件读进内存。
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = getContentResolver().openInputStream(u)) {
            if (in == null) throw new Exception("读不到「" + name + "」");
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
                // The check follows each write, so at most SHARE_MAX plus one 64 KB chunk is held
                // before aborting.
                if (buf.size() > SHARE_MAX) throw new Exception("「" + name + "」超过 25 MB");
            }
        }

        HttpURLConnection con = (HttpURLConnection) new URL(Poller.api(this) + "files").openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(60000); con.setUseCaches(false);
        con.setRequestMethod("POST"); con.setDoOutput(true);
        // The body size is known in advance, so it streams with a fixed Content-Length.
        con.setFixedLengthStreamingMode(buf.size());
        con.setRequestProperty("Authorization", "Bearer " + Poller.token(this));
        // Header values need ASCII, so the name is URL-encoded; "a b.txt" is sent as "a%20b.txt".
        con.setRequestProperty("X-File-Name", enc(name));
        con.setRequestProperty("Content-Type", mime);
        con.setRequestProperty("User-Agent", "BravovioPrime/" + BuildInfo.VERSION + " (Android; share)");
        try {
            try (OutputStream out = con.getOutputStream()) { buf.writeTo(out); }
            int code = con.getResponseCode();
            // Any non-200 reply becomes an exception carrying the name and status code, which share()
            // reports.
            if (code != 200) throw new Exception("「" + name + "」上传失败 " + code);
            JSONObject got = new JSONObject(Poller.read(con.getInputStream()));
            // A reply without a "file" object throws a JSON exception, which counts as a failed
            // upload.
            return got.getJSONObject("file");   // 服务端返回的文件描述
        } finally {
            con.disconnect();
        }
    }

    private static String enc(String s) {
        // "a b+c" encodes as "a%20b%2Bc"; an encoding failure returns an empty string.
        try { return URLEncoder.encode(s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return ""; }
    }

    /** 交给系统去打开。 */
    private void external(Uri u) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (Exception ignored) {}
    }

    final class Bridge {
        @JavascriptInterface public String version() { return BuildInfo.VERSION; }

        @JavascriptInterface public void setToken(String token, String api) {
            if (token == null || token.isEmpty()) return;
            Uri au = Uri.parse(api == null ? "" : api);
            // Any api that is not https, not on HOST, or not ending in "/prime/api/" is replaced
            // by the default base on HOST.
            if (!"https".equals(au.getScheme()) || !HOST.equals(au.getHost()) || !api.endsWith("/prime/api/"))
                api = "https://" + HOST + "/prime/api/";
            // Compared before saving; only a new token resets "latest" to -1.
            boolean changed = !token.equals(Poller.token(MainActivity.this));
            Poller.prefs(MainActivity.this).edit().putString("token", token).putString("api", api).apply();
            if (changed) Poller.prefs(MainActivity.this).edit().putLong("latest", -1).apply();
            runOnUiThread(() -> WatchService.start(MainActivity.this));
        }

        @JavascriptInterface public void clearToken() {
            // Logging out removes the token, resets "latest", stops WatchService and clears
            // alerts.
            Poller.prefs(MainActivity.this).edit().remove("token").putLong("latest", -1).apply();
            runOnUiThread(() -> { WatchService.stop(MainActivity.this); Notifs.clearAlerts(MainActivity.this); });
        }

        @JavascriptInterface public void update(String url, String sha) {
            // url and sha are passed to Updater.install as given, on the UI thread.
            runOnUiThread(() -> Updater.install(MainActivity.this, url, sha));
        }

        @JavascriptInterface public boolean notifyPermitted() { return Notifs.permitted(MainActivity.this); }

        @JavascriptInterface public void openNotifySettings() {
            runOnUiThread(() -> startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
        }
    }

    final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
            // A URL without a path is treated as an empty path.
            Uri u = req.getUrl(); String path = u.getPath() == null ? "" : u.getPath();
            if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) {
                // File API links open in another app unless they carry download=1, which keeps
                // them in the WebView.
                if (path.startsWith("/prime/api/files/") && !"1".equals(u.getQueryParameter("download"))) { external(u); return true; }
                if (path.startsWith("/prime/api/")) return false;
                // Only "/prime" itself or paths under "/prime/" stay in the WebView; "/primex"
                // goes outside.
                if (path.equals("/prime") || path.startsWith("/prime/")) return false;
            }
            external(u); return true;   // 桥只交给自己的页面；别处的链接，让系统决定谁来开
        }

        @Override public void onPageFinished(WebView v, String url) {
            // Once set, pageReady lets onNewIntent hand links and shares straight to the page.
            pageReady = true;
            CookieManager.getInstance().flush();
            if (pendingShare == null) return;
            // The share runs 1200 ms later on the UI thread.
            v.postDelayed(MainActivity.this::share, 1200);   // 稍等页面脚本就绪再交
        }

        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // web is set to null so goBack and the lifecycle methods skip the dead view; recreate
            // builds a fresh activity.
            root.removeView(web); web.destroy(); web = null;
            recreate();
            // Returning true reports the crash as handled, so the app process keeps running.
            return true;
        }
    }

    final class Chrome extends WebChromeClient {
        @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // Any earlier callback is answered with null before a new one replaces it.
            if (picking != null) picking.onReceiveValue(null);
            picking = cb;
            Intent in = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try { startActivityForResult(Intent.createChooser(in, "发送文件给灵壳"), REQ_PICK); return true; }
            catch (Exception e) { picking = null; return false; }
        }
    }
}
