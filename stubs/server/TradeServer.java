// Stand-in for the trade counter (param "trade_server"). POST /request takes a packet {"systemNo","functionId",
// "fields"} and answers {"functionId","returnCode","errorNo","errorInfo","columns","rows"}: 65095 keeps a session
// it holds alive (else -10200); 1004 takes a futures order for an account it holds and answers its entrust_no.
// POST /kline_bs (form: fund_account, prod_code) answers {"error_no":"0","results":[...]} from the fills it holds.
// Run: java stubs/server/TradeServer.java [port] [session_no:fund_account:futures_account ...]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TradeServer {
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> futuresAccounts = new CopyOnWriteArrayList<>();
    /** Each fill: fund_account, data_date, business_amount, futures_direction, entrust_bs, prod_code, prod_name. */
    private final List<String[]> fills = new CopyOnWriteArrayList<>();
    /** Every packet received, as sent. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private int entrustNo = 1000;

    public TradeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/request", this::request);
        server.createContext("/kline_bs", this::klineBs);
    }

    public TradeServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public TradeServer addAccount(String sessionNo, String fundAccount, String futuresAccount) {
        sessions.put(sessionNo, fundAccount);
        futuresAccounts.add(futuresAccount);
        return this;
    }

    public TradeServer addFill(String... fill) {
        fills.add(fill);
        return this;
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String field(String packet, String name) {
        Matcher m = Pattern.compile(q(name) + "\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(packet);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1);
    }

    private static void answer(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String packet(String functionId, int code, String errorNo, String info, String columns, String rows) {
        return "{\"functionId\":" + functionId + ",\"returnCode\":" + code + ",\"errorNo\":" + q(errorNo) + ",\"errorInfo\":" + q(info)
                + ",\"columns\":[" + columns + "],\"rows\":[" + rows + "]}";
    }

    private void request(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(body);
        String function = field(body, "functionId");
        if ("65095".equals(function)) {
            boolean known = field(body, "fund_account").equals(sessions.get(field(body, "session_no")));
            answer(ex, known ? packet(function, 0, "0", "", "", "") : packet(function, -1, "-10200", "会话不存在", "", ""));
        } else if ("1004".equals(function)) {
            if (!futuresAccounts.contains(field(body, "futures_account"))) {
                answer(ex, packet(function, -1, "-1", "账户不存在", "", ""));
            } else {
                synchronized (this) {
                    answer(ex, packet(function, 0, "0", "", "\"entrust_no\"", "[\"" + (++entrustNo) + "\"]"));
                }
            }
        } else {
            answer(ex, packet(function.isEmpty() ? "0" : function, -1, "-1", "不支持的功能号", "", ""));
        }
    }

    private void klineBs(HttpExchange ex) throws IOException {
        Map<String, String> form = new ConcurrentHashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] names = {"data_date", "business_amount", "futures_direction", "entrust_bs", "prod_code", "prod_name"};
        StringBuilder results = new StringBuilder();
        for (String[] f : fills) {
            if (!f[0].equals(form.get("fund_account")) || !f[5].equals(form.get("prod_code"))) continue;
            results.append(results.length() > 0 ? "," : "").append('{');
            for (int i = 0; i < names.length; i++) results.append(i > 0 ? "," : "").append(q(names[i])).append(':').append(q(f[i + 1]));
            results.append('}');
        }
        answer(ex, "{\"error_no\":\"0\",\"results\":[" + results + "]}");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18083;
        TradeServer trade = new TradeServer(port);
        for (int i = 1; i < args.length; i++) {
            String[] a = args[i].split(":");
            trade.addAccount(a[0], a[1], a[2]);
        }
        trade.start();
        System.out.println("trade server on 127.0.0.1:" + port);
    }
}
