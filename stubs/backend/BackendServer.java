// Stand-in for the app maker's server: update check, APK/patch downloads and feedback (JDK only).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Run: java stubs/backend/BackendServer.java [port] [releaseFile] [feedbackLog]
 * (defaults 8004, stubs/backend/release.properties, feedback.log in the temp dir).
 */
public class BackendServer {
    private final HttpServer server;
    private final File releaseFile;
    private final File feedbackLog;

    private BackendServer(HttpServer server, File releaseFile, File feedbackLog) {
        this.server = server;
        this.releaseFile = releaseFile;
        this.feedbackLog = feedbackLog;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8004;
        File release = new File(args.length > 1 ? args[1] : "stubs/backend/release.properties");
        File log = args.length > 2 ? new File(args[2]) : new File(System.getProperty("java.io.tmpdir"), "feedback.log");
        BackendServer backend = start(port, release, log);
        System.out.println("Backend on http://127.0.0.1:" + backend.port() + " release=" + release.getAbsolutePath()
                + " feedbackLog=" + log.getAbsolutePath());
    }

    public static BackendServer start(int port, File releaseFile, File feedbackLog) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer backend = new BackendServer(server, releaseFile, feedbackLog);
        server.createContext("/api/check_update", backend::checkUpdate);
        server.createContext("/feedback.php", backend::feedback);
        server.createContext("/", backend::serveFile);
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private Properties release() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(releaseFile)) {
            p.load(in);
        }
        return p;
    }

    /** A url without a scheme names a file beside the release file, served by this server. */
    private File localFile(String url) {
        return url.isEmpty() || url.contains("://") ? null : new File(releaseFile.getAbsoluteFile().getParentFile(), url);
    }

    private String absolute(String url) {
        return localFile(url) == null ? url : "http://127.0.0.1:" + port() + "/" + url;
    }

    private void checkUpdate(HttpExchange ex) throws IOException {
        String tinkerId = form(ex.getRequestURI().getRawQuery()).get("tinker_id");
        if (tinkerId == null || tinkerId.isEmpty()) {
            send(ex, 200, "application/json", "{\"code\":400,\"data\":null,\"message\":\"tinker_id is required\"}");
            return;
        }
        Properties r = release();
        String apkUrl = r.getProperty("apkUrl", "");
        File apk = localFile(apkUrl);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("forcedUpgrade", Boolean.parseBoolean(r.getProperty("forcedUpgrade")));
        data.put("apkUrl", absolute(apkUrl));
        data.put("apkVersionCode", Integer.parseInt(r.getProperty("apkVersionCode", "0")));
        data.put("apkDescription", r.getProperty("apkDescription", ""));
        data.put("apkSize", apk != null && apk.isFile() ? apk.length() : Long.parseLong(r.getProperty("apkSize", "0")));
        data.put("apkMD5", apk != null && apk.isFile() ? md5(apk) : r.getProperty("apkMD5", ""));
        if (tinkerId.equals(r.getProperty("patchTinkerId"))) {
            data.put("patcherUrl", absolute(r.getProperty("patcherUrl", "")));
            data.put("tinkerId", tinkerId);
            data.put("patcherApkVersionName", r.getProperty("patcherApkVersionName", ""));
            data.put("patcherVersionCode", Integer.parseInt(r.getProperty("patcherVersionCode", "0")));
            data.put("patcherApkVersionCode", Integer.parseInt(r.getProperty("patcherApkVersionCode", "0")));
            data.put("forcePatch", Boolean.parseBoolean(r.getProperty("forcePatch")));
            data.put("restartApp", Boolean.parseBoolean(r.getProperty("restartApp")));
        }
        StringBuilder json = new StringBuilder("{\"code\":200,\"message\":\"ok\",\"data\":{");
        for (Map.Entry<String, Object> e : data.entrySet()) {
            json.append('"').append(e.getKey()).append("\":");
            if (e.getValue() instanceof String) json.append('"').append(escape((String) e.getValue())).append('"');
            else json.append(e.getValue());
            json.append(',');
        }
        json.setCharAt(json.length() - 1, '}');
        send(ex, 200, "application/json", json.append('}').toString());
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        Properties r = release();
        File file = localFile(name);
        if (file == null || !(name.equals(r.getProperty("apkUrl")) || name.equals(r.getProperty("patcherUrl"))) || !file.isFile()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, file.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private void feedback(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String entry = "--- " + new Date() + "\nfeedback_email: " + f.get("feedback_email")
                + "\nfeedback_content: " + f.get("feedback_content")
                + "\nfeedback_device: " + f.get("feedback_device") + "\n";
        System.out.print(entry);
        synchronized (this) {
            try (Writer w = new FileWriter(feedbackLog, StandardCharsets.UTF_8, true)) {
                w.write(entry);
            }
        }
        send(ex, 200, "text/plain", "ok");
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
