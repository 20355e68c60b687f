/*
 * A stand-in replacement for the app's web service (services.php), which can't be had here. It is
 * not that service: every answer is computed from a small data set (data.txt beside this file)
 * and from per-account state kept in memory, so the app's lists and actions can be exercised.
 *
 * It dispatches on the "service" query parameter alone and answers the same on every host and on
 * every path ending in services.php (the app sends the same service to several hosts). Any path
 * under /images/ gets one small placeholder PNG; image URLs in answers point there on the host
 * the app called. Answers are UTF-8 text/xml; an unknown service gets an empty <results/>.
 *
 * Run: javac -d /tmp/srv stubs/server/*.java && java -cp /tmp/srv server.ReplacementServer [port]
 * (port 80 by default; data from -Dreplacement.data=PATH, default stubs/server/data.txt relative
 * to the working directory, else data.txt on the class path next to these classes).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ReplacementServer {

    private static final byte[] PLACEHOLDER_PNG = placeholderPng(60, 90);

    private final HttpServer http;
    private final ExecutorService pool;
    private final Answers answers;

    private ReplacementServer(HttpServer http, ExecutorService pool, Answers answers) {
        this.http = http;
        this.pool = pool;
        this.answers = answers;
    }

    /** Loads the data and serves on 127.0.0.1:port (0 picks a free port, see {@link #port()}). */
    public static ReplacementServer start(int port) {
        Catalog catalog = Catalog.load();
        Answers answers = new Answers(catalog, new Accounts(catalog));
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "replacement-server");
                t.setDaemon(true);
                return t;
            });
            ReplacementServer server = new ReplacementServer(http, pool, answers);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The port actually bound. */
    public int port() {
        return http.getAddress().getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        ReplacementServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Replacement web service on http://127.0.0.1:" + server.port()
                + "/api/android/v45/services.php");
        new CountDownLatch(1).await();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path == null) {
                path = "";
            }
            if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", PLACEHOLDER_PNG);
            } else if (path.endsWith("services.php")) {
                Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
                byte[] body;
                try {
                    body = answers.answer(params, exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=UTF-8",
                            ("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(exchange, 200, "text/xml; charset=UTF-8", body);
            } else {
                send(exchange, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Query parameters, URL-decoded as UTF-8; the first of a repeated name wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%' is kept as sent
        }
    }

    /** A poster-shaped PNG: a solid slate background with a lighter disc in the middle. */
    static byte[] placeholderPng(int width, int height) {
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        double cx = (width - 1) / 2.0;
        double cy = (height - 1) / 2.0;
        double r = width / 3.0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                boolean disc = (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r;
                raw[i++] = (byte) (disc ? 0xB0 : 0x44);
                raw[i++] = (byte) (disc ? 0xBE : 0x55);
                raw[i++] = (byte) (disc ? 0xC5 : 0x66);
            }
        }
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0); // 8-bit RGB
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
