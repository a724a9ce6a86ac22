// Replacement SDK server (a stand-in for the game's backend): HTTP on 127.0.0.1, request decryption, the SDK, datapoint and log-upload endpoints, web pages and icons.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's backend as the SDK sees it. Endpoints:
 * <ul>
 * <li>POST / : the SDK routes, body {p, ts} encrypted (see {@link #decrypt}); route_path selects the route
 * ({@link SdkRoutes}); answer {code, msg, data}, code 1 = success.</li>
 * <li>POST /event-record : datapoint events, same encryption; answer {code 0, msg "ok"}.</li>
 * <li>POST /upload_log : multipart/form-data fields and a zip under "file"; answers the zip's entries.</li>
 * <li>GET /page/NAME : the web "lines" of the init config as small HTML pages; GET /pay?order_id= : the web
 * charge page, GET /pay/done?order_id= : pays that order (what the payment provider's callback would do).</li>
 * <li>GET /icon/NAME.png : a 16x16 PNG of one colour.</li>
 * </ul>
 * State lives in this object, so stop() then start() keeps accounts, tokens and orders.
 */
public class SdkServer {

    public static final int PORT = 18765;
    /** Every line the server has printed (without the "server: " prefix), for a run or a test to read. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    private final int port;
    private final SdkRoutes routes = new SdkRoutes(this);
    private HttpServer http;

    public SdkServer(int port) {
        this.port = port;
    }

    public synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("sdk server can't listen on " + url(), e);
        }
        http.createContext("/", this::handle);
        http.start();
        print("started " + url());
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
            print("stopped " + url());
        }
    }

    static void print(String line) {
        printed.add(line);
        System.out.println("server: " + line);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The last captcha "sent" by email or SMS, so a run's player can read the message; "" before any. */
    public String lastCaptcha() {
        return routes.lastCaptcha;
    }

    /** The last password set by a forgot-password route (the "email/SMS" with the new password); "" before any. */
    public String lastPassword() {
        return routes.lastPassword;
    }

    /** Runs the server alone: java sdkserver.SdkServer [port]. */
    public static void main(String[] args) {
        new SdkServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT).start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals("/")) {
                sendJson(exchange, sdkRoute(body));
            } else if (method.equals("POST") && path.equals("/event-record")) {
                sendJson(exchange, eventRecord(body));
            } else if (method.equals("POST") && path.equals("/upload_log")) {
                sendJson(exchange, uploadLog(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (method.equals("GET") && path.startsWith("/page/")) {
                String name = path.substring("/page/".length());
                print("page " + name);
                send(exchange, 200, "text/html; charset=utf-8", Pages.page(name).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/pay")) {
                String orderId = query(exchange).getOrDefault("order_id", "");
                print("pay page order=" + orderId);
                send(exchange, 200, "text/html; charset=utf-8", routes.payPage(orderId).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/pay/done")) {
                String text = routes.webPayDone(query(exchange).getOrDefault("order_id", ""));
                send(exchange, 200, "text/html; charset=utf-8", Pages.html("Payment", text).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/icon/") && path.endsWith(".png")) {
                String name = path.substring("/icon/".length());
                print("icon " + name);
                send(exchange, 200, "image/png", Pages.png(name));
            } else {
                print(method + " " + path + " not found");
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            print("error " + e);
            sendJson(exchange, SdkRoutes.reply(-1, "server error: " + e.getMessage(), null));
        } finally {
            exchange.close();
        }
    }

    private JSONObject sdkRoute(byte[] body) {
        JSONObject request;
        try {
            request = decrypt(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            print("undecryptable request: " + e);
            return SdkRoutes.reply(-1, "Bad request", null);
        }
        return routes.handle(request);
    }

    /** Datapoint: {"row": n, "data": [{"pn": name, "pv": object or absent}], ...common params}; 0 = success. */
    private JSONObject eventRecord(byte[] body) {
        JSONObject request;
        try {
            request = decrypt(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            print("event-record undecryptable: " + e);
            return SdkRoutes.json("code", -1, "msg", "bad request");
        }
        JSONArray data = request.optJSONArray("data");
        if (data == null || data.length() == 0) {
            print("event-record no events");
            return SdkRoutes.json("code", -1, "msg", "no events");
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject event = data.optJSONObject(i);
            if (event == null) {
                continue;
            }
            print("event-record device=" + request.optString("device_id") + " pn="
                    + event.optString("pn") + " pv=" + (event.isNull("pv") ? "null" : event.opt("pv")));
        }
        return SdkRoutes.json("code", 0, "msg", "ok");
    }

    /** Log upload: fields gcp_code, game_code, upload_type, upload_file_sign (MD5 of the zip), uid; the zip under "file". */
    private JSONObject uploadLog(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            print("upload_log not multipart");
            return SdkRoutes.reply(0, "Log upload failed: not multipart/form-data", null);
        }
        Map<String, String> parts = multipart(body, contentType.substring(at + "boundary=".length()).replace("\"", ""));
        String file = parts.get("file");
        if (file == null) {
            print("upload_log no file");
            return SdkRoutes.reply(0, "Log upload failed: no file", null);
        }
        byte[] zip = file.getBytes(StandardCharsets.ISO_8859_1);
        String sign = parts.getOrDefault("upload_file_sign", "");
        if (!sign.isEmpty() && !sign.equalsIgnoreCase(md5Hex(zip))) {
            print("upload_log sign mismatch uid=" + parts.get("uid"));
            return SdkRoutes.reply(0, "Log upload failed: the file is damaged", null);
        }
        JSONArray files = new JSONArray();
        StringBuilder listing = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                long size = in.readAllBytes().length;
                files.put(entry.getName());
                listing.append(listing.length() == 0 ? "" : ", ").append(entry.getName()).append(" (").append(size).append(" bytes)");
            }
        } catch (IOException e) {
            print("upload_log bad zip: " + e);
            return SdkRoutes.reply(0, "Log upload failed: not a zip file", null);
        }
        print("upload_log uid=" + parts.getOrDefault("uid", "") + " type=" + parts.getOrDefault("upload_type", "")
                + " game=" + parts.getOrDefault("game_code", "") + " entries=[" + listing + "]");
        return SdkRoutes.reply(1, "Log uploaded (" + files.length() + " files)", SdkRoutes.json("files", files));
    }

    /** The parts of a multipart/form-data body by name; values as ISO-8859-1 text, so a file's bytes come back unchanged. */
    static Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> parts = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int partStart = start + delimiter.length();
            if (text.startsWith("--", partStart)) {
                break;
            }
            int next = text.indexOf("\r\n" + delimiter, partStart);
            if (next < 0) {
                break;
            }
            String part = text.substring(partStart + 2, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                int n = headers.indexOf("name=\"");
                if (n >= 0) {
                    String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                    parts.put(name, part.substring(headerEnd + 4));
                }
            }
            start = next + 2;
        }
        // Text fields were sent as UTF-8; a file stays as bytes in ISO-8859-1 text.
        for (Map.Entry<String, String> e : parts.entrySet()) {
            if (!e.getKey().equals("file")) {
                e.setValue(new String(e.getValue().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    /**
     * The SDK's encryption undone: ts is sent in the clear, the key is characters 8..24 of
     * md5hex(ts + reverse(ts)) (its UTF-8 bytes, also the IV), p is Base64 of AES/CBC/PKCS5Padding ciphertext of
     * the JSON plaintext.
     */
    static JSONObject decrypt(JSONObject wire) throws Exception {
        String ts = wire.getString("ts");
        byte[] key = md5Hex((ts + new StringBuilder(ts).reverse()).getBytes(StandardCharsets.UTF_8))
                .substring(8, 24).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(wire.getString("p")));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The web pages and icons the init config's lines point at. */
    static final class Pages {

        private static final Map<String, String[]> PAGES = new HashMap<>();

        static {
            PAGES.put("notice", new String[]{"Notice", "Welcome back, commander: maintenance is over and the new season has begun."});
            PAGES.put("privacy", new String[]{"Privacy policy", "We keep your account, device and purchase data only to run the game and never sell it."});
            PAGES.put("gift", new String[]{"Gift packs", "Log in every day this week to collect a free gift pack."});
            PAGES.put("invite", new String[]{"Invite friends", "Share your invite code; you both get 100 gems when a friend reaches level 10."});
            PAGES.put("sale", new String[]{"Sale", "All gem packs are 20% off this weekend."});
            PAGES.put("gm", new String[]{"Customer service", "Tell us what went wrong and a game master will answer within a day."});
            PAGES.put("service", new String[]{"Customer service", "Having trouble logging in? Write to us and we will help you recover your account."});
            PAGES.put("charge", new String[]{"Top up", "Choose a gem pack to top up your account."});
            PAGES.put("member", new String[]{"Member center", "Manage your account, bound email and phone here."});
            PAGES.put("email", new String[]{"Email", "Bind an email to keep your account safe."});
            PAGES.put("user_delete", new String[]{"Delete account", "Deleting your account removes all characters and purchases after 15 days."});
            PAGES.put("realname", new String[]{"Age check", "Please confirm that you are old enough to play this game."});
        }

        static String page(String name) {
            String[] page = PAGES.getOrDefault(name, new String[]{name, "This page is served by the replacement SDK server."});
            return html(page[0], page[1]);
        }

        static String html(String title, String sentence) {
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body><h1>"
                    + escape(title) + "</h1><p>" + escape(sentence) + "</p></body></html>";
        }

        static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        /** A 16x16 RGB PNG of one colour, the colour taken from the name. */
        static byte[] png(String name) {
            int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
            int size = 16;
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                rows.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    rows.write(rgb >> 16);
                    rows.write(rgb >> 8);
                    rows.write(rgb);
                }
            }
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream zlib = new DeflaterOutputStream(idat)) {
                rows.writeTo(zlib);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 2)
                    .put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        }

        private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
            byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
            CRC32 crc = new CRC32();
            crc.update(typeBytes);
            crc.update(data);
            out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
            out.writeBytes(typeBytes);
            out.writeBytes(data);
            out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        }
    }
}
