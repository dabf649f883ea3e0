/*
 * Root of incoming socket events and of their Gson decoding. Every event carries messageID,
 * exposed through getId, and implements accept so an EventVisitor receives its concrete class.
 * EventDeserializer reads the JSON "subType" and hands the same JSON back to Gson with the
 * matching concrete class, so that class's own field mappings apply.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;

public abstract class SocketEvent implements Identifiable {
    @SerializedName( value = "messageID" )
    public String messageId;

    @Override
    public String getId() {
        return messageId;
    }

    /**
     * Each concrete subclass must override this with visitor.visit(this), so that overload
     * resolution picks the visit for its own type.
     */
    public abstract <TResult> TResult accept( EventVisitor<TResult> visitor );

    // Picks the concrete event class from the "subType" field
    public static class EventDeserializer implements JsonDeserializer {
        @Override
        public Object deserialize( JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException {
            return parseEvent( json, typeOfT, context );
        }

        public SocketEvent parseEvent( JsonElement json, Type typeOfT, JsonDeserializationContext context ) throws JsonParseException {
            // Requires json to be an object whose subType is a string; when subType is absent, get
            // returns null and getAsString throws NullPointerException.
            String type = json.getAsJsonObject().get( "subType" ).getAsString();

            SocketEvent result;
            // For example {"subType":"typing","messageID":"m1"} becomes a ChatGuidRef with
            // messageId "m1", and "upload_keys" becomes a PlainEvent.
            switch( type ) {
                case( "chat_enter" ):
                    // Deserializing into the concrete class instead of typeOfT keeps Gson from
                    // re-entering this deserializer, provided it is registered for SocketEvent
                    // alone.
                    result = context.deserialize( json, ChatEnterEvent.class );
                    break;
                case( "chat_leave" ):
                    result = context.deserialize( json, ChatLeaveEvent.class );
                    break;
                case( "erase_device" ):
                    result = context.deserialize( json, EraseDeviceEvent.class );
                    break;
                case( "lock_device" ):
                    result = context.deserialize( json, LockDeviceEvent.class );
                    break;
                case( "session_created" ):
                    result = context.deserialize( json, SessionCreatedEvent.class );
                    break;
                case( "status_set" ):
                    result = context.deserialize( json, UserStatus.class );
                    break;
                case( "typing" ):
                    result = context.deserialize( json, ChatGuidRef.class );
                    break;
                case( "upload_keys" ):
                    result = context.deserialize( json, PlainEvent.class );
                    break;
                // Any unrecognized subType yields an EmptyEvent instead of an exception, so such
                // events still decode and reach visit(EmptyEvent).
                default:
                    result = context.deserialize( json, EmptyEvent.class );
                    break;
            }
            return result;
        }
    }
}
