// Stand-in for the PC receiver program that "Send to PC" (PcSend) talks to: a tiny HTTP server.
// Run: java stubs/PcReceiver.java <port> <token> <dir> [maxBytes]   (binds 127.0.0.1; port 0 = any free)
// GET /health -> 200. PUT /upload with "Authorization: Bearer <token>", X-File-Name and optional
// X-Folder (URL-encoded) stores the body as <dir>/<folder>/<name>: 200 with a text, 401 on a bad
// token, 413 when Content-Length exceeds maxBytes. Prints "listening <port>" once ready.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PcReceiver {
    public static void main(String[] a) throws Exception {
        String token = a[1];
        File dir = new File(a[2]);
        long max = a.length > 3 ? Long.parseLong(a[3]) : 4L << 30;
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 8);
        s.createContext("/health", x -> reply(x, 200, "ok"));
        s.createContext("/upload", x -> {
            if (!"PUT".equals(x.getRequestMethod())) { reply(x, 405, "PUT only"); return; }
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) { reply(x, 401, "bad token"); return; }
            String len = x.getRequestHeaders().getFirst("Content-Length");
            if (len == null || Long.parseLong(len) > max) { reply(x, 413, "too large"); return; }
            String name = last(x.getRequestHeaders().getFirst("X-File-Name"));
            String folder = x.getRequestHeaders().getFirst("X-Folder");
            File to = new File(dir, folder == null ? "" : last(folder));
            to.mkdirs();
            try (InputStream in = x.getRequestBody()) {
                Files.copy(in, new File(to, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            reply(x, 200, "saved " + name);
        });
        s.start();
        System.out.println("listening " + s.getAddress().getPort());
        System.out.flush();
    }

    // Only the last path segment of a name is used, so nothing is written outside <dir>.
    static String last(String v) {
        String n = URLDecoder.decode(v == null ? "" : v, StandardCharsets.UTF_8).replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        return n.isEmpty() || n.equals("..") || n.equals(".") ? "file" : n;
    }

    static void reply(HttpExchange x, int code, String text) throws java.io.IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
