// Stand-in for the portal/user server (Consts.SERVICE_BASE_URL, "basic_server_path" in assets/www/qinglight_servers.json).
// A user is known by its token (header "Authorization: UserToken <token>") and kept from its first request.
// portal/user/userinfo [nick_name=] answers (and renames) the user; live/pinke/update_user_photo photo_url= sets its
// avatar URL; data/file/light/image keeps a multipart upload and answers the URL that serves it; live/pinke/send_mail
// keeps the mail; live/pinke/get_renewTime answers the user's last update time.
// Its texts are Unicode escapes, so that the file runs alone whatever the locale.
// Run: java stubs/server/PortalServer.java [port]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer {
    public static final String IMAGE = "/data/file/light/image";
    private final HttpServer server;
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    public final List<byte[]> images = Collections.synchronizedList(new ArrayList<>());
    public final List<String> mails = Collections.synchronizedList(new ArrayList<>());

    public PortalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public PortalServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = read(ex.getRequestBody());
        if (path.startsWith(IMAGE + "/")) {
            int n = Integer.parseInt(path.substring(IMAGE.length() + 1));
            answer(ex, n < images.size() ? 200 : 404, n < images.size() ? images.get(n) : new byte[0], "image/png");
            return;
        }
        if (path.equals(IMAGE)) {
            images.add(filePart(body, ex.getRequestHeaders().getFirst("Content-Type")));
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + IMAGE + "/" + (images.size() - 1);
            answer(ex, "{\"err_no\":0,\"data\":{\"url\":" + q(url) + "}}");
            return;
        }
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        p.putAll(query(new String(body, StandardCharsets.UTF_8)));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^UserToken ", "").trim();
        if (token.isEmpty() || token.equals("null")) {
            answer(ex, "{\"err_no\":0,\"data\":{\"err_info\":\"\u7528\u6237\u672a\u767b\u5f55\"}}");
            return;
        }
        Map<String, String> user = users.computeIfAbsent(token, t -> new ConcurrentHashMap<>(Map.of("user_id", "u" + (users.size() + 1))));
        String now = String.valueOf(System.currentTimeMillis());
        switch (path) {
            case "/portal/user/userinfo":
                String nick = p.get("nick_name");
                if (nick != null) {
                    for (Map<String, String> other : users.values()) {
                        if (other != user && nick.equals(other.get("nick_name"))) {
                            answer(ex, "{\"err_no\":1,\"data\":{\"error_info\":\"\u8be5\u6635\u79f0\u5df2\u88ab\u4f7f\u7528\"}}");
                            return;
                        }
                    }
                    user.put("nick_name", nick);
                    user.put("time", now);
                }
                break;
            case "/live/pinke/update_user_photo":
                user.put("photo_url", p.getOrDefault("photo_url", ""));
                user.put("time", now);
                break;
            case "/live/pinke/send_mail":
                mails.add(new String(body, StandardCharsets.UTF_8));
                break;
            case "/live/pinke/get_renewTime":
                answer(ex, user.containsKey("time") ? "{\"err_no\":0,\"data\":{\"user_id\":" + q(user.get("user_id")) + ",\"time\":" + user.get("time") + "}}"
                        : "{\"err_no\":0,\"data\":\"\u6682\u65e0\u7528\u6237\u66f4\u65b0\u65f6\u95f4\u6233\uff01\"}");
                return;
            default:
                answer(ex, 404, new byte[0], "text/plain");
                return;
        }
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, String> e : user.entrySet()) data.append(data.length() > 0 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
        answer(ex, "{\"err_no\":0,\"data\":{" + data + "}}");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The bytes of the first part of a multipart/form-data body. */
    static byte[] filePart(byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = text.indexOf("\r\n\r\n") + 4;
        return text.substring(start, text.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static void answer(HttpExchange ex, String json) throws IOException {
        answer(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static void answer(HttpExchange ex, int status, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new PortalServer(port).start();
        System.out.println("portal server on 127.0.0.1:" + port);
    }
}
