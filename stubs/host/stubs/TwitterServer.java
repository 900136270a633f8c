// Plain stand-in for Twitter's OAuth and status endpoints, which can't be had here. start() points
// twitter4j's own configuration (its twitter4j.* system properties) at it, for the runs and tests
// only. The authentication page sends the browser on to the app's callback with a verifier; a
// status update with a known access token is kept and answered with the status.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {
    /** Fixed, as twitter4j keeps the configuration that it first reads. */
    public static final int PORT = 8766;

    private final HttpServer server;
    /** Verifier by request token, and the access tokens handed out. */
    private final Map<String, String> verifiers = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    public final List<String> statuses = new ArrayList<String>();

    public static TwitterServer start() throws IOException {
        return new TwitterServer();
    }

    private TwitterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + PORT;
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
    }

    public void stop() {
        server.stop(0);
    }

    private static String param(String text, String name) throws IOException {
        Matcher m = Pattern.compile("(?:^|[&,?\\s])" + name + "=\"?([^\"&,]*)").matcher(text == null ? "" : text);
        return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        if (path.equals("/oauth/request_token")) {
            String token = UUID.randomUUID().toString();
            verifiers.put(token, UUID.randomUUID().toString());
            send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate")) {
            String token = param(exchange.getRequestURI().getQuery(), "oauth_token");
            if (!verifiers.containsKey(token)) {
                send(exchange, 401, "Unknown request token");
                return;
            }
            // Sends the browser straight on to the callback with the verifier, where Twitter first
            // shows its sign-in page to the user.
            exchange.getResponseHeaders().set("Location",
                    "app://pleasecycle?oauth_token=" + token + "&oauth_verifier=" + verifiers.get(token));
            send(exchange, 302, "");
        } else if (path.equals("/oauth/access_token")) {
            String token = param(auth, "oauth_token");
            // twitter4j sends the verifier in the form, other clients in the header.
            String verifier = param(auth + "," + body.toString("UTF-8"), "oauth_verifier");
            // Only the request token and verifier are checked here; the OAuth signature and
            // consumer key are ignored, while Twitter verifies both.
            if (verifier == null || !verifier.equals(verifiers.remove(token))) {
                send(exchange, 401, "Invalid request token or verifier");
                return;
            }
            String access = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            accessTokens.put(access, secret);
            send(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + secret
                    + "&user_id=1&screen_name=rider");
        } else if (path.equals("/1.1/statuses/update.json")) {
            // Only the access token is looked up; the request's OAuth signature is not checked,
            // unlike Twitter.
            if (!accessTokens.containsKey(param(auth, "oauth_token"))) {
                send(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                return;
            }
            String status = param(body.toString("UTF-8"), "status");
            // A repeated status is kept again, where Twitter rejects a duplicate status with an
            // error.
            statuses.add(status);
            String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
            // The reply carries only id, created_at and text, far fewer fields than Twitter's
            // status object.
            send(exchange, 200, "{\"id\":" + statuses.size() + ",\"created_at\":\"" + created + "\",\"text\":\""
                    + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        } else {
            send(exchange, 404, "Not found");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
