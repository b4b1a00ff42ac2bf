/*
 * Replacement for the identity server and its object storage, which can't be had here: a small
 * HTTP server on loopback. It checks each request's Signature (Base64 HMAC-SHA1 over the sorted,
 * percent-encoded form, keyed with the secret it is started with) and its Timestamp, answers
 * ZimInit with a new zimId and its config, stores uploads (PUT /oss/<bucket>/<zimId>/<name>) and
 * the UploadLog text, and answers ZimVerify from what was uploaded for that zimId.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IdentityServer {
    private static final String BUCKET = "identity";
    private static final long MAX_SKEW_MS = 15 * 60 * 1000;

    /** One verification's state on the server. */
    public static class Zim {
        public final String transactionId;
        public final String docType;
        final String token = UUID.randomUUID().toString();
        public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
        public volatile String log;

        Zim(String transactionId, String docType) {
            this.transactionId = transactionId;
            this.docType = docType;
        }
    }

    private final String secret;
    private final HttpServer http;
    public final Map<String, Zim> zims = new ConcurrentHashMap<>();

    public IdentityServer(String secret) throws IOException {
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The URL to install as serverUrl. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if ("PUT".equals(exchange.getRequestMethod()) && path.startsWith("/oss/" + BUCKET + "/")) {
                String object = path.substring(("/oss/" + BUCKET + "/").length());
                Zim zim = zims.get(object.split("/")[0]);
                String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
                if (zim == null || !zim.token.equals(token)) {
                    reply(exchange, 403, "AccessDenied", "bad security token", null);
                } else {
                    zim.objects.put(object.substring(object.indexOf('/') + 1), body);
                    reply(exchange, 200, "200", "stored", "{}");
                }
                return;
            }
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String error = checkRequest(form);
            if (error != null) {
                reply(exchange, 400, error, "request refused: " + error, null);
                return;
            }
            String action = form.get("Action");
            if ("ZimInit".equals(action)) {
                String zimId = UUID.randomUUID().toString().replace("-", "");
                Zim zim = new Zim(form.get("transactionId"), form.get("docType"));
                zims.put(zimId, zim);
                reply(exchange, 200, "200", "ok", "{\"zimId\":\"" + zimId + "\",\"url\":\"" + url()
                        + "\",\"tipsContent\":\"\",\"ossConfig\":{\"endpoint\":\"" + url() + "oss\",\"bucket\":\"" + BUCKET
                        + "\",\"objectPrefix\":\"" + zimId + "/\",\"securityToken\":\"" + zim.token + "\"},"
                        + "\"model\":\"LIVENESS\",\"docVideo\":\"N\",\"appQualityCheck\":\"Y\",\"attrCollectSize\":10,"
                        + "\"androidClientConfig\":{\"deviceSettings\":[{\"algorithmAuto\":true,\"cameraAuto\":true,\"cameraID\":1}]},"
                        + "\"nfcConfig\":{\"nfcMode\":\"1\"}}");
                return;
            }
            Zim zim = zims.get(String.valueOf(form.get("zimId")));
            if (zim == null) {
                reply(exchange, 400, "InvalidZimId", "unknown zimId", null);
            } else if ("ZimVerify".equals(action)) {
                String[] verdict = verdict(zim);
                reply(exchange, 200, "200", "ok", "{\"code\":\"" + verdict[0] + "\",\"message\":\"" + verdict[1] + "\"}");
            } else if ("UploadLog".equals(action)) {
                zim.log = form.get("log");
                reply(exchange, 200, "200", "ok", "{}");
            } else {
                reply(exchange, 400, "InvalidAction", "unknown action " + action, null);
            }
        } catch (Exception e) {
            reply(exchange, 500, "InternalError", String.valueOf(e), null);
        }
    }

    /** Passes only when a JPEG face image, and the document image the init asked for, arrived. */
    private static String[] verdict(Zim zim) {
        if (!isJpeg(zim.objects.get("face.jpg"))) {
            return new String[]{"2001", "no face image uploaded"};
        }
        if (zim.docType != null && !isJpeg(zim.objects.get("document.jpg"))) {
            return new String[]{"2002", "no document image uploaded"};
        }
        return new String[]{"1000", "passed"};
    }

    private static boolean isJpeg(byte[] data) {
        return data != null && data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    /** null when the signature and the timestamp hold, else the error code. */
    private String checkRequest(Map<String, String> form) throws Exception {
        String signature = form.remove("Signature");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(("POST&" + enc("/") + "&" + enc(query.toString())).getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(signature)) {
            return "SignatureDoesNotMatch";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = form.get("Timestamp");
        if (timestamp == null || Math.abs(format.parse(timestamp).getTime() - System.currentTimeMillis()) > MAX_SKEW_MS) {
            return "InvalidTimeStamp.Expired";
        }
        return null;
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String code, String message, String result) throws IOException {
        String json = "{\"code\":\"" + code + "\",\"message\":\"" + message.replace("\"", "'") + "\""
                + (result == null ? "" : ",\"result\":" + result) + "}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
