package ai.bravovio.prime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The twelve jobs of shared/NOTES.md, through MainActivity as the app joins it, against stubs/PrimeServer.java. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    static Process server;
    static String api;

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PrimeServer.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        api = "http://127.0.0.1:" + line.replaceAll("\\D", "") + "/prime/api/";
    }

    @AfterClass
    public static void stopServer() { server.destroy(); }

    // 1. Open
    @Test
    public void opensPageWithBridgeAsksNotifyOnceAndWatches() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        WebView web = web(c.get());
        assertEquals(MainActivity.PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" BravovioPrime/1.3.0"));
        assertNotNull(bridge(c.get()));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf(open(launch())).getLastRequestedPermission());
        assertEquals(WatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        c.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
    }

    // 2. Open a link
    @Test
    public void linkOpensPageThenGoesToPrimeOpen() {
        MainActivity a = open(launch().putExtra(MainActivity.EXTRA_LINK, "{\"a\":1}"));
        assertEquals(MainActivity.PAGE + "&open=%7B%22a%22%3A1%7D", shadowOf(web(a)).getLastLoadedUrl());
        pageLoaded(a);
        a.onNewIntent(launch().putExtra(MainActivity.EXTRA_LINK, "{\"b\":2}"));
        assertEquals("window.primeOpen && primeOpen(\"{\\\"b\\\":2}\")", shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void linkMustBeJsonObjectOfAtMost2000Chars() {
        String at2000 = "{\"a\":\"" + "x".repeat(1992) + "\"}";
        assertEquals(MainActivity.PAGE, loaded(launch().putExtra(MainActivity.EXTRA_LINK, "[1]")));
        assertEquals(MainActivity.PAGE, loaded(launch().putExtra(MainActivity.EXTRA_LINK, at2000 + " ")));
        assertTrue(loaded(launch().putExtra(MainActivity.EXTRA_LINK, at2000)).contains("&open="));
    }

    // 3. Share
    @Test
    public void shareUploadsFilesThenAttachesText() throws Exception {
        login(api);
        MainActivity a = open(share(file(3), file(5)).putExtra(Intent.EXTRA_TEXT, "看看"));
        pageLoaded(a);
        assertEquals("正在把 2 个文件交给灵壳…", ShadowToast.getTextOfLatestToast());
        JSONArray args = attached(a);
        JSONArray files = new JSONArray(args.getString(0));
        assertEquals(3, files.getJSONObject(0).getInt("size"));
        assertEquals(5, files.getJSONObject(1).getInt("size"));
        assertEquals("看看", args.getString(1));
    }

    @Test
    public void shareWithoutTokenUploadsNothing() throws Exception {
        MainActivity a = open(share(file(3)));
        pageLoaded(a);
        assertEquals("先登录灵壳，再分享过来", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void failedUploadsAreToldAndTextStillGoes() throws Exception {
        login(api + "nowhere/");
        MainActivity a = open(share(file(3)).putExtra(Intent.EXTRA_TEXT, "正文"));
        pageLoaded(a);
        assertEquals("[]", attached(a).getString(0));
        assertEquals("正文", attached(a).getString(1));
        assertEquals("有文件没传上去：「file」上传失败 404", ShadowToast.getTextOfLatestToast());

        File big = File.createTempFile("big", ".bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(MainActivity.SHARE_MAX + 1); }
        web(a).evaluateJavascript(null, null);   // clears the last script seen
        a.onNewIntent(share(Uri.fromFile(big)));
        attached(a);
        assertEquals("有文件没传上去：「file」超过 25 MB", ShadowToast.getTextOfLatestToast());

        Uri broken = Uri.parse("content://elsewhere/broken");   // a read error that has no message
        shadowOf(a.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override public int read() throws IOException { throw new IOException(); }
        });
        web(a).evaluateJavascript(null, null);
        a.onNewIntent(share(broken));
        attached(a);
        assertEquals("有文件没传上去：java.io.IOException", ShadowToast.getTextOfLatestToast());
    }

    // 4. Pick files
    @Test
    public void pickedFilesGoBackToPage() {
        MainActivity a = open(launch());
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        Intent several = new Intent();
        several.setClipData(new ClipData("f", new String[]{"*/*"}, new ClipData.Item(Uri.parse("content://x/1"))));
        several.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        Intent[] results = {several, new Intent().setData(Uri.parse("content://x/3")), null};
        for (Intent data : results) {
            assertTrue(chrome.onShowFileChooser(web(a), got::add, new Params()));
            Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            shadowOf(a).receiveResult(chooser, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
        assertEquals(2, got.get(0).length);
        assertEquals(Uri.parse("content://x/3"), got.get(1)[0]);
        assertNull(got.get(2));
    }

    // 5. Download
    @Test
    public void httpsDownloadGoesToDownloadsFolder() {
        MainActivity a = open(launch());
        DownloadListener dl = shadowOf(web(a)).getDownloadListener();
        dl.onDownloadStart("http://" + MainActivity.HOST + "/a.pdf", "", null, "application/pdf", 1);
        dl.onDownloadStart("https://" + MainActivity.HOST + "/prime/api/files/1?download=1", "",
                "attachment; filename*=UTF-8''%E6%8A%A5%E5%91%8A%3Aa%2Fb.pdf", "application/pdf", 1);
        var dm = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        var req = shadowOf(dm.getRequest(0));
        assertEquals("报告_a_b.pdf", req.getTitle());
        assertTrue(req.getDestination().getPath().endsWith("/Download/灵壳/报告_a_b.pdf"));
        assertNull(MainActivity.fileName("attachment; filename=\"b.pdf\""));
    }

    // 6. Link policy
    @Test
    public void ownPagesStayOtherLinksGoOut() {
        MainActivity a = open(launch());
        String own = "https://" + MainActivity.HOST;
        assertFalse(leaves(a, own + "/prime/chat/1"));
        assertFalse(leaves(a, own + "/prime/api/files/7?download=1"));
        assertTrue(leaves(a, own + "/prime/api/files/7"));
        assertEquals(own + "/prime/api/files/7", shadowOf(a).getNextStartedActivity().getDataString());
        assertTrue(leaves(a, own + "/primex"));
        assertTrue(leaves(a, "https://other.example/prime/"));
    }

    // 7. Back
    @Test
    public void backAsksThePageFirst() {
        MainActivity a = open(launch());
        a.onBackPressed();
        assertEquals("!!(window.primeBack && window.primeBack())", shadowOf(web(a)).getLastEvaluatedJavascript());
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        a.onBackPressed();
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(a).isTaskMovedToBack());
    }

    // 8. Login state
    @Test
    public void bridgeLogsInAndOut() {
        MainActivity a = open(launch());
        while (shadowOf(app).getNextStartedService() != null) { }
        MainActivity.Bridge b = bridge(a);
        b.setToken("t1", "https://" + MainActivity.HOST + "/v2/prime/api/");
        assertEquals("t1", Poller.token(a));
        assertEquals("https://" + MainActivity.HOST + "/v2/prime/api/", Poller.api(a));
        assertEquals(-1, Poller.prefs(a).getLong("latest", 0));
        assertNotNull(shadowOf(app).getNextStartedService());
        b.clearToken();
        assertEquals("", Poller.token(a));
        assertEquals(WatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("1.3.0", b.version());
        shadowOf(nm).setNotificationsEnabled(false);
        assertFalse(b.notifyPermitted());
        b.openNotifySettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void setTokenChecksApiAndKeepsBaselineForSameToken() {
        MainActivity.Bridge b = bridge(open(launch()));
        b.setToken("t1", "http://" + MainActivity.HOST + "/prime/api/");
        assertEquals("https://" + MainActivity.HOST + "/prime/api/", Poller.api(app));
        Poller.prefs(app).edit().putLong("latest", 5).apply();
        b.setToken("t1", null);
        assertEquals(5, Poller.prefs(app).getLong("latest", 0));
        b.setToken("", null);
        assertEquals("t1", Poller.token(app));
    }

    // 9. Watch for alerts
    @Test
    public void watchPostsOnlyNewAlertsAndResumeClearsThem() throws Exception {
        assertTrue(shadowOf(Robolectric.buildService(WatchService.class).create().startCommand(0, 1).get()).isStoppedBySelf());
        login(api);
        Notifs.channels(app);
        post("alerts", "application/x-www-form-urlencoded", "title=old".getBytes(StandardCharsets.UTF_8));
        Poller.poll(app);
        assertEquals(0, shadowOf(nm).size());
        post("alerts", "application/x-www-form-urlencoded",
                "title=新回复&text=有人回你了&open={\"chat\":\"42\"}".getBytes(StandardCharsets.UTF_8));
        var watch = Robolectric.buildService(WatchService.class).create().startCommand(0, 1);
        await(() -> shadowOf(nm).size() == 1);
        watch.destroy();
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新回复", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("有人回你了", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("{\"chat\":\"42\"}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_LINK));

        MainActivity.inFront = false;
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        open(launch());
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getNotification(3));
    }

    // 10. Update
    @Test
    public void updateCommitsCheckedDownloadToInstallReceiver() throws Exception {
        byte[] apk = "apk".getBytes(StandardCharsets.UTF_8);
        String url = upload(apk);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge(open(launch())).update(url, String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(apk))));
        // Robolectric's installer sends its status without extras: InstallReceiver reads that as a failure.
        await(() -> "更新没有完成：安装器返回 1".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void updateWaitsForPermissionAndAbandonsWrongSha() throws Exception {
        String url = upload("apk".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        bridge(c.get()).update(url, "00");
        Intent settings = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ai.bravovio.prime", settings.getDataString());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        await(() -> "更新没下载好：校验值对不上".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    // 11. Install outcome
    @Test
    public void confirmationStartsInFrontElseNotifies() {
        MainActivity.inFront = true;
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertEquals("confirm", shadowOf(app).getNextStartedActivity().getAction());
        MainActivity.inFront = false;
        install(PackageInstaller.STATUS_PENDING_USER_ACTION, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("灵壳更新已下载", shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void outcomeMessages() {
        install(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("已取消更新", ShadowToast.getTextOfLatestToast());
        install(PackageInstaller.STATUS_FAILURE, "空间不够");
        assertEquals("更新没有完成：空间不够", ShadowToast.getTextOfLatestToast());
        install(PackageInstaller.STATUS_FAILURE_STORAGE, null);
        assertEquals("更新没有完成：安装器返回 6", ShadowToast.getTextOfLatestToast());
        install(PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    // 12. WebView crash
    @Test
    public void deadRendererRecreatesActivity() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        WebView dead = web(c.get());
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(dead, web(c.get()));
        assertEquals(MainActivity.PAGE, shadowOf(web(c.get())).getLastLoadedUrl());
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    Intent launch() { return new Intent(app, MainActivity.class); }

    MainActivity open(Intent in) { return Robolectric.buildActivity(MainActivity.class, in).setup().get(); }

    String loaded(Intent in) { return shadowOf(web(open(in))).getLastLoadedUrl(); }

    static MainActivity.Bridge bridge(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("BravovioPrime");
    }

    void login(String base) { Poller.prefs(app).edit().putString("token", "t").putString("api", base).apply(); }

    /** The host's part: the page finished loading, and the share's 1.2 s wait has passed. */
    static void pageLoaded(MainActivity a) {
        shadowOf(web(a)).getWebViewClient().onPageFinished(web(a), MainActivity.PAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    Intent share(Uri... files) {
        ArrayList<Uri> list = new ArrayList<>(List.of(files));
        return launch().setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
    }

    static Uri file(int size) throws Exception {
        File f = File.createTempFile("share", ".txt");
        Files.write(f.toPath(), new byte[size]);
        return Uri.fromFile(f);
    }

    /** The arguments of the primeAttach call the share ends in. */
    static JSONArray attached(MainActivity a) throws Exception {
        await(() -> shadowOf(web(a)).getLastEvaluatedJavascript() != null);
        String js = shadowOf(web(a)).getLastEvaluatedJavascript();
        return new JSONArray("[" + js.substring("window.primeAttach && primeAttach(".length(), js.length() - 1) + "]");
    }

    boolean leaves(MainActivity a, String url) {
        WebViewClient client = shadowOf(web(a)).getWebViewClient();
        return client.shouldOverrideUrlLoading(web(a), (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, args) -> Uri.parse(url)));
    }

    void install(int status, String message) {
        app.sendBroadcast(new Intent(app, InstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).putExtra(Intent.EXTRA_INTENT, new Intent("confirm")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until what other threads post to it has come. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static String upload(byte[] body) throws Exception {
        return new JSONObject(post("files", "application/vnd.android.package-archive", body)).getJSONObject("file").getString("url");
    }

    static String post(String path, String type, byte[] body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(api + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Authorization", "Bearer t");
        con.setRequestProperty("Content-Type", type);
        try (OutputStream out = con.getOutputStream()) { out.write(body); }
        return Poller.read(con.getInputStream());
    }

    static final class Params extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[0]; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
