/*
 * Accumulates one backend request through chained setters that each return this, then serializes
 * it with the Gson passed to toJson. Only the URI and client ID are required. A part that is never
 * set stays null, and Gson's default settings leave it out of the JSON. Custom headers bypass
 * normal serialization and are written at the top level by CustomHeadersAdapterFactory, which must
 * be registered on that Gson.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.sdk.utils.TransformingTypeAdapterFactory;

import java.util.HashMap;
import java.util.Map;

public class ApiRequest {

    @SerializedName("method")
    private String method;

    @SerializedName("headers")
    private Map<String, String> headers;

    @SerializedName("params")
    private Map<String, String> params;

    @SerializedName("body")
    private Object body;

    /**
     * Transient, so Gson's reflective writer skips it. These entries reach the output only through
     * the adapter factory.
     */
    private transient Map<String, String> customHeaders;

    @SerializedName("clientID")
    private final String clientId;

    @SerializedName("uri")
    private final String uri;

    public ApiRequest(String uri, String clientId) {
        this.clientId = Preconditions.checkNotNull(clientId);
        this.uri = Preconditions.checkNotNull(uri);
    }

    /**
     * Each verb setter overwrites method, so the last one called wins; for example, get().post()
     * sends POST.
     */
    public ApiRequest get() {
        method = "GET";
        return this;
    }

    public ApiRequest post() {
        method = "POST";
        return this;
    }

    public ApiRequest put() {
        method = "PUT";
        return this;
    }

    public ApiRequest delete() {
        method = "DELETE";
        return this;
    }

    /**
     * headers and params are created on first use, so a request without any omits the property. A
     * repeated name replaces the earlier value.
     */
    public ApiRequest addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
        return this;
    }

    public ApiRequest addParam(String name, String value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(name, value);
        return this;
    }

    public ApiRequest addCustomHeader(String name, String value) {
        if (customHeaders == null) {
            customHeaders = new HashMap<>();
        }
        customHeaders.put(name, value);
        return this;
    }

    public ApiRequest setBody(Object body) {
        this.body = body;
        return this;
    }

    /**
     * Creates a FormBody when there is no body yet, then passes body instanceof FormBody to
     * checkState before adding the field. A later setBody replaces the whole form.
     */
    public ApiRequest addFormField(String key, String value) {
        if (body == null) {
            body = new FormBody();
        }
        Preconditions.checkState(body instanceof FormBody);
        ((FormBody)body).put(key, value);
        return this;
    }

    String toJson(Gson gson) {
        return gson.toJson(this);
    }

    /**
     * A HashMap subclass, so Gson writes it as a JSON object of its entries and addFormField can
     * tell it apart from an object given to setBody.
     */
    private static class FormBody extends HashMap<String, Object> {}

    /**
     * Writes the transient custom headers as top-level properties of the serialized request.
     */
    public static class CustomHeadersAdapterFactory extends TransformingTypeAdapterFactory {
        public CustomHeadersAdapterFactory() {
            super(ApiRequest.class);
        }

        @Override
        protected void write(Object value, JsonElement json) {
            writeCustomHeaders((ApiRequest) value, json);
        }

        /**
         * Adds each custom header to the already serialized object. JsonObject.addProperty
         * replaces an existing member, so a custom header named uri would override the real URI.
         */
        protected void writeCustomHeaders(ApiRequest value, JsonElement json) {
            JsonObject headers = json.getAsJsonObject();
            if (value.customHeaders != null) {
                for (Map.Entry<String, String> entry : value.customHeaders.entrySet()) {
                    headers.addProperty(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
