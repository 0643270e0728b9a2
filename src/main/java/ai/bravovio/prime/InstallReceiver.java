/*
 * Handles status broadcasts from an app-update install session. When the installer needs the
 * user's confirmation, the supplied confirmation intent is started directly if MainActivity is in
 * front, otherwise wrapped in a tappable notification. Success stays silent; any other outcome is
 * reported through Updater.say as a cancel or failure message.
 */
package ai.bravovio.prime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** 灵壳更新的安装会话反馈：要确认就叫到脸前，别就发条能点的通知。 */
public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // An intent without a status extra is treated as STATUS_FAILURE, so it falls into the
        // failure message branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // inFront is set only in MainActivity.onResume and cleared in onPause, so a
                // confirmation arriving while the app is hidden goes to a notification rather than
                // a background activity start.
                if (MainActivity.inFront) {
                    ctx.startActivity(confirm);
                } else {
                    Notification n = new Notification.Builder(ctx, "info")
                            .setSmallIcon(R.drawable.ic_stat_prime)
                            .setColor(0xFF6FE3C4)
                            .setContentTitle("灵壳更新已下载")
                            .setContentText("点这里确认安装。")
                            .setContentIntent(PendingIntent.getActivity(ctx, 9, confirm,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .setAutoCancel(true)
                            .build();
                    // Notification id 3 and PendingIntent request code 9 are fixed, so a later
                    // confirmation replaces the earlier one, and FLAG_UPDATE_CURRENT swaps in the
                    // newest confirm intent.
                    ctx.getSystemService(NotificationManager.class).notify(3, n);
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // STATUS_FAILURE_ABORTED gets the cancel text; other failures show the installer's
            // message, or "安装器返回 " plus the numeric status when the message is null.
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Updater.say(ctx.getApplicationContext(),
                    status == PackageInstaller.STATUS_FAILURE_ABORTED ? "已取消更新"
                            : "更新没有完成：" + (msg == null ? "安装器返回 " + status : msg));
        }
    }
}
