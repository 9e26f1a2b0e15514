// Stand-in for the station's server at https://stream.example, which can't be had here. It serves
// a live HLS playlist whose window of short segments slides with the clock, the segments as packed
// audio (ADTS frames of silent AAC that it writes itself), and the artwork from src/main/assets.
// Run from the project: java stubs/StreamServer.java KEYSTORE. It listens on 127.0.0.1:443 and
// prints "ready" once it does.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StreamServer {
    // 150 AAC frames of 1024 samples at 48 kHz make a 3.2 s segment.
    static final int FRAMES = 150;
    static final long SEGMENT_MS = FRAMES * 1024 * 1000L / 48_000;
    static final int WINDOW = 8;
    // One raw data block of a mono AAC-LC channel with no spectral data, which decodes to silence.
    static final byte[] SILENCE = {0x01, 0x40, 0x20, 0x07};

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[0]), password), password);
        var tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        var server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StreamServer::serve);
        server.start();
        System.out.println("ready");
    }

    static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Segment n covers [n, n + 1) segment lengths of the clock, so the newest whole one is now - 1.
        long now = System.currentTimeMillis() / SEGMENT_MS;
        byte[] body = null;
        String type = null;
        if (path.equals("/live/stream.m3u8")) { body = playlist(now); type = "application/vnd.apple.mpegurl"; }
        if (path.matches("/live/\\d{1,18}\\.aac")) {
            long n = Long.parseLong(path.substring(6, path.length() - 4));
            if (n >= now - WINDOW && n < now) { body = segment(); type = "audio/aac"; }
        }
        if (path.equals("/PO-svg.png")) { body = Files.readAllBytes(Path.of("src/main/assets/PO-svg.png")); type = "image/png"; }
        if (body == null) { exchange.sendResponseHeaders(404, -1); exchange.close(); return; }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (var out = exchange.getResponseBody()) { out.write(body); }
    }

    static byte[] playlist(long now) {
        var text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:" + (now - WINDOW) + "\n");
        for (long n = now - WINDOW; n < now; n++) text.append(String.format("#EXTINF:%.3f,\n%d.aac\n", SEGMENT_MS / 1000.0, n));
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] segment() {
        var out = new ByteArrayOutputStream();
        int length = 7 + SILENCE.length;
        for (int i = 0; i < FRAMES; i++) {
            // ADTS header: MPEG-4, no CRC, AAC LC, 48 kHz (index 3), one channel, then the frame length.
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (1 << 6 | 3 << 2), (byte) (1 << 6 | length >> 11),
                (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
            out.writeBytes(SILENCE);
        }
        return out.toByteArray();
    }
}
