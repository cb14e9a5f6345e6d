// Stand-in for Twitter's OAuth sign-in and status API (api.twitter.com) and TwitPic's upload API (twitpic.com),
// not a real service: it issues tokens, redirects the authorization page to the app's callback, keeps every
// posted status and uploaded image for a run to read back, and verifies no signature.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import twitter4j.internal.org.json.JSONObject;

/**
 * Tokens, verifiers and ids all come from one counter. A request token keys its callback, then its
 * verifier. The access token it yields is all that update.json and a TwitPic upload check.
 */
public class TwitterStandIn {

    public static final String SCREEN_NAME = "rainwatch_user";
    /** Status texts posted, in order. */
    public static final List<String> STATUSES = Collections.synchronizedList(new ArrayList<String>());
    /** Images uploaded to TwitPic, in order; IMAGES.get(n) is at https://twitpic.com/(n + 1). */
    public static final List<byte[]> IMAGES = Collections.synchronizedList(new ArrayList<byte[]>());

    private static final Map<String, String> callbacks = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private static final AtomicLong ids = new AtomicLong(1000);

    /** Registers the two hosts with StubServer. */
    public static void install() {
        StubServer.setHostHandler("api.twitter.com", TwitterStandIn::twitter);
        StubServer.setHostHandler("twitpic.com", TwitterStandIn::twitpic);
    }

    private static void twitter(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery(), "&");
        params.putAll(form(body, "&"));
        params.putAll(oauthHeader(exchange.getRequestHeaders().getFirst("Authorization")));
        String token = params.get("oauth_token");
        switch (exchange.getRequestURI().getPath()) {
            case "/oauth/request_token":
                token = "request" + ids.incrementAndGet();
                callbacks.put(token, params.get("oauth_callback"));
                // The secret is the token plus "secret", not a random value as Twitter issues.
                reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token + "secret"
                        + "&oauth_callback_confirmed=true");
                return;
            case "/oauth/authorize":
            case "/oauth/authenticate":
                String callback = token == null ? null : callbacks.get(token);
                if (callback == null) {
                    reply(exchange, 401, "unknown oauth_token");
                    return;
                }
                String verifier = "verifier" + ids.incrementAndGet();
                verifiers.put(token, verifier);
                exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token + "&oauth_verifier=" + verifier);
                exchange.sendResponseHeaders(302, -1);
                return;
            case "/oauth/access_token":
                if (token == null || params.get("oauth_verifier") == null
                        || !params.get("oauth_verifier").equals(verifiers.get(token))) {
                    reply(exchange, 401, "invalid oauth_verifier");
                    return;
                }
                verifiers.remove(token);
                // Every sign-in ends as the same user, id 42, with a new access token each time.
                String access = "42-access" + ids.incrementAndGet();
                accessTokens.add(access);
                reply(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + access + "secret"
                        + "&user_id=42&screen_name=" + SCREEN_NAME);
                return;
            case "/1.1/statuses/update.json":
                if (!accessTokens.contains(token)) {
                    reply(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token\"}]}");
                    return;
                }
                String status = params.get("status");
                // Unlike Twitter, which refuses a duplicate status or one over its length limit,
                // any text is kept here, and a missing status parameter stores null.
                STATUSES.add(status);
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String createdAt = JSONObject.quote(format.format(new Date()));
                reply(exchange, 200, "{\"created_at\":" + createdAt + ",\"id\":" + ids.incrementAndGet()
                        + ",\"text\":" + JSONObject.quote(status) + ",\"source\":\"web\",\"user\":{\"id\":42,"
                        + "\"name\":\"Rain Watch\",\"screen_name\":\"" + SCREEN_NAME + "\",\"created_at\":"
                        + createdAt + "}}");
                return;
            default:
                reply(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
        }
    }

    /** TwitPic's upload.json: the multipart part "media" is the image; the Twitter token comes in X-Verify-Credentials-Authorization. */
    private static void twitpic(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String credentials = exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization");
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int media = body.indexOf("name=\"media\"");
        if (!exchange.getRequestURI().getPath().equals("/api/2/upload.json") || media < 0
                || !accessTokens.contains(oauthHeader(credentials).get("oauth_token"))) {
            reply(exchange, 401, "{\"errors\":[{\"code\":401,\"message\":\"Could not authenticate you\"}]}");
            return;
        }
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        int start = body.indexOf("\r\n\r\n", media) + 4;
        byte[] image = body.substring(start, body.indexOf(boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
        int id;
        synchronized (IMAGES) {
            IMAGES.add(image);
            // Ids count from 1 in upload order and never come from the shared counter.
            id = IMAGES.size();
        }
        reply(exchange, 200, "{\"id\":\"" + id + "\",\"url\":\"https://twitpic.com/" + id + "\"}");
    }

    /** The parameters of an "OAuth k1="v1", k2="v2"" header, decoded. */
    private static Map<String, String> oauthHeader(String header) {
        return header == null ? new HashMap<String, String>()
                : form(header.replaceFirst("^OAuth\\s*", "").replace("\"", ""), ",\\s*");
    }

    private static Map<String, String> form(String text, String separator) {
        Map<String, String> params = new HashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split(separator)) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
