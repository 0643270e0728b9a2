/*
 * The app's stored state and the alert poll. prefs keeps the token, the API base, the newest alert
 * id seen ("latest", -1 right after a login) and whether notification permission was asked; poll
 * runs on WatchService's thread and hands new alerts to Notifs.
 */
package ai.bravovio.prime;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

final class Poller {

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("prime", Context.MODE_PRIVATE);
    }

    static String token(Context ctx) { return prefs(ctx).getString("token", ""); }

    static String api(Context ctx) {
        return prefs(ctx).getString("api", "https://" + MainActivity.HOST + "/prime/api/");
    }

    /** 整个读完当 UTF-8 文本；minSdk 26 没有 readAllBytes。 */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream i = in) {
            byte[] b = new byte[8192]; int n;
            while ((n = i.read(b)) > 0) buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    /** 问一次新提醒；刚登录（latest 为 -1）只记下基线，旧的不补发。 */
    static void poll(Context ctx) throws Exception {
        long latest = prefs(ctx).getLong("latest", -1);
        HttpURLConnection con = (HttpURLConnection) new URL(api(ctx) + "alerts?after=" + latest).openConnection();
        con.setConnectTimeout(15000); con.setReadTimeout(30000); con.setUseCaches(false);
        con.setRequestProperty("Authorization", "Bearer " + token(ctx));
        con.setRequestProperty("User-Agent", "BravovioPrime/" + BuildInfo.VERSION + " (Android; watch)");
        try {
            // Any reply but 200 leaves "latest" as it was, so the next poll asks again.
            if (con.getResponseCode() != 200) return;
            JSONObject got = new JSONObject(read(con.getInputStream()));
            JSONArray alerts = got.optJSONArray("alerts");
            if (latest >= 0 && alerts != null)
                for (int i = 0; i < alerts.length(); i++) Notifs.alert(ctx, alerts.getJSONObject(i));
            prefs(ctx).edit().putLong("latest", got.getLong("latest")).apply();
        } finally {
            con.disconnect();
        }
    }
}
