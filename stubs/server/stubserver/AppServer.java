/*
 * Stand-in for the app's server and for WeChat's sign-in API, which can't be had here (see README).
 * A plain JDK HTTP server on this machine, at the port that the manifest's baseUrl and wxApi name;
 * users, SMS codes and WeChat sign-ins live in memory while it runs. The SMS is a log line.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

public class AppServer {
    public static final String BASE = "http://localhost:18080/";
    // the app's settings (AndroidManifest.xml meta-data) that this server shares
    private static final String APP_KEY = "xlsmall-app-key";
    private static final String WX_APP_ID = "wxfentetroxlsmall";
    private static final String WX_APP_SECRET = "xlsmall-wx-secret";
    private static AppServer running;
    private final HttpServer server;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> users = new HashMap<>();    // mobile -> user
    private final Map<String, String> codes = new HashMap<>();        // mobile -> SMS code
    private final Map<String, String> openids = new HashMap<>();      // WeChat openid -> mobile
    private final Map<String, JSONObject> wxCodes = new HashMap<>();  // WeChat auth code -> WeChat user
    private final Map<String, JSONObject> wxTokens = new HashMap<>(); // WeChat access_token -> WeChat user
    private int versionCode = 1;
    private String updateMessage = "";
    private boolean forced;

    /** Starts the server once for this process; later calls return the running one. */
    public static synchronized AppServer start() throws IOException {
        if (running == null) {
            running = new AppServer();
        }
        return running;
    }

    private AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        server.start();
    }

    /** Stops the running server: the app can't reach it until the next start(). */
    public static synchronized void stop() {
        running.server.stop(0);
        running = null;
    }

    /** A user who registered earlier, with a bound WeChat openid or none. */
    public synchronized void addUser(String mobile, String openid) throws JSONException {
        users.put(mobile, new JSONObject().put("mobile", mobile).putOpt("wx_openid", openid));
        if (openid != null) {
            openids.put(openid, mobile);
        }
    }

    public synchronized JSONObject user(String mobile) {
        return users.get(mobile);
    }

    /** The code last sent by SMS to this number, as the user reads it. */
    public synchronized String smsCode(String mobile) {
        return codes.get(mobile);
    }

    /** WeChat's side of an authorization: the user agrees, the app gets this code. */
    public synchronized String wxAuthorize(String openid, String nickname) throws JSONException {
        String code = UUID.randomUUID().toString();
        wxCodes.put(code, new JSONObject().put("openid", openid).put("nickname", nickname)
                .put("headimgurl", BASE + "share.png"));
        return code;
    }

    /** The release that the update API offers. */
    public synchronized void setRelease(int versionCode, String updateMessage, boolean forced) {
        this.versionCode = versionCode;
        this.updateMessage = updateMessage;
        this.forced = forced;
    }

    /** The bytes of the offered release's file. */
    public synchronized byte[] releaseFile() {
        byte[] apk = new byte[64 * 1024 + versionCode];
        new Random(versionCode).nextBytes(apk);
        return apk;
    }

    private synchronized void respond(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            if (path.startsWith("/api/user/")) {
                body = userApi(path.substring("/api/user/".length()), query).toString().getBytes("UTF-8");
            } else if (path.equals("/api/base/app/update")) {
                body = new JSONObject().put("data", new JSONObject().put("versionCode", versionCode)
                        .put("updateMessage", updateMessage).put("is_must", forced ? 1 : 0)
                        .put("download_url", BASE + "download/xlsmall-" + versionCode + ".apk")).toString().getBytes("UTF-8");
            } else if (path.startsWith("/wx/sns/")) {
                body = wx(path.substring("/wx/sns/".length()), query).toString().getBytes("UTF-8");
            } else if (path.equals("/download/xlsmall-" + versionCode + ".apk")) {
                type = "application/vnd.android.package-archive";
                body = releaseFile();
            } else if (path.equals("/share.png")) {
                type = "image/png";
                BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
                Graphics graphics = image.getGraphics();
                graphics.setColor(Color.ORANGE);
                graphics.fillRect(0, 0, 300, 200);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // compresses for a client that accepts gzip, as a web server with gzip on does
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app's user API: every request carries CheckUtil's sign. */
    private JSONObject userApi(String api, Map<String, String> query) throws Exception {
        if (!sign(query).equals(query.get("sign"))) {
            return result(false, "签名错误", "");
        }
        String mobile = query.get("mobile");
        if (api.equals("mobileCheck")) {
            boolean bound = users.containsKey(mobile);
            return result(bound, bound ? "该手机号已注册" : "该手机号未注册", "");
        } else if (api.equals("wxCheck")) {
            boolean bound = openids.containsKey(query.get("openid"));
            return result(bound, bound ? "登录成功" : "该微信未绑定手机号", bound ? UUID.randomUUID().toString() : "");
        } else if (api.equals("register") && "sendCode".equals(query.get("action"))) {
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(mobile, code);
            System.out.println("SMS to " + mobile + ": " + code);
            return result(true, "验证码已发送", "");
        } else if (api.equals("register") && "checkCode".equals(query.get("action"))) {
            if (codes.get(mobile) == null || !codes.get(mobile).equals(query.get("code"))) {
                return result(false, "验证码错误", "");
            }
            codes.remove(mobile);
            JSONObject user = users.containsKey(mobile) ? users.get(mobile) : new JSONObject().put("mobile", mobile);
            for (String key : new String[]{"wx_openid", "wx_nickname", "wx_avatar", "reference_id"}) {
                user.putOpt(key, query.get(key));
            }
            users.put(mobile, user);
            if (query.containsKey("wx_openid")) {
                openids.put(query.get("wx_openid"), mobile);
            }
            return result(true, "登录成功", UUID.randomUUID().toString());
        }
        return result(false, "未知接口", "");
    }

    /** WeChat's sign-in API: an access token for an authorization code, then the user for the token. */
    private JSONObject wx(String api, Map<String, String> query) throws JSONException {
        if (api.equals("oauth2/access_token")) {
            // WeChat's own access_token request also needs grant_type=authorization_code and
            // answers with a refresh_token and scope as well. This stub ignores grant_type and
            // answers with only the token, its lifetime and the openid. WeChat's authorization
            // codes also expire if they go unused, while a code stored by wxAuthorize here stays
            // usable until it is exchanged or the server stops.
            JSONObject wxUser = wxCodes.remove(query.get("code"));
            if (!WX_APP_ID.equals(query.get("appid")) || !WX_APP_SECRET.equals(query.get("secret")) || wxUser == null) {
                return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
            }
            String token = UUID.randomUUID().toString();
            wxTokens.put(token, wxUser);
            // expires_in claims 7200 seconds, but nothing ever removes an entry from wxTokens. A
            // token therefore keeps working until stop(), unlike WeChat's, which is refused once
            // it has expired.
            return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", wxUser.get("openid"));
        }
        JSONObject wxUser = wxTokens.get(query.get("access_token"));
        if (!api.equals("userinfo") || wxUser == null || !wxUser.get("openid").equals(query.get("openid"))) {
            return new JSONObject().put("errcode", 40001).put("errmsg", "invalid credential");
        }
        // WeChat's userinfo answer also carries fields such as sex, province, city, country and
        // privilege. This stub returns only the openid, nickname and headimgurl that wxAuthorize
        // stored.
        return wxUser;
    }

    private static String sign(Map<String, String> query) throws Exception {
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                plain.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(plain.append("key=").append(APP_KEY).toString().getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static JSONObject result(boolean status, String message, String data) throws JSONException {
        return new JSONObject().put("status", status).put("message", message).put("data", data);
    }
}
