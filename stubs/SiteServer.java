// Stand-in for the app's HTTPS server (NetPolicy.HOST): serves the files of a folder (banners.json, the
// banner images, version.json for any ?ver=&code=, the APK) under /dl/apps/chibifiles/ over TLS with a
// self-signed certificate for site-one.example, made with keytool into <keystore> (password "stubpass")
// on first start. It takes the client's CONNECT site-one.example:443 (the JVM's https.proxyHost/Port
// pointed at it) or TLS directly (when it runs on port 443 with the name resolved to this machine).
// Run: java stubs/SiteServer.java <folder> <port, 0 = any> <keystore.p12>   (prints "listening <port>")
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import javax.net.ssl.*;

public class SiteServer {
    static final String DIR = "/dl/apps/chibifiles/";

    public static void main(String[] a) throws Exception {
        Path root = Path.of(a[0]).toAbsolutePath().normalize(), ks = Path.of(a[2]);
        if (!Files.exists(ks)) new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "site", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=site-one.example",
            "-ext", "SAN=dns:site-one.example", "-validity", "3650", "-storetype", "PKCS12", "-keystore", ks.toString(),
            "-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start().waitFor();
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { k.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(k, "stubpass".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        ServerSocket ss = new ServerSocket(Integer.parseInt(a[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening " + ss.getLocalPort());
        System.out.flush();
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> { try (s) { serve(s, tls, root); } catch (Exception e) { System.out.println("error " + e); } }).start();
        }
    }

    static void serve(Socket s, SSLContext tls, Path root) throws IOException {
        InputStream in = s.getInputStream();
        int first = in.read();
        SSLSocket t;
        if (first == 0x16) {   // a TLS hello: direct connection
            t = (SSLSocket) tls.getSocketFactory().createSocket(s, new ByteArrayInputStream(new byte[]{0x16}), true);
        } else {               // CONNECT host:443 from a client whose proxy points here
            String line = (char) first + head(in);
            if (!line.startsWith("CONNECT ")) return;
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            t = (SSLSocket) tls.getSocketFactory().createSocket(s, null, true);
        }
        t.setUseClientMode(false);
        String req = head(t.getInputStream()).split("\r\n")[0];          // GET /dl/apps/chibifiles/x?q HTTP/1.1
        String path = req.split(" ")[1].split("\\?")[0];
        Path f = path.startsWith(DIR) ? root.resolve(path.substring(DIR.length())).normalize() : null;
        boolean ok = f != null && f.startsWith(root) && Files.isRegularFile(f);
        byte[] body = ok ? Files.readAllBytes(f) : "not found".getBytes(StandardCharsets.US_ASCII);
        System.out.println(req + " -> " + (ok ? 200 : 404));
        OutputStream out = t.getOutputStream();
        out.write(((ok ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Length: " + body.length
            + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
        t.close();
    }

    /** Reads up to the blank line that ends an HTTP head. */
    static String head(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) { b.append((char) c); if (b.length() >= 4 && b.substring(b.length() - 4).equals("\r\n\r\n")) break; }
        return b.toString();
    }
}
