// Stand-in for the app's install-report server (Telemetry.url): a small HTTP server that accepts
// POST /api/install with the report JSON, answers 200 and appends each body as one line to a file.
// Run: java stubs/ReportServer.java <port, 0 = any> <file>   (prints "listening <port>" once ready)
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class ReportServer {
    public static void main(String[] a) throws Exception {
        Path out = Path.of(a[1]);
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(a[0])), 0);
        s.createContext("/api/install", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            int code = ex.getRequestMethod().equals("POST") ? 200 : 405;
            if (code == 200) synchronized (ReportServer.class) {
                Files.write(out, (new String(body, StandardCharsets.UTF_8).replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            byte[] r = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, r.length);
            ex.getResponseBody().write(r);
            ex.close();
        });
        s.start();
        System.out.println("listening " + s.getAddress().getPort());
        System.out.flush();
    }
}
