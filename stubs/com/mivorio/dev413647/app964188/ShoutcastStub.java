package com.mivorio.dev413647.app964188;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the Shoutcast stream server of the live tracks, which is outside the app. It runs on
 * this machine (127.0.0.1) and serves, at any path but two, an endless MP3 stream of silence to
 * up to 32 listeners at once; at /7.html its status page in the form StreamInfoLoader reads, from
 * the listeners it has and has had; and at /file.mp3 a short MP3 file with ID3 tags (for
 * HtmlMetadataTask). Start it with
 * {@code java -cp target/classes com.mivorio.dev413647.app964188.ShoutcastStub [port [song title]]}
 * (port 8000 and the title below when none is given).
 */
public class ShoutcastStub {

    private static final int MAX_LISTENERS = 32;
    /** Kilobits per second of the MPEG-1 Layer III bitrate indexes that a frame header holds */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final String songTitle;
    private final Set<String> clients = new HashSet<String>();
    private int listeners;
    private int peakListeners;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ShoutcastStub(int port) throws IOException {
        this(port, "Stand-in Radio - Song, Part 1");
    }

    public ShoutcastStub(int port, String songTitle) throws IOException {
        this.songTitle = songTitle;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        try {
            if (path.equals("/7.html")) {
                send(exchange, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/file.mp3")) {
                send(exchange, "audio/mpeg", mp3File());
            } else if (!listen(exchange.getRemoteAddress().getAddress().getHostAddress())) {
                exchange.sendResponseHeaders(503, -1);
            } else {
                try {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
                    exchange.sendResponseHeaders(200, 0);
                    // 417-byte frames of 1152 samples at 44.1 kHz: about 26 ms each, sent in real time
                    while (!Thread.currentThread().isInterrupted()) {
                        out.write(silentFrame());
                        out.flush();
                        Thread.sleep(26);
                    }
                } finally {
                    synchronized (this) {
                        listeners--;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stops
        } finally {
            exchange.close();
        }
    }

    /** Counts a new listener from the client address, unless the server is full. */
    private synchronized boolean listen(String client) {
        if (listeners == MAX_LISTENERS) {
            return false;
        }
        listeners++;
        peakListeners = Math.max(peakListeners, listeners);
        clients.add(client);
        return true;
    }

    /** current listeners, status (1: it serves), peak, max, unique listeners, bitrate, song title */
    private synchronized String statusPage() {
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ",1,"
                + peakListeners + "," + MAX_LISTENERS + "," + clients.size() + ","
                + BITRATES[(silentFrame()[2] & 0xff) >> 4] + "," + songTitle + "</body></html>";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** An MPEG-1 Layer III frame (128 kbps, 44.1 kHz, mono) whose zero data decodes to silence. */
    static byte[] silentFrame() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xfb;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0xc4;
        return frame;
    }

    /** A second of silence behind an ID3v2.3 tag with title, artist, album and year. */
    public static byte[] mp3File() {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] tags = {{"TIT2", "Stand-in Song"}, {"TPE1", "Stand-in Artist"},
                {"TALB", "Stand-in Album"}, {"TYER", "2024"}};
        for (String[] tag : tags) {
            byte[] text = tag[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(tag[0].getBytes(StandardCharsets.ISO_8859_1), 0, 4);
            int size = text.length + 1;
            frames.write(new byte[] {0, 0, (byte) (size >> 8), (byte) size, 0, 0, 0}, 0, 7);
            frames.write(text, 0, text.length);
        }
        int size = frames.size();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f)}, 0, 10);
        file.write(frames.toByteArray(), 0, size);
        for (int i = 0; i < 38; i++) {
            file.write(silentFrame(), 0, 417);
        }
        return file.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        ShoutcastStub stub = args.length > 1 ? new ShoutcastStub(port, args[1]) : new ShoutcastStub(port);
        System.out.println("Shoutcast stand-in on http://127.0.0.1:" + stub.getPort() + "/");
    }
}
