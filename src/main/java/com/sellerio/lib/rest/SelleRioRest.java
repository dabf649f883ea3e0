/*
 * Declares the REST endpoints that Retrofit turns into a proxy via RestClientFactory. Methods
 * carrying the private:true header get the stored bearer token added by AuthenticatingClient, plus
 * one retry after token renewal on 401 or 403; the others go out without that marker. The declared
 * exceptions match what RestClientFactory's error handler produces for network failures and for
 * 400, 401 and 409 responses.
 */
package com.sellerio.lib.rest;

import com.sellerio.lib.rest.api.GetAccessTokenBody;
import com.sellerio.lib.rest.api.GetTokensBody;
import com.sellerio.lib.rest.api.GetTokensResponse;
import com.sellerio.lib.rest.api.LoginAmazonResponse;
import com.sellerio.lib.rest.api.RegisterBody;
import com.sellerio.lib.rest.api.RegisterResponse;
import com.sellerio.lib.rest.api.exception.AlreadyExistsException;
import com.sellerio.lib.rest.api.exception.InvalidParametersException;
import com.sellerio.lib.rest.api.exception.NetworkException;
import com.sellerio.lib.rest.api.exception.UnauthorizedException;

import java.util.List;

import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface SelleRioRest {

    /**
     * Renews the access token from a refresh token; having no private marker, it is never retried
     * by AuthenticatingClient's renewal path.
     */
    @PUT("/api/v2/oauth2/tokens") GetTokensResponse getAccessToken(@Body GetAccessTokenBody body) throws NetworkException, UnauthorizedException;
    @POST("/api/v2/oauth2/tokens") GetTokensResponse getTokens(@Body GetTokensBody body) throws NetworkException, UnauthorizedException;
    @DELETE("/api/v2/oauth2/tokens") @Headers("private:true") Void deleteAccessToken() throws NetworkException, UnauthorizedException;
    @POST("/api/v2/users/{userId}/aliases/{aliasId}/amazon/authorization") @Headers("private:true") LoginAmazonResponse loginAmazon(@Path("userId") String userId,
                                                                                                                                     @Path("aliasId") String aliasId,
                                                                                                                                     @Body String authorizationCode) throws NetworkException, UnauthorizedException;
    @POST("/api/v2/users") RegisterResponse register(@Body RegisterBody body) throws NetworkException, AlreadyExistsException;
    /**
     * A 409 answer surfaces as AlreadyExistsException and a 400 answer as
     * InvalidParametersException.
     */
    @GET("/api/v2/usernames") List<String> userNames(@Query("type") String type, @Query("desiredUsername") String desiredUsername) throws NetworkException, InvalidParametersException, AlreadyExistsException;
}
