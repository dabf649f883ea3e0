/*
 * Gson body for login, carrying a token, a locale and two integer version fields; version fields
 * left unset serialize as 0.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {
    @SerializedName( value = "token" )
    public String token;

    @SerializedName( value = "locale" )
    public String locale;

    @SerializedName( value = "versionProto" )
    public int versionProto;

    @SerializedName( value = "versionClient" )
    public int versionClient;
}
