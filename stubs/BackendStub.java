// Stand-in for the device backend and for the host of the track URLs, servers that can't be had here:
// a small HTTP server on 127.0.0.1 that serves the audio files of one folder at /media/NAME and keeps
// every POST to /api/device/heartbeat and /api/device/playlog with its JSON body, answering 200.
// While it is stopped, nothing listens on its port, as when the device is offline.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
    private final File mediaDir;
    private final List<String[]> posts = new ArrayList<>(); // {path, body} in the order received
    private int port = 0;
    private HttpServer server;
    private ExecutorService executor;

    public BackendStub(File mediaDir) { this.mediaDir = mediaDir; }

    /** Starts listening, on the port of the previous start if there was one. */
    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        port = server.getAddress().getPort();
        server.createContext("/media/", this::media);
        server.createContext("/api/device/heartbeat", this::post);
        server.createContext("/api/device/playlog", this::post);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String url() { return "http://127.0.0.1:" + port; }

    /** The JSON bodies POSTed to {@code path} so far, oldest first. */
    public List<String> bodies(String path) {
        List<String> out = new ArrayList<>();
        synchronized (posts) { for (String[] p : posts) if (p[0].equals(path)) out.add(p[1]); }
        return out;
    }

    private void media(HttpExchange ex) throws IOException {
        File f = new File(mediaDir, ex.getRequestURI().getPath().substring("/media/".length()));
        if (!f.isFile()) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream os = ex.getResponseBody()) { Files.copy(f.toPath(), os); }
        catch (IOException closedByClient) { ex.close(); }
    }

    private void post(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (posts) { posts.add(new String[]{ex.getRequestURI().getPath(), body}); }
        ex.sendResponseHeaders(200, -1);
        ex.close();
    }
}
