/*
 * The start, not a test: runs the app under Robolectric, its Android host here, against the
 * stand-in server. mvn -B -q test -Dtest=Launch [-Dprime.token=… -Dprime.api=…
 * -Dprime.link=<JSON object> | -Dprime.share=FILE[,FILE…] -Dprime.text=… -Dprime.seconds=5]
 */
package ai.bravovio.prime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 和页面的 setToken 一样：新 token，提醒从头记基线
        Poller.prefs(app).edit().putString("token", System.getProperty("prime.token", "launch-token"))
                .putString("api", System.getProperty("prime.api", "http://127.0.0.1:8090/prime/api/"))
                .putLong("latest", -1).apply();

        Intent in = new Intent(app, MainActivity.class);
        String link = System.getProperty("prime.link"), share = System.getProperty("prime.share");
        if (link != null) {
            in.putExtra(MainActivity.EXTRA_LINK, link);          // as an alert's tap
        } else if (share != null) {                             // as another app's share
            ArrayList<Uri> uris = new ArrayList<>();
            for (String f : share.split(",")) uris.add(Uri.fromFile(new File(f).getAbsoluteFile()));
            in.setAction(uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND).setType("*/*");
            if (uris.size() > 1) in.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            else in.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            if (System.getProperty("prime.text") != null) in.putExtra(Intent.EXTRA_TEXT, System.getProperty("prime.text"));
        } else {
            in.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, in).setup().get();
        WebView web = JobsTest.web(a);

        // The host's part: the page finishes loading, and the service the app started is created.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        ServiceController<WatchService> watch = null;
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
            if (watch == null) watch = Robolectric.buildService(WatchService.class, s).create();
            watch.withIntent(s).startCommand(0, 1);
        }

        // The main looper runs in step with real time; what the app sends the page or shows is noted.
        StringBuilder js = new StringBuilder(), toasts = new StringBuilder();
        String lastJs = null; int shown = 0;
        long start = System.currentTimeMillis(), at = start;
        long end = start + 1000L * Long.parseLong(System.getProperty("prime.seconds", "5"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - at));
            at = now;
            String j = shadowOf(web).getLastEvaluatedJavascript();
            if (j != null && !j.equals(lastJs)) js.append("  ").append(lastJs = j).append('\n');
            if (ShadowToast.shownToastCount() > shown) {
                shown = ShadowToast.shownToastCount();
                toasts.append("  ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            }
        }
        if (watch != null) watch.destroy();

        System.out.println("Loaded: " + shadowOf(web).getLastLoadedUrl());
        System.out.print("JavaScript:\n" + js + "Toasts:\n" + toasts + "Notifications:\n");
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("  " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
