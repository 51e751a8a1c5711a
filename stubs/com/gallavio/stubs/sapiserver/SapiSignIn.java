/*
 * STAND-IN for the sign-in services the app logs in through besides its own login: an OAuth2 /
 * OpenID Connect provider (authorize page, token endpoint, logged-out page, token revocation), the
 * SAPI login/oauth calls that open a session for the account of an access token, and the SAPI
 * credential calls that validate a Facebook token or an Account Kit code. Part of the stand-in
 * server in SapiServer: it signs in the stand-in's own accounts, with the password of the account
 * on the authorize page, and with a Facebook token or an Account Kit code that the account has
 * told the stand-in belongs to it (credential/facebook#save, credential/accountkit#save).
 */
package com.gallavio.stubs.sapiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.gallavio.stubs.sapiserver.SapiCalls.obj;

/**
 * The OAuth2 pages ({@code /oauth2/authorize}, {@code /oauth2/token}, {@code /oauth2/callback},
 * {@code /oauth2/logout}, {@code /oauth2/revoke}) and the SAPI calls login/oauth and credential/*.
 */
class SapiSignIn {

    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    /** An authorization code given by the authorize page: whose, for which client and redirect, with which nonce. */
    private static class Grant {
        final String userid;
        final String clientId;
        final String redirectUri;
        final String nonce;

        Grant(String userid, String clientId, String redirectUri, String nonce) {
            this.userid = userid;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.nonce = nonce;
        }
    }

    private final SapiServerData data;
    private final SapiServer server;
    private final Map<String, Grant> codes = new LinkedHashMap<String, Grant>();
    private final Map<String, String> accessTokens = new LinkedHashMap<String, String>();
    private final Map<String, String> refreshTokens = new LinkedHashMap<String, String>();
    private final Map<String, String> facebookTokens = new LinkedHashMap<String, String>();
    private final Map<String, String> accountKitCodes = new LinkedHashMap<String, String>();
    /** The key the id tokens are signed with (RS256). */
    private final KeyPair signingKey;

