/*
 * Stands in for the 灵壳 server, which can't be had here: the API in shared/NOTES.md, in memory,
 * on 127.0.0.1. Run: java stubs/PrimeServer.java [port]  (default 8090; 0 picks a free port; the
 * port it listens on is printed). Alerts arise here by POST {api}alerts with a form body.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrimeServer {

    record Stored(String name, String type, byte[] body) {}

    static final Map<String, Stored> files = new HashMap<>();   // handlers run one at a time
    static final List<String> alerts = new ArrayList<>();   // JSON objects; the id is the place + 1

    public static void main(String[] args) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 0 ? Integer.parseInt(args[0]) : 8090), 0);
        s.createContext("/prime/api/", x -> {
            try { handle(x); } catch (Exception e) { reply(x, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
        });
        s.start();
        System.out.println("PrimeServer listening on port " + s.getAddress().getPort());
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/prime/api/".length());
        String method = x.getRequestMethod();
        String auth = x.getRequestHeaders().getFirst("Authorization");
        boolean authorized = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
        if (method.equals("POST") && path.equals("files")) {
            if (!authorized) { reply(x, 401, "text/plain", new byte[0]); return; }
            String type = x.getRequestHeaders().getFirst("Content-Type");
            String name = x.getRequestHeaders().getFirst("X-File-Name");
            Stored f = new Stored(name == null ? "file" : URLDecoder.decode(name, StandardCharsets.UTF_8),
                    type == null ? "application/octet-stream" : type, x.getRequestBody().readAllBytes());
            String id = Integer.toString(files.size() + 1);
            files.put(id, f);
            String url = "http://" + x.getRequestHeaders().getFirst("Host") + "/prime/api/files/" + id;
            json(x, "{\"file\":{\"id\":" + quote(id) + ",\"name\":" + quote(f.name) + ",\"size\":" + f.body.length
                    + ",\"type\":" + quote(f.type) + ",\"url\":" + quote(url) + "}}");
        } else if (method.equals("GET") && path.startsWith("files/") && files.containsKey(path.substring(6))) {
            Stored f = files.get(path.substring(6));
            x.getResponseHeaders().set("Content-Disposition", "attachment; filename*=UTF-8''"
                    + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20"));
            reply(x, 200, f.type, f.body);
        } else if (method.equals("GET") && path.equals("alerts")) {
            if (!authorized) { reply(x, 401, "text/plain", new byte[0]); return; }
            String q = x.getRequestURI().getRawQuery();
            long after = Long.parseLong(form(q == null ? "" : q).getOrDefault("after", "0"));
            List<String> newer = new ArrayList<>();
            for (int i = (int) Math.max(0, after); i < alerts.size(); i++) newer.add(alerts.get(i));
            // The latest id there is, or after itself when there is none.
            json(x, "{\"latest\":" + (alerts.isEmpty() ? after : alerts.size())
                    + ",\"alerts\":[" + String.join(",", newer) + "]}");
        } else if (method.equals("POST") && path.equals("alerts")) {
            Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            alerts.add("{\"id\":" + (alerts.size() + 1) + ",\"title\":" + quote(f.getOrDefault("title", ""))
                    + ",\"text\":" + quote(f.getOrDefault("text", ""))
                    + (f.containsKey("open") ? ",\"open\":" + f.get("open") : "") + "}");
            json(x, "{\"id\":" + alerts.size() + "}");
        } else {
            reply(x, 404, "text/plain", new byte[0]);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void json(HttpExchange x, String body) throws IOException {
        reply(x, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) x.getResponseBody().write(body);
        x.close();
    }
}
