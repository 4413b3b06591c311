/*
 * Stand-in for the game's own server (not rebuilt): a plain HTTP server on this machine that serves
 * the files of stubs/server at the paths the app asks for, query strings aside (configuration,
 * server info, catalog, volumes, volume info, thumbnails, bonus puzzles, mobile news). The
 * manifest's "Conceptis Server" meta-data points at it. In the text files, ${server} becomes this
 * server's address as the request named it, and ${now+3d}, ${now-5h}, ${now+30m} become that time
 * from now in UTC (yyyy-MM-dd'T'HH:mm:ss'Z', the bonus puzzles' date form), filled at serve time.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServer {
    private static final File ROOT = new File("stubs/server");

    private static final Pattern NOW = Pattern.compile("\\$\\{now([+-]\\d+)([dhm])\\}");
    private static final String[] TEXT_TYPES = {".plist", ".aspx", ".xml", ".html"};

    private static HttpServer server;

    private GameServer() {
    }

    /** Listens on localhost at the port given; a port still held by a server just stopped is waited for. */
    public static synchronized void start(int port) throws IOException, InterruptedException {
        if (server != null) {
            return;
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(address, 0);
            } catch (BindException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        server.createContext("/", GameServer::serve);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        File file = new File(ROOT, exchange.getRequestURI().getPath());
        boolean inside = file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator);
        if (!inside || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        for (String type : TEXT_TYPES) {
            if (file.getName().endsWith(type)) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                body = fill(new String(body, StandardCharsets.UTF_8), "http://" + host).getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String fill(String text, String serverAddress) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        long now = System.currentTimeMillis();
        StringBuffer result = new StringBuffer();
        Matcher m = NOW.matcher(text.replace("${server}", serverAddress));
        while (m.find()) {
            long unit = m.group(2).equals("d") ? 86400000L : m.group(2).equals("h") ? 3600000L : 60000L;
            m.appendReplacement(result, format.format(new Date(now + Long.parseLong(m.group(1)) * unit)));
        }
        m.appendTail(result);
        return result.toString();
    }
}
