/*
 * Gson model of branding data; the JSON key cmpName fills companyName, while both color fields
 * keep their names and stay plain strings.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;

public class ContactBranding {
    @SerializedName( value = "cmpName" )
    public String companyName;

    @SerializedName( value = "primaryColor" )
    public String primaryColor;

    @SerializedName( value = "secondaryColor" )
    public String secondaryColor;
}
