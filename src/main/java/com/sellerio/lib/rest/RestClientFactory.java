/*
 * Assembles the SelleRioRest proxy from four parts: a Gson converter from GsonHelper, an OkHttp
 * client using the given SSLContext's socket factory, an AuthenticatingClient wrapper so token
 * handling sits between Retrofit and the network, and an error handler that turns failures into
 * typed exceptions. Each create call builds a new client stack; only the Gson instance and the
 * static error handler are shared between calls.
 */
package com.sellerio.lib.rest;

import com.google.gson.Gson;
import com.sellerio.lib.rest.api.exception.AlreadyExistsException;
import com.sellerio.lib.rest.api.exception.ForbiddenException;
import com.sellerio.lib.rest.api.exception.InvalidParametersException;
import com.sellerio.lib.rest.api.exception.NetworkException;
import com.sellerio.lib.rest.api.exception.UnauthorizedException;
import com.sellerio.lib.util.GsonHelper;
import com.squareup.okhttp.OkHttpClient;

import javax.net.ssl.SSLContext;

import retrofit.ErrorHandler;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RestClientFactory {

    public static SelleRioRest create(SSLContext sslContext) {
        Gson gson = GsonHelper.getGson();
        GsonConverter converter = new GsonConverter(gson);

        OkHttpClient httpClient = new OkHttpClient();

        // All HTTPS connections use sockets from the given SSLContext; a null context fails here
        // with NullPointerException.
        httpClient.setSslSocketFactory(sslContext.getSocketFactory());
        OkClient cl = new OkClient(httpClient);

        AuthenticatingClient authClient = new AuthenticatingClient(cl);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("sellerio.server", "https://api.staging.chatapp.example"))
                .setConverter(converter)
                .setClient(authClient)
                .setErrorHandler(errorHandler)
                .build();

        return restAdapter.create(SelleRioRest.class);
    }

    /**
     * Maps Retrofit errors to the typed exceptions SelleRioRest declares. Network failures win
     * over status. Other statuses and conversion errors pass through as RetrofitError.
     */
    private static final ErrorHandler errorHandler = new ErrorHandler() {
        @Override
        public Throwable handleError(RetrofitError cause) {
            Throwable throwable = cause;
            Response response;
            // Network failures carry no response, so they are classified before any status is
            // read.
            if (cause.getKind() == RetrofitError.Kind.NETWORK) {
                throwable = new NetworkException(cause);
            }
            else if ((response = cause.getResponse()) != null) {
                // For example, a 401 becomes UnauthorizedException, while a 500 matches no case
                // and the RetrofitError itself is returned.
                switch (response.getStatus()) {
                    case 400:
                        throwable = new InvalidParametersException(cause);
                        break;
                    case 401:
                        throwable = new UnauthorizedException(cause);
                        break;
                    case 403:
                        throwable = new ForbiddenException(cause);
                        break;
                    case 409:
                        throwable = new AlreadyExistsException();
                        break;
                }
            }
            return throwable;
        }
    };
}
