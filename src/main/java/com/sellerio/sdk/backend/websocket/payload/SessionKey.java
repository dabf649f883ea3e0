/*
 * Gson pair of a key string and its sign string; SessionCreatedEvent reuses it.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class SessionKey {
    @SerializedName( value = "key" )
    public String key;

    @SerializedName( value = "sign" )
    public String sign;
}
