// Stand-in for the quote server (param "quote_server"): GET /stock?code=&fuzzy=&market= answers, as a JSON array,
// the stocks of the list it was given whose code is the code (fuzzy: starts with it).
// Run: java stubs/server/QuoteServer.java [port] [stocks file: one "code,name,typeCode,price,digits" a line]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteServer {
    private final HttpServer server;
    private final List<String[]> stocks = new ArrayList<>();

    public QuoteServer(int port, List<String> stockLines) throws IOException {
        for (String line : stockLines) if (!line.trim().isEmpty()) stocks.add(line.trim().split(","));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stock", this::stock);
    }

    public QuoteServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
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

    static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void stock(HttpExchange ex) throws IOException {
        Map<String, String> p = query(ex.getRequestURI().getRawQuery());
        String code = p.getOrDefault("code", "").toUpperCase();
        boolean fuzzy = "true".equals(p.get("fuzzy"));
        StringBuilder out = new StringBuilder("[");
        for (String[] s : stocks) {
            if (code.isEmpty() || !(fuzzy ? s[0].startsWith(code) : s[0].equals(code))) continue;
            String info = "{\"code\":" + q(s[0]) + ",\"stockName\":" + q(s[1]) + ",\"stockTypeCode\":" + q(s[2]) + "}";
            out.append(out.length() > 1 ? "," : "").append(info, 0, info.length() - 1).append(",\"mCodeInfoNew\":").append(info)
                    .append(",\"newPrice\":").append(s[3]).append(",\"digits\":").append(s[4]).append('}');
        }
        answer(ex, 200, out.append(']').toString());
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18082;
        List<String> lines = args.length > 1 ? Files.readAllLines(Paths.get(args[1])) : new ArrayList<>();
        new QuoteServer(port, lines).start();
        System.out.println("quote server on 127.0.0.1:" + port + " with " + lines.size() + " stocks");
    }
}
