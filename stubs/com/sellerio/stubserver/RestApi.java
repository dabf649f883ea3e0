/*
 * Answers each REST call from in-memory data while holding the shared state's lock. Registration
 * checks the e-mail, a non-empty password and a 2 to 40 character user name. Sign-in compares the
 * stored plain password. A refresh keeps the same refresh token and issues a new access token
 * without revoking older ones. The storage login returns the account's local identity with a fresh
 * random token.
 */
package com.sellerio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellerio.stubserver.ServerState.Account;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST API under /api/v2: accounts (register, user-name check) and OAuth2
 * tokens (sign in, refresh, sign out), and the Cognito developer login for file storage.
 */
class RestApi {

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9._-]{2,40}");
    private static final Pattern AMAZON_LOGIN = Pattern.compile("/api/v2/users/([^/]+)/aliases/([^/]+)/amazon/authorization");

    private final ServerState state;

    RestApi(ServerState state) {
        this.state = state;
    }

    /** Answers one call: the status and the JSON body (or null). */
    BackendSocket.Reply serve(String method, String uri, Map<String, String> headers, Map<String, String> query, String text) {
        synchronized (state) {
            JsonElement body = text == null || text.isEmpty() ? null : JsonParser.parseString(text);
            JsonObject json = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
            Matcher amazon = AMAZON_LOGIN.matcher(uri);
            switch (method + " " + uri) {
                case "POST /api/v2/users":
                    return register(json);
                case "GET /api/v2/usernames": {
                    String name = query.get("desiredUsername");
                    if (name == null) {
                        // No wish: three suggestions of names that are still free.
                        JsonArray free = new JsonArray();
                        for (int n = 1; free.size() < 3; n++) {
                            if (!state.isUsernameTaken("user" + n)) {
                                free.add("user" + n);
                            }
                        }
                        return new BackendSocket.Reply(200, free);
                    }
                    if (!USERNAME.matcher(name).matches()) {
                        return error(400, "invalid user name");
                    }
                    if (state.isUsernameTaken(name)) {
                        return error(409, "user name taken");
                    }
                    JsonArray names = new JsonArray();
                    names.add(name);
                    return new BackendSocket.Reply(200, names);
                }
                case "POST /api/v2/oauth2/tokens": {
                    Account account = state.findAccount(BackendSocket.string(json, "username"));
                    String password = BackendSocket.string(json, "password");
                    if (account == null || password == null || !password.equals(account.password)) {
                        return error(401, "wrong user name or password");
                    }
                    return tokens(account, ServerState.newId());
                }
                case "PUT /api/v2/oauth2/tokens": {
                    String refreshToken = BackendSocket.string(json, "refreshToken");
                    Account account = refreshToken != null ? state.refreshTokens.get(refreshToken) : null;
                    if (account == null) {
                        return error(401, "unknown refresh token");
                    }
                    return tokens(account, refreshToken);
                }
                case "DELETE /api/v2/oauth2/tokens": {
                    if (state.accessTokens.remove(bearer(headers)) == null) {
                        return error(401, "unknown access token");
                    }
                    return new BackendSocket.Reply(204, null);
                }
                default:
                    if ("POST".equals(method) && amazon.matches()) {
                        Account account = state.accessTokens.get(bearer(headers));
                        if (account == null || !account.id.equals(amazon.group(1))) {
                            return error(401, "unknown access token");
                        }
                        if (!account.aliasId.equals(amazon.group(2))) {
                            return error(404, "no such alias");
                        }
                        JsonObject identity = new JsonObject();
                        identity.addProperty("identityId", account.identityId);
                        identity.addProperty("token", ServerState.newId());
                        return new BackendSocket.Reply(200, identity);
                    }
                    return error(404, "no such call");
            }
        }
    }

    private BackendSocket.Reply register(JsonObject json) {
        String email = BackendSocket.string(json, "email");
        String password = BackendSocket.string(json, "password");
        JsonArray aliases = json.has("aliases") ? json.getAsJsonArray("aliases") : new JsonArray();
        JsonObject alias = aliases.size() > 0 ? aliases.get(0).getAsJsonObject() : new JsonObject();
        String username = BackendSocket.string(alias, "username");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+") || password == null || password.isEmpty()
                || username == null || !USERNAME.matcher(username).matches()) {
            return error(400, "invalid registration");
        }
        if (state.findAccount(email) != null || state.isUsernameTaken(username)) {
            return error(409, "account exists");
        }
        Account account = new Account();
        account.email = email.toLowerCase();
        account.username = username.toLowerCase();
        String displayName = BackendSocket.string(alias, "displayName");
        account.displayName = displayName != null && !displayName.isEmpty() ? displayName : username;
        account.password = password;
        state.accounts.put(account.id, account);
        JsonObject result = new JsonObject();
        result.addProperty("id", account.id);
        return new BackendSocket.Reply(201, result);
    }

    private BackendSocket.Reply tokens(Account account, String refreshToken) {
        String accessToken = ServerState.newId();
        state.accessTokens.put(accessToken, account);
        state.refreshTokens.put(refreshToken, account);
        JsonObject oauth2 = new JsonObject();
        oauth2.addProperty("accessToken", accessToken);
        oauth2.addProperty("refreshToken", refreshToken);
        JsonObject alias = new JsonObject();
        alias.addProperty("id", account.aliasId);
        JsonArray aliases = new JsonArray();
        aliases.add(alias);
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.add("aliases", aliases);
        JsonObject result = new JsonObject();
        result.add("oauth2", oauth2);
        result.add("user", user);
        return new BackendSocket.Reply(200, result);
    }

    private static String bearer(Map<String, String> headers) {
        String authorization = headers.get("authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static BackendSocket.Reply error(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return new BackendSocket.Reply(status, error);
    }
}
