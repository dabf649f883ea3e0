/*
 * Wraps another Retrofit Client to attach OAuth2 bearer tokens and to recover from rejected
 * tokens. execute first rewrites the request headers: a private:true marker becomes an
 * Authorization header carrying the stored access token, and an accessToken header becomes one
 * carrying its own value. If a marked request comes back 401 or 403, it renews the token (refresh
 * token first, then saved username and password), swaps the Authorization header and sends the
 * request once more. Token state lives in the AccountStore reached through CoreManager, which this
 * client and the token calls both read and write.
 */
package com.sellerio.lib.rest;

import android.text.TextUtils;

import com.sellerio.lib.core.AccountStore;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.rest.api.GetAccessTokenBody;
import com.sellerio.lib.rest.api.GetTokensBody;
import com.sellerio.lib.rest.api.GetTokensResponse;
import com.sellerio.lib.rest.api.exception.NetworkException;
import com.sellerio.lib.rest.api.exception.UnauthorizedException;
import com.sellerio.sdk.utils.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLHandshakeException;

import retrofit.client.Client;
import retrofit.client.Header;
import retrofit.client.Request;
import retrofit.client.Response;

public class AuthenticatingClient implements Client {

    /**
     * Performs the real HTTP exchange; every request, including the single retry, passes through
     * it.
     */
    private final Client delegate;

    public AuthenticatingClient(Client delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    private interface HeaderRewriter {
        Header rewrite(Header header);
    }

    /**
     * Builds a copy of the request with the same method, URL and body. For each header, a rewriter
     * that returns the same instance keeps it, a new instance replaces it in place, and null drops
     * it, so header order is preserved.
     */
    private Request rewriteHeaders(Request req, HeaderRewriter rewriter) {
        List<Header> headers = req.getHeaders();
        List<Header> newHeaders = new ArrayList<>(headers.size());
        for (int i = 0; i < headers.size(); i++) {
            Header h1 = headers.get(i);
            Header h2 = rewriter.rewrite(h1);
            if (h2 != h1) {
                if (h2 != null) {
                    newHeaders.add(h2);
                }
            }
            else {
                newHeaders.add(h1);
            }
        }
        return new Request(req.getMethod(), req.getUrl(), newHeaders, req.getBody());
    }

    private static Header bearerHeader(String token) {
        return new Header("Authorization", "Bearer " + token);
    }

    @Override
    public Response execute(Request req) throws IOException {
        // Set from inside the anonymous rewriter, which can only capture effectively final locals,
        // to record whether the private:true marker was seen.
        final AtomicBoolean privateRequest = new AtomicBoolean();
        req = rewriteHeaders(req, new HeaderRewriter() {
            @Override
            public Header rewrite(Header header) {
                Header newHeader = header;
                String name = header.getName();
                String value = header.getValue();
                // The marker header is replaced rather than kept, so it never reaches the server.
                // A missing token still yields an Authorization header, and a 401 or 403 for that
                // request leads into the refresh path below.
                if ("private".equals(name) && "true".equals(value)) {
                    privateRequest.set(true);
                    AccountStore accountStore = CoreManager
                            .getInstance()
                            .getAccountStore();
                    String accessToken = accountStore.getAccessToken();
                    if (accessToken == null) accessToken = "invalid token";
                    newHeader = bearerHeader(accessToken);
                }
                else if ("accessToken".equals(name)) {
                    // A caller-supplied token in a header named accessToken is sent as a standard
                    // Bearer header instead.
                    newHeader = bearerHeader(value);
                }
                return newHeader;
            }
        });

        Response response;
        try {
            response = delegate.execute(req);
        } catch (SSLHandshakeException e) {
            CoreManager
                    .getInstance()
                    .getEventLogger()
                    .logApiCertificateFailed();

            throw e;
        }

        boolean unauthorized = response.getStatus() == 401 || response.getStatus() == 403;

        // TODO: is this really only necessary for "private" requests?
        if (unauthorized && privateRequest.get()) {
            try {
                refreshAccessToken();

                AccountStore accountStore = CoreManager.getInstance().getAccountStore();
                final String refreshedToken = accountStore.getLatestAccessToken();
                // Every Authorization header is replaced with the renewed token; other headers
                // stay as the first pass left them.
                req = rewriteHeaders(req, new HeaderRewriter() {
                    @Override
                    public Header rewrite(Header header) {
                        Header newHeader = header;
                        String name = header.getName();
                        if ("Authorization".equals(name)) {
                            newHeader = bearerHeader(refreshedToken);
                        }
                        return newHeader;
                    }
                });

                response = delegate.execute(req);
            } catch (Exception ex) {
                if (ex instanceof UnauthorizedException) {
                    CoreManager.getInstance().logout();
                } else if (ex instanceof IOException) {
                    throw (IOException) ex;
                } else if (ex instanceof NetworkException) {
                    throw new IOException(ex);
                }
            }
        }
        if (response.getStatus() == 204) {
            // a 204 response carries no body
            response = new Response(response.getUrl(), response.getStatus(), response.getReason(), response.getHeaders(), null);
        }
        return response;
    }

    /**
     * Tries a PUT with the stored refresh token and stores the new access token. If the server
     * rejects the refresh token, it falls back to fetchTokens with saved credentials; with none
     * saved it throws UnauthorizedException, so execute logs out.
     */
    private void refreshAccessToken() throws Exception {
        AccountStore accountStore = CoreManager.getInstance().getAccountStore();
        GetAccessTokenBody body = new GetAccessTokenBody();
        body.refreshToken = accountStore.getRefreshToken();
        try {
            GetTokensResponse resp = CoreManager.getInstance().getRestClient().getAccessToken(body);
            String accessToken = resp.oauth2.accessToken;
            if (accessToken == null) {
                throw new Exception("server returned invalid access token");
            }
            accountStore.setAccessToken(accessToken);
        } catch (Exception ex) {
            if (ex instanceof UnauthorizedException) {
                String username = accountStore.getUsername();
                String password = accountStore.getPassword();

                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                    throw new UnauthorizedException("no saved credentials");
                }
                fetchTokens(username, password);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Obtains a fresh token pair from username and password and stores both. A null response or
     * any null field throws before the store is touched, so a partial pair is never saved.
     */
    private void fetchTokens(String username, String password) throws Exception {
        GetTokensBody body = new GetTokensBody();
        body.username = username;
        body.password = password;
        GetTokensResponse resp = CoreManager.getInstance().getRestClient().getTokens(body);
        if (resp == null || resp.oauth2 == null || resp.oauth2.accessToken == null || resp.oauth2.refreshToken == null) {
            throw new Exception("server returned invalid tokens");
        } else {
            AccountStore accountStore = CoreManager.getInstance().getAccountStore();
            accountStore.setAccessToken(resp.oauth2.accessToken);
            accountStore.setRefreshToken(resp.oauth2.refreshToken);
        }
    }
}
