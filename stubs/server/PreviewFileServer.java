// Stand-in for the preview file server (server "mediagw"): GET /file/<appId> answers the zip it holds under that
// name, given with put() or read from the folder it serves (the file named <appId>); any other name answers 404.
// Run: java stubs/server/PreviewFileServer.java [port] [folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PreviewFileServer {
    private final HttpServer server;
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private final Path folder;

    public PreviewFileServer(int port, Path folder) throws IOException {
        this.folder = folder == null ? null : folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/file/", this::serve);
    }

    public PreviewFileServer put(String appId, byte[] zip) {
        zips.put(appId, zip);
        return this;
    }

    public PreviewFileServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        String appId = ex.getRequestURI().getPath().substring("/file/".length());
        byte[] body = zips.get(appId);
        if (body == null && folder != null && !appId.isEmpty()) {
            Path file = folder.resolve(appId).normalize();
            if (file.getParent().equals(folder) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        new PreviewFileServer(port, args.length > 1 ? Paths.get(args[1]) : null).start();
        System.out.println("preview file server on 127.0.0.1:" + port);
    }
}
