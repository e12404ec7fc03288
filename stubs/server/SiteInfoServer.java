// Stand-in for the site-info, upgrade and light config servers (params "site_server", "light_config_server",
// "c_update_url"): GET /<path> answers the bytes it holds for that path, given with put() or read from the folder
// it serves; /siteinfo holds {"quote_site_info","trade_site_info"}. A path it does not hold answers 404.
// Run: java stubs/server/SiteInfoServer.java [port] [folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiteInfoServer {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Path root;
    /** Every path asked for. */
    public final List<String> requested = new CopyOnWriteArrayList<>();

    public SiteInfoServer(int port, Path root) throws IOException {
        this.root = root == null ? null : root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public SiteInfoServer put(String path, byte[] body) {
        files.put(path, body);
        return this;
    }

    public SiteInfoServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requested.add(path);
        byte[] body = files.get(path);
        if (body == null && root != null) {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18084;
        new SiteInfoServer(port, args.length > 1 ? Paths.get(args[1]) : null).start();
        System.out.println("site-info server on 127.0.0.1:" + port);
    }
}
