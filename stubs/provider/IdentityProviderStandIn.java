/*
 * Stand-in for the OpenID Connect identity provider, not the real service: a small server on this
 * machine (the JDK's com.sun.net.httpserver) for the example and the tests. It serves discovery,
 * authorize (signs in the user named by the "user" parameter, as a login form would), token
 * (authorization_code with a PKCE S256 check), introspection, revocation, user info and dynamic
 * registration. Everything it knows lives in memory and is gone when it stops.
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Unlike a real OpenID Connect provider, it has no login, client registry or expiry: any client_id
 * and redirect_uri pass authorize, and codes and tokens stay in memory until they are used,
 * revoked or the server stops. The exp and expires_in of 3600 seconds that it reports are never
 * enforced.
 */
public class IdentityProviderStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An authorization code waiting for its token request. */
    private static final class Grant {
        final String user;
        final String clientId;
        final String redirectUri;
        final String codeChallenge;

        Grant(String user, String clientId, String redirectUri, String codeChallenge) {
            this.user = user;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.codeChallenge = codeChallenge;
        }
    }

    private final HttpServer server;
    private final String issuer;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    /** Live access and refresh tokens, each with the grant it was issued for. */
    private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

    private IdentityProviderStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        issuer = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/introspect", this::introspect);
        server.createContext("/revoke", this::revoke);
        server.createContext("/userinfo", this::userInfo);
        server.createContext("/register", this::register);
    }

    public static IdentityProviderStandIn start(int port) throws IOException {
        IdentityProviderStandIn provider = new IdentityProviderStandIn(port);
        provider.server.start();
        return provider;
    }

    public void stop() {
        server.stop(0);
    }

    private void discovery(HttpExchange exchange) throws IOException {
        // jwks_uri is advertised, but no /jwks context is created, so the JDK server answers a
        // request there with 404; a real provider publishes its signing keys at that address.
        JSONObject doc = json(
                "issuer", issuer,
                "authorization_endpoint", issuer + "/authorize",
                "token_endpoint", issuer + "/token",
                "userinfo_endpoint", issuer + "/userinfo",
                "registration_endpoint", issuer + "/register",
                "revocation_endpoint", issuer + "/revoke",
                "introspection_endpoint", issuer + "/introspect",
                "jwks_uri", issuer + "/jwks",
                "response_types_supported", new JSONArray().put("code"),
                "subject_types_supported", new JSONArray().put("public"),
                "id_token_signing_alg_values_supported", new JSONArray().put("none"),
                "code_challenge_methods_supported", new JSONArray().put("S256"));
        send(exchange, 200, doc.toString());
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String user = query.get("user");
        String redirectUri = query.get("redirect_uri");
        // Every authorize request must name a user and carry PKCE with S256, whereas a real
        // provider shows its own login page and checks redirect_uri against the client's
        // registered list.
        if (user == null || user.isEmpty() || redirectUri == null || query.get("client_id") == null
                || !"code".equals(query.get("response_type"))
                || !"S256".equals(query.get("code_challenge_method"))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String code = newSecret();
        codes.put(code, new Grant(user, query.get("client_id"), redirectUri, query.get("code_challenge")));
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        if (query.get("state") != null) {
            location += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
        }
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        Grant grant = form.get("code") == null ? null : codes.remove(form.get("code"));
        // Only the authorization_code grant is accepted, so the refresh tokens it issues can never
        // be exchanged here, and no client secret is checked.
        if (!"authorization_code".equals(form.get("grant_type")) || grant == null
                || !grant.redirectUri.equals(form.get("redirect_uri"))
                || !grant.clientId.equals(form.get("client_id"))
                || !challengeOf(form.get("code_verifier")).equals(grant.codeChallenge)) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = newSecret();
        String refreshToken = newSecret();
        tokens.put(accessToken, grant);
        tokens.put(refreshToken, grant);
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = json(
                "iss", issuer,
                "sub", subjectOf(grant.user),
                "aud", grant.clientId,
                "iat", now,
                "exp", now + 3600,
                "name", grant.user);
        // An unsigned JWT ("alg": "none"): nothing in the SDK checks a signature.
        String idToken = base64Url("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
        JSONObject response = json(
                "access_token", accessToken,
                "token_type", "Bearer",
                "expires_in", 3600,
                "refresh_token", refreshToken,
                "id_token", idToken);
        send(exchange, 200, response.toString());
    }

    private void introspect(HttpExchange exchange) throws IOException {
        Grant grant = tokenGrant(readForm(exchange).get("token"));
        // The caller is not authenticated here, which RFC 7662 requires of a real introspection
        // endpoint.
        JSONObject response = grant == null ? json("active", false) : json(
                "active", true,
                "sub", subjectOf(grant.user),
                "client_id", grant.clientId);
        send(exchange, 200, response.toString());
    }

    private void revoke(HttpExchange exchange) throws IOException {
        // Whatever the hint says, the token given is the one revoked (RFC 7009).
        String token = readForm(exchange).get("token");
        if (token != null) {
            tokens.remove(token);
        }
        send(exchange, 200, "");
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Grant grant = authorization != null && authorization.startsWith("Bearer ")
                ? tokenGrant(authorization.substring("Bearer ".length())) : null;
        if (grant == null) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}");
            return;
        }
        JSONObject claims = json(
                "sub", subjectOf(grant.user),
                "name", grant.user);
        send(exchange, 200, claims.toString());
    }

    private void register(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ex) {
            send(exchange, 400, "{\"error\":\"invalid_client_metadata\"}");
            return;
        }
        JSONArray redirectUris = request.optJSONArray("redirect_uris");
        if (redirectUris == null || redirectUris.length() == 0) {
            send(exchange, 400, "{\"error\":\"invalid_redirect_uri\"}");
            return;
        }
        // The issued client_id and secret are not stored, so later requests never check them; a
        // client_secret_expires_at of 0 means the secret does not expire.
        JSONObject response = json(
                "client_id", "client-" + newSecret(),
                "client_id_issued_at", System.currentTimeMillis() / 1000,
                "client_secret", newSecret(),
                "client_secret_expires_at", 0,
                "redirect_uris", redirectUris,
                "token_endpoint_auth_method", request.optString("token_endpoint_auth_method", "client_secret_basic"));
        send(exchange, 201, response.toString());
    }

    private static JSONObject json(Object... namesAndValues) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return new JSONObject(values);
    }

    /** The grant of a live access or refresh token, or null. */
    private Grant tokenGrant(String token) {
        return token == null ? null : tokens.get(token);
    }

    private static String subjectOf(String user) {
        return UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String challengeOf(String verifier) {
        if (verifier == null) {
            return "";
        }
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            return base64Url(sha256.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String newSecret() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Parses "a=b&c=d"; the SDK may send values already URL-decoded, which decode as they are. */
    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
