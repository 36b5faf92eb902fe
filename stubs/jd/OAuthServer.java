/*
 * Stand-in for JD's OAuth server (a sign-in service, not rebuilt here). It listens on 127.0.0.1,
 * on a port the system picks, for one registered client and one test user:
 * /oauth/authorize signs the user in and redirects to redirect_uri with a code it issued and the
 * state; /oauth/token exchanges such a code, once, for the same client, secret and redirect_uri,
 * and answers with JD's token JSON, or with a non-zero code and an error_description.
 */
package jd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthServer {

    private static final long EXPIRES_IN = 24 * 60 * 60;

    private final String clientId;
    private final String clientSecret;
    private final String uid;
    private final String userNick;
    /** Issued codes, each with the redirect_uri it was issued for. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public OAuthServer(String clientId, String clientSecret, String uid, String userNick) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.uid = uid;
        this.userNick = userNick;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/token", this::token);
        server.start();
    }

    /** The base address, to be given as the jd.oauth.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String redirectUri = query.get("redirect_uri");
        if (!"code".equals(query.get("response_type")) || !clientId.equals(query.get("client_id"))
                || redirectUri == null) {
            answer(exchange, error(401, "unknown client or response_type"));
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, redirectUri);
        String state = query.containsKey("state") ? query.get("state") : "";
        // In this stub the code and 302 redirect come back at once, with no sign-in page shown,
        // whereas JD's real authorize endpoint first shows its login page to the user.
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?")
                + "code=" + code + "&state=" + URLEncoder.encode(state, "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = params(exchange.getRequestURI().getRawQuery());
        form.putAll(params(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
        String code = form.get("code");
        String redirectUri = code == null ? null : codes.remove(code);
        if (!"authorization_code".equals(form.get("grant_type"))) {
            answer(exchange, error(400, "unsupported grant_type"));
        } else if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
            answer(exchange, error(401, "invalid client_id or client_secret"));
        } else if (redirectUri == null || !redirectUri.equals(form.get("redirect_uri"))) {
            answer(exchange, error(402, "invalid code"));
        } else {
            try {
                answer(exchange, new JSONObject().put("code", 0)
                        .put("access_token", UUID.randomUUID().toString())
                        .put("refresh_token", UUID.randomUUID().toString())
                        .put("expires_in", EXPIRES_IN)
                        .put("time", System.currentTimeMillis())
                        .put("uid", uid)
                        .put("user_nick", userNick));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    private static JSONObject error(int code, String description) throws IOException {
        try {
            return new JSONObject().put("code", code).put("error_description", description);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
