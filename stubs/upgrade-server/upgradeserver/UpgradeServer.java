package upgradeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the upgrade server (ad.vendor.example) and the file host (cdn.updates.example),
 * which cannot be had here. The app reaches it through http.proxyHost/http.proxyPort, so requests
 * arrive with the host the app named.
 * <ul>
 * <li>POST UpgradeService.ashx: checks the signature of the AppInfo JSON and answers the newest
 * package of its ProductType in the folder: a file named ProductType_version.apk, e.g.
 * hm_float_menu_2.0.apk, with FileUrl on the requested host and FileMd5 computed from the file.
 * Wrong signature or no package: result 0 with result_desc.</li>
 * <li>GET: serves the folder's files by path, honouring Range (206).</li>
 * </ul>
 * Run: java stubs/upgrade-server/upgradeserver/UpgradeServer.java FOLDER PORT
 */
public class UpgradeServer {

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("upgrade server on 127.0.0.1:" + args[1] + " serving " + args[0]);
    }

    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().endsWith("/UpgradeService.ashx")) {
                    upgrade(exchange, folder);
                } else {
                    serveFile(exchange, new File(folder, exchange.getRequestURI().getPath()));
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void upgrade(HttpExchange exchange, File folder) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String productType = field(body, "ProductType");
        String data = "{\"CompanyName\":\"" + field(body, "CompanyName") + "\",\"ProductCategory\":\"" + field(body, "ProductCategory")
                + "\",\"ProductClass\":\"" + field(body, "ProductClass") + "\",\"ProductType\":\"" + productType
                + "\",\"EditionType\":\"" + field(body, "EditionType") + "\",\"EditionNo\":\"" + field(body, "EditionNo") + "\"}";
        String signature = md5(md5(md5(data + field(body, "timestamp") + "VodUpgradeIn") + field(body, "dogno")) + field(body, "randomkey"));
        String answer;
        File newest = null;
        String newestVersion = null;
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.startsWith(productType + "_") && name.endsWith(".apk")) {
                String version = name.substring(productType.length() + 1, name.length() - 4);
                if (version.matches("\\d+(\\.\\d+)*") && (newest == null || compareVersions(version, newestVersion) > 0)) {
                    newest = file;
                    newestVersion = version;
                }
            }
        }
        if (!signature.equals(field(body, "signature"))) {
            answer = "{\"result\":0,\"result_desc\":\"signature error\"}";
        } else if (newest == null) {
            answer = "{\"result\":0,\"result_desc\":\"no package for " + productType + "\"}";
        } else {
            answer = "{\"result\":1,\"result_desc\":\"\",\"data\":{\"ProductType\":\"" + productType + "\",\"EditionNo\":\"" + newestVersion
                    + "\",\"FileUrl\":\"http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + newest.getName()
                    + "\",\"FileMd5\":\"" + md5(Files.readAllBytes(newest.toPath())) + "\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (matcher != null && matcher.matches()) {
            from = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = Math.min(to, Long.parseLong(matcher.group(2)));
            }
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(matcher != null && matcher.matches() ? 206 : 200, to - from + 1);
        if (exchange.getRequestMethod().equals("HEAD")) {
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[8192];
            long left = to - from + 1;
            int read;
            while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /** A string or number field of the request's JSON, by name; "null" when it is missing, as the app's text would say. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))").matcher(json);
        if (!matcher.find()) {
            return "null";
        }
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
