// Stand-in for the two servers the game talks to, which are outside this code: the ad server and
// the score server. It listens on this machine only and prints every request it gets.
//
// - Any path but /score.php answers the ad wrapper with its response layout: the header bytes,
//   then an options part (Interval, ConcurrentAds, MaxReports, ShowAdsImmediately; a menu with one
//   entry) and one image ad for each PNG file in the ads folder, named <placement>-<name>.png.
// - /score.php, reached through the MIDlet's HTTP proxy setting, prints the a value as sent and
//   answers 200.
//
// Run: java stubs/server/StandInServer.java [port] [ads folder]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public final class StandInServer {
    static final byte[] HEADER = { 'A', 'D', 'S', 1 };
    static final int COUNT = 2;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8380;
        File ads = new File(args.length > 1 ? args[1] : "stubs/server/ads");
        start(port, ads);
        System.out.println("stand-in servers on http://localhost:" + port + "/ads (ads from " + ads + ")");
    }

    public static HttpServer start(int port, File ads) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ads(ads));
        server.createContext("/score.php", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("score a=" + (query == null ? "" : query.replaceFirst("^a=", "")));
            answer(exchange, "OK".getBytes());
        });
        server.start();
        return server;
    }

    /** Answers with the ads made from the PNG files in the folder ads. */
    public static HttpHandler ads(File ads) {
        return exchange -> answer(exchange, adResponse(exchange, ads));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] adResponse(HttpExchange exchange, File ads) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(HEADER);

        ByteArrayOutputStream menu = new ByteArrayOutputStream();
        DataOutputStream menuOut = new DataOutputStream(menu);
        menuOut.writeUTF("http://" + exchange.getRequestHeaders().getFirst("Host") + "/ads");
        menuOut.writeUTF("More ads");
        part(out, new String[] { "Interval", "60", "ConcurrentAds", "1", "MaxReports", "5", "ShowAdsImmediately", "true" },
                "application/vnd.hovr.menu+options", menu.toByteArray());

        File[] files = ads.listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(files);
        String expiry = Long.toString(System.currentTimeMillis() + 24L * 60 * 60 * 1000);
        for (File file : files) {
            String name = file.getName();
            String placement = name.substring(0, name.indexOf('-'));
            StringBuilder ids = new StringBuilder();
            for (int i = 1; i <= COUNT; i++) {
                ids.append(i > 1 ? "," : "").append(name, 0, name.length() - 4).append(i);
            }
            part(out, new String[] { "Count", Integer.toString(COUNT), "TransactionIDs", ids.toString(),
                    "GamePlacement", placement, "ExpiryDate", expiry }, "image/png", Files.readAllBytes(file.toPath()));
        }
        return bytes.toByteArray();
    }

    private static void part(DataOutputStream out, String[] headers, String mimeType, byte[] content) throws IOException {
        for (int i = 0; i < headers.length; i += 2) {
            out.writeUTF(headers[i]);
            out.writeUTF(headers[i + 1]);
        }
        out.writeUTF("");
        out.writeUTF(mimeType);
        out.writeLong(content.length);
        out.write(content);
    }
}
