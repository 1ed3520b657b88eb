/*
 * Stand-in for the APK signing server that com.baidu.ant.task.BaiduApkSignerTask posts to.
 * POST /repackservice/sign.action takes the multipart fields prodkey and upload, signs the APK with a
 * key made at start (the JDK's keytool and jarsigner) and answers {"status":1,"signer_log":..,"signer_apk":..};
 * both URLs are served from memory. An unknown prodkey gets {"status":0,"msg":..}.
 * Run: java -cp classes stub.SignServer <port> [prodkey,prodkey...]   (default prodkey: test)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SignServer {
    public static final String SIGN_PATH = "/repackservice/sign.action";
    private static final String PASS = "signserver";

    private final HttpServer server;
    private final Set<String> prodKeys;
    private final File dir;
    private final File keystore;
    private final Map<String, byte[]> logs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public SignServer(int port, String... prodKeys) throws Exception {
        this.prodKeys = new HashSet<>(Arrays.asList(prodKeys));
        dir = Files.createTempDirectory("signserver").toFile();
        keystore = new File(dir, "test.keystore");
        run(tool("keytool"), "-genkeypair", "-keystore", keystore.getPath(), "-storepass", PASS, "-keypass", PASS,
                "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=SignServer test key");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(SIGN_PATH, this::sign);
        server.createContext("/repackservice/log/", ex -> serve(ex, logs, "text/plain; charset=UTF-8"));
        server.createContext("/repackservice/apk/", ex -> serve(ex, apks, "application/vnd.android.package-archive"));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + SIGN_PATH;
    }

    public void stop() {
        server.stop(0);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String keys = args.length > 1 ? args[1] : "test";
        SignServer s = new SignServer(port, keys.split(","));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("SignServer on " + s.url() + " prodkeys " + keys);
    }

    private void sign(HttpExchange ex) throws IOException {
        try {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(ex.getRequestMethod()) || type == null || !type.contains("boundary=")) {
                reply(ex, 400, "text/plain", "multipart POST expected".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, byte[]> parts = multipart(readAll(ex.getRequestBody()),
                    type.substring(type.indexOf("boundary=") + 9).trim());
            String prodKey = parts.containsKey("prodkey")
                    ? URLDecoder.decode(new String(parts.get("prodkey"), StandardCharsets.UTF_8), "UTF-8") : null;
            String json;
            if (prodKey == null || !prodKeys.contains(prodKey)) {
                json = "{\"status\":0,\"msg\":\"" + esc("unknown prodkey: " + prodKey) + "\"}";
            } else if (!parts.containsKey("upload")) {
                json = "{\"status\":0,\"msg\":\"no upload\"}";
            } else {
                String id = String.valueOf(ids.incrementAndGet());
                File in = new File(dir, id + ".apk");
                File out = new File(dir, id + ".signed.apk");
                Files.write(in.toPath(), parts.get("upload"));
                String log = run(tool("jarsigner"), "-keystore", keystore.getPath(), "-storepass", PASS,
                        "-keypass", PASS, "-signedjar", out.getPath(), in.getPath(), "signer");
                logs.put(id, ("prodkey " + prodKey + ", " + in.length() + " bytes\n" + log)
                        .getBytes(StandardCharsets.UTF_8));
                apks.put(id, Files.readAllBytes(out.toPath()));
                in.delete();
                out.delete();
                String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/repackservice/";
                json = "{\"status\":1,\"signer_log\":\"" + base + "log/" + id + "\",\"signer_apk\":\""
                        + base + "apk/" + id + "\"}";
            }
            reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            reply(ex, 200, "application/json", ("{\"status\":0,\"msg\":\"" + esc(String.valueOf(e.getMessage()))
                    + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpExchange ex, Map<String, byte[]> store, String type) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = store.get(path.substring(path.lastIndexOf('/') + 1));
        if (body == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(ex, 200, type, body);
        }
    }

    /** The parts of a multipart/form-data body by field name: each part's bytes after its blank line. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            int n = head.indexOf("name=\"");
            if (n >= 0) {
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headEnd + 4, next));
            }
            at = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        if (from < 0) {
            return -1;
        }
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("\\s+", " ");
    }

    private static String tool(String name) {
        File home = new File(System.getProperty("java.home"));
        File tool = new File(home, "bin/" + name);
        return tool.exists() ? tool.getPath() : new File(home.getParentFile(), "bin/" + name).getPath();
    }

    private static String run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException(new File(cmd[0]).getName() + " failed: " + out.trim());
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
