/*
 * A stand-in for the remote servers that the app's data names (http://localhost:8089/...): a
 * podcast feed, MP3 files and a SHOUTcast-style live stream with its 7.html status page. It runs
 * on localhost only, for tests and for trying the app; the real servers are not contacted.
 *
 *   /podcast.xml       RSS feed whose items enclose /audio/episode1.mp3 .. episode3.mp3
 *   /audio/NAME.mp3    a short silent MP3 (MPEG-1 Layer III) with an ID3 tag naming it
 *   /live              an endless silent MP3 stream, paced in real time
 *   /7.html            currentlisteners,streamstatus,peaklisteners,maxlisteners,
 *                      uniquelisteners,bitrate,songtitle of /live
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The port the app's data names. */
    public static final int PORT = 8089;

    /** 32 kbps, 44.1 kHz, mono: 144 * 32000 / 44100 = 104 bytes per frame of 1152 samples. */
    static final int BITRATE_KBPS = 32;
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x10, (byte) 0xC4};
    private static final int FRAME_LENGTH = 104;
    private static final long FRAME_NANOS = 1152L * 1000000000L / 44100;
    static final int MAX_LISTENERS = 32;
    static final String LIVE_TITLE = "Stand-in live recitation";
    /** Frames in each /audio/ file, about a second. */
    private static final int FILE_FRAMES = 38;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int port;

    // The live stream's listeners
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private StandInServer(int port) throws IOException {
        this.port = port;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/podcast.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "application/rss+xml; charset=utf-8",
                        feed().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/audio/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring("/audio/".length());
                if (!name.endsWith(".mp3") || name.contains("/")) {
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, "audio/mpeg", mp3(name.substring(0, name.length() - 4), FILE_FRAMES));
                }
            }
        });
        server.createContext("/live", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                live(exchange);
            }
        });
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** Starts a server on localhost at that port. */
    public static StandInServer start(int port) throws IOException {
        StandInServer standIn = new StandInServer(port);
        standIn.server.start();
        return standIn;
    }

    /** Stops the server and ends the live streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String feed() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n"
                + "<channel><title>Stand-in recitation podcast</title>"
                + "<link>http://localhost:" + port + "/</link>"
                + "<description>Episodes served by the stand-in server.</description>\n");
        for (int i = 1; i <= 3; i++) {
            String url = "http://localhost:" + port + "/audio/episode" + i + ".mp3";
            sb.append("<item><title>Episode ").append(i).append("</title>")
                    .append("<description>Recitation number ").append(i).append(".</description>")
                    .append(String.format("<pubDate>Mon, %02d Jun 2020 08:00:00 GMT</pubDate>", 7 * i - 6))
                    .append("<guid>").append(url).append("</guid>")
                    .append("<enclosure url=\"").append(url).append("\" length=\"")
                    .append(mp3("episode" + i, FILE_FRAMES).length).append("\" type=\"audio/mpeg\"/>")
                    .append("<itunes:duration>0:01</itunes:duration></item>\n");
        }
        return sb.append("</channel></rss>\n").toString();
    }

    /** The 7.html page, computed from the live stream's connections. */
    private synchronized String status() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE_KBPS + "," + LIVE_TITLE + "</body></html>";
    }

    private synchronized void listenerJoined(String address) {
        currentListeners++;
        peakListeners = Math.max(peakListeners, currentListeners);
        uniqueListeners.add(address);
    }

    private synchronized void listenerLeft() {
        currentListeners--;
    }

    /** Sends silent frames in real time until the listener goes away or the server stops. */
    private void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", LIVE_TITLE);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
        exchange.sendResponseHeaders(200, 0);
        listenerJoined(exchange.getRemoteAddress().getAddress().getHostAddress());
        byte[] frames = mp3(null, 10);
        OutputStream out = exchange.getResponseBody();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                out.write(frames);
                out.flush();
                Thread.sleep(10 * FRAME_NANOS / 1000000L);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server is stopping
        } finally {
            listenerLeft();
            exchange.close();
        }
    }

    /** Silent MPEG-1 Layer III frames (all-zero side info and data), after an ID3 tag if named. */
    static byte[] mp3(String title, int frameCount) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (title != null) {
            byte[] frames = concat(textFrame("TIT2", title), textFrame("TPE1", "Stand-in reciter"),
                    textFrame("TALB", "Stand-in recitations"));
            out.write(new byte[]{'I', 'D', '3', 3, 0, 0}, 0, 6);
            out.write(syncSafe(frames.length), 0, 4);
            out.write(frames, 0, frames.length);
        }
        for (int i = 0; i < frameCount; i++) {
            out.write(FRAME_HEADER, 0, FRAME_HEADER.length);
            out.write(new byte[FRAME_LENGTH - FRAME_HEADER.length], 0, FRAME_LENGTH - FRAME_HEADER.length);
        }
        return out.toByteArray();
    }

    /** An ID3v2.3 text frame, ISO-8859-1. */
    private static byte[] textFrame(String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        byte[] head = concat(id.getBytes(StandardCharsets.ISO_8859_1),
                new byte[]{(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
        return concat(head, value);
    }

    private static byte[] syncSafe(int n) {
        return new byte[]{(byte) ((n >> 21) & 0x7F), (byte) ((n >> 14) & 0x7F), (byte) ((n >> 7) & 0x7F), (byte) (n & 0x7F)};
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