    SapiSignIn(SapiServerData data, SapiServer server) {
        this.data = data;
        this.server = server;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------- SAPI calls

    /** Answers login/oauth and credential/* calls (no session needed), or null when the call is not one. */
    JsonObject handle(SapiCalls.Call c) {
        switch (c.name + "#" + c.action) {
            case "login/oauth#login":
                return oauthLogin(c);
            case "login/oauth#logout":
                return oauthLogout(c);
            case "credential/facebook#validate":
                return validate(facebookTokens, string(c.data(), "token"));
            case "credential/accountkit#validate":
                return validate(accountKitCodes, string(c.data(), "code"));
            case "credential/facebook#save":
                return remember(c, facebookTokens, "token");
            case "credential/accountkit#save":
                return remember(c, accountKitCodes, "code");
            default:
                return null;
        }
    }

    /** Opens a session for the account of the access token in the key. */
    private JsonObject oauthLogin(SapiCalls.Call c) {
        String userid = accessTokens.get(accessToken(c));
        SapiServerData.Account a = userid != null ? data.accounts.get(userid) : null;
        if (a == null) {
            throw new SapiCalls.SapiError(401, "SEC-1001", "Invalid access token");
        }
        return SapiCalls.openSession(data, c, a);
    }

    /** Closes the session of the call, if any; the tokens stay valid until they are revoked. */
    private JsonObject oauthLogout(SapiCalls.Call c) {
        if (c.sessionId != null) {
            data.sessions.remove(c.sessionId);
        }
        return reply(obj("success", "true"));
    }

    /** The access token of the Base64 "key" parameter ({"data":{"accesstoken":...}}). */
    private static String accessToken(SapiCalls.Call c) {
        try {
            String json = new String(Base64.getDecoder().decode(String.valueOf(c.param("key"))), StandardCharsets.UTF_8);
            JsonObject key = new com.google.gson.JsonParser().parse(json).getAsJsonObject().getAsJsonObject("data");
            return string(key, "accesstoken");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Gives tokens for the account the credential belongs to, or refuses an unknown one. */
    private JsonObject validate(Map<String, String> credentials, String credential) {
        String userid = credential != null ? credentials.get(credential) : null;
        if (userid == null || !data.accounts.containsKey(userid)) {
            throw new SapiCalls.SapiError("CRD-1001", "Invalid credential");
        }
        return reply(tokens(userid, null, null));
    }

    /** Records that the credential belongs to the account of the session. */
    private JsonObject remember(SapiCalls.Call c, Map<String, String> credentials, String key) {
        if (c.account == null) {
            throw new SapiCalls.SapiError(401, "SEC-1002", "Session not valid");
        }
        String credential = string(c.data(), key);
        if (credential == null || credential.isEmpty()) {
            throw new SapiCalls.SapiError("CRD-1000", "No " + key);
        }
        credentials.put(credential, c.account.userid);
        return reply(obj("success", "true"));
    }

    /** New access and refresh tokens for the account, with an id token when a client asked for one. */
    private JsonObject tokens(String userid, String clientId, String nonce) {
        String accessToken = SapiServerData.newToken();
        String refreshToken = SapiServerData.newToken();
        accessTokens.put(accessToken, userid);
        refreshTokens.put(refreshToken, userid);
        JsonObject tokens = obj("access_token", accessToken, "refresh_token", refreshToken,
                "expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS), "token_type", "Bearer");
        if (clientId != null) {
            tokens.addProperty("id_token", idToken(userid, clientId, nonce));
        }
        return tokens;
    }

    /** A JWT signed with RS256 naming the account, the client and the nonce of the authorization. */
    private String idToken(String userid, String clientId, String nonce) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = obj("iss", server.getBaseUrl(), "sub", userid, "aud", clientId,
                "iat", now, "exp", now + TOKEN_LIFETIME_SECONDS);
        if (nonce != null) {
            claims.addProperty("nonce", nonce);
        }
        String signed = base64Url(obj("alg", "RS256", "typ", "JWT", "kid", "stand-in").toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(signed.getBytes(StandardCharsets.US_ASCII));
            return signed + "." + base64Url(signature.sign());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------ pages

    /** Serves a page under /oauth2/. */
    void page(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(SapiServer.parseQuery(new String(body, StandardCharsets.UTF_8)));
        }
        synchronized (data) {
            switch (path) {
                case "/oauth2/authorize":
                    authorize(exchange, params);
                    break;
                case "/oauth2/token":
                    token(exchange, params);
                    break;
                case "/oauth2/revoke":
                    String userid = accessTokens.remove(params.get("access_token"));
                    refreshTokens.values().removeIf(id -> id.equals(userid));
                    SapiServer.send(exchange, userid != null ? 200 : 400, "text/plain", new byte[0]);
                    break;
                case "/oauth2/callback":
                    html(exchange, 200, "Signed in", "<p>You are signed in.</p>");
                    break;
                case "/oauth2/logout":
                    html(exchange, 200, "Signed out", "<p>You are signed out.</p>");
                    break;
                default:
                    SapiServer.send(exchange, 404, "text/plain", new byte[0]);
                    break;
            }
        }
    }

    /**
     * The sign-in form; posted with the login and password of an account it sends the browser to
     * the redirect URI with a code and the state given, and with "deny" there with access_denied.
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || !"code".equals(params.get("response_type"))) {
            html(exchange, 400, "Sign in", "<p>The request is not valid.</p>");
            return;
        }
        String state = params.get("state") != null ? "&state=" + encode(params.get("state")) : "";
        String separator = redirectUri.contains("?") ? "&" : "?";
        if (params.containsKey("deny")) {
            redirect(exchange, redirectUri + separator + "error=access_denied" + state);
            return;
        }
        SapiServerData.Account a = data.accounts.get(params.get("login"));
        if (a == null || !a.password.equals(params.get("password"))) {
            String query = exchange.getRequestURI().getRawQuery();
            html(exchange, 200, "Sign in", (params.containsKey("login") ? "<p>Wrong user name or password.</p>" : "")
                    + "<form method=\"post\" action=\"/oauth2/authorize?" + query.replace("\"", "&quot;") + "\">"
                    + "<input name=\"login\"><input name=\"password\" type=\"password\">"
                    + "<button type=\"submit\">Sign in</button><button name=\"deny\" value=\"1\">Deny</button></form>");
            return;
        }
        String code = SapiServerData.newToken();
        codes.put(code, new Grant(a.userid, params.get("client_id"), redirectUri, params.get("nonce")));
        redirect(exchange, redirectUri + separator + "code=" + code + state);
    }

    /** Turns an authorization code (once) or a refresh token into tokens. */
    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject reply;
        if ("authorization_code".equals(params.get("grant_type"))) {
            Grant grant = codes.remove(String.valueOf(params.get("code")));
            reply = grant != null && grant.redirectUri.equals(params.get("redirect_uri"))
                    ? tokens(grant.userid, grant.clientId, grant.nonce) : obj("error", "invalid_grant");
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            String userid = refreshTokens.remove(String.valueOf(params.get("refresh_token")));
            reply = userid != null ? tokens(userid, null, null) : obj("error", "invalid_grant");
        } else {
            reply = obj("error", "unsupported_grant_type");
        }
        SapiServer.send(exchange, reply.has("error") ? 400 : 200, "application/json; charset=utf-8",
                reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        SapiServer.send(exchange, 302, null, new byte[0]);
    }

    private static void html(HttpExchange exchange, int status, String title, String body) throws IOException {
        SapiServer.send(exchange, status, "text/html; charset=utf-8", ("<html><head><title>" + title
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject reply(JsonObject data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }
}
