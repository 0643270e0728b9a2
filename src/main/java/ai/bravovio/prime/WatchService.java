/*
 * Polls the server for alerts while a token is stored: once at start, then every minute, on its
 * own thread. MainActivity starts it on create, resume and login, and stops it on logout.
 */
package ai.bravovio.prime;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WatchService extends Service {

    private ScheduledExecutorService timer;

    static void start(Context ctx) {
        try { ctx.startService(new Intent(ctx, WatchService.class)); }
        catch (IllegalStateException e) {}   // 在后台时系统不让起；回到前台 onResume 再起
    }

    static void stop(Context ctx) { ctx.stopService(new Intent(ctx, WatchService.class)); }

    @Override
    public int onStartCommand(Intent in, int flags, int startId) {
        // 没登录就不用盯着。
        if (Poller.token(this).isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        // A repeated start keeps the running timer.
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor();
            timer.scheduleWithFixedDelay(() -> {
                try { Poller.poll(this); } catch (Exception ignored) {}   // 这次没问到，下一分钟再问
            }, 0, 1, TimeUnit.MINUTES);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent in) { return null; }
}
