/*
 * Notification channels and alert notifications. "info" carries InstallReceiver's update notice,
 * "alerts" the server's alerts; an alert's tap opens MainActivity with its "open" object as the
 * link extra.
 */
package ai.bravovio.prime;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.json.JSONObject;

final class Notifs {

    static void channels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("info", "灵壳消息", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new NotificationChannel("alerts", "灵壳提醒", NotificationManager.IMPORTANCE_HIGH));
    }

    /** 一条提醒一个通知，点开带着它的 open 回灵壳。 */
    static void alert(Context ctx, JSONObject a) {
        int id = a.optInt("id");
        Intent open = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        JSONObject link = a.optJSONObject("open");
        if (link != null) open.putExtra(MainActivity.EXTRA_LINK, link.toString());
        Notification n = new Notification.Builder(ctx, "alerts")
                .setSmallIcon(R.drawable.ic_stat_prime)
                .setColor(0xFF6FE3C4)
                .setContentTitle(a.optString("title"))
                .setContentText(a.optString("text"))
                // The alert id is the request code, so each notification keeps its own link.
                .setContentIntent(PendingIntent.getActivity(ctx, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build();
        ctx.getSystemService(NotificationManager.class).notify("alert", id, n);
    }

    /** 只清提醒；更新的通知（3 号）留着。 */
    static void clearAlerts(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (StatusBarNotification s : nm.getActiveNotifications())
            if ("alert".equals(s.getTag())) nm.cancel(s.getTag(), s.getId());
    }

    static boolean permitted(Context ctx) {
        return ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
}
