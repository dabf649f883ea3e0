/*
 * Translates Packet objects to and from their JSON wire form. serialize runs PacketSerializer,
 * which gives each envelope a "type" and "version" 4. Message, delete-message and verification
 * envelopes are encrypted whole inside an "encrypted-data" envelope, a voip request carries an
 * encrypted random key, and unreadable and voip-action envelopes stay plain. deserialize parses a
 * ConversationPacket's content through the static Gson and PacketDeserializer. An EncryptedPacket
 * result needs a further call to decrypt, which parses the decrypted JSON the same way or, for a
 * voip request, returns the key bytes. Both inbound steps copy the outer packet's metadata onto
 * the result.
 */
package com.sellerio.lib.packet.codec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.sellerio.lib.message2.Ack;
import com.sellerio.lib.message2.Message;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.packet.DeleteMessagePacket;
import com.sellerio.lib.packet.EncryptedPacket;
import com.sellerio.lib.packet.HandshakePacket;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.lib.packet.PacketVisitor;
import com.sellerio.lib.packet.UnreadablePacket;
import com.sellerio.lib.packet.VoipActionPacket;
import com.sellerio.lib.packet.VoipRequestPacket;
import com.sellerio.sdk.utils.Preconditions;

import java.lang.reflect.Type;
import java.security.SecureRandom;

public final class PacketCodec {
    /**
     * Only requests for Packet.class go to PacketDeserializer; the JsonElement.class request in
     * deserialize uses Gson's built-in tree parsing.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Packet.class, new PacketDeserializer())
            .create();

    public static class PacketCodecException extends Exception {
        public PacketCodecException() { }

        public PacketCodecException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The cipher must be non-null for every packet kind except unreadable and voip-action, whose
     * builders never touch it. An EncryptedPacket cannot be serialized and throws
     * UnsupportedOperationException.
     */
    public static ReceiptPacket serialize(Packet packet, SessionCipher cipher) {
        JsonObject root = packet.accept(new PacketSerializer(cipher));
        if (root == null) {
            throw new RuntimeException("cannot serialize packet");
        }

        // The packet's delivery id, possibly null, becomes the receipt's ack id, and the JSON text
        // becomes its required content.
        String deliveryId = packet.getDeliveryId();
        String data = root.toString();
        return new ReceiptPacket(data, deliveryId);
    }

    public static Packet deserialize(ConversationPacket packet) throws PacketCodecException {
        String s = packet.getContent();
        // Malformed content throws Gson's unchecked JsonSyntaxException from here. An empty body
        // parses to null and, like an array or a primitive, fails the instanceof check.
        JsonElement jsonElement = gson.fromJson(s, JsonElement.class);
        if (!(jsonElement instanceof JsonObject)) {
            throw new PacketCodecException();
        }

        // backwards compatibility: if no version is set, assume the packet is in version 1 style.
        JsonElement version = jsonElement.getAsJsonObject().get("version");
        // For example, no "version" gives 1 and {"version":4} gives 4, and both are decoded below,
        // while {"version":5} skips decoding. A non-numeric version throws from getAsInt without
        // being wrapped.
        int versionNumber = version != null ? version.getAsInt() : 1;

        Packet inner;
        // Versions above 4 are not decoded at all but become a MessagePacket holding an Ack, so
        // the caller still gets a packet carrying the outer metadata.
        if (versionNumber <= 4) {
            try {
                inner = gson.fromJson(jsonElement, Packet.class);
                // PacketDeserializer returns null for an unknown type without "alt", which is
                // reported as a PacketCodecException.
                if (inner == null) throw new PacketCodecException();
            } catch (JsonSyntaxException e) {
                throw new PacketCodecException(e);
            }
        } else {
            MessagePacket mp = new MessagePacket();
            mp.setContent(new Ack());
            inner = mp;
        }

        // Outer metadata is applied last, so it always wins; the outer id becomes the inner
        // packet's delivery id.
        inner.setDeliveryId(packet.getId());
        inner.setPeer(packet.getPeer());
        inner.setConversation(packet.getConversation());
        inner.setTimestamp(packet.getTimestamp());
        return inner;
    }

    /**
     * Expects an EncryptedPacket from deserialize. A DecryptionException from the Decryptor
     * propagates unchanged, undecodable plaintext becomes a PacketCodecException, and the
     * decrypted JSON gets no version check.
     */
    public static Packet decrypt(EncryptedPacket encrypted, Decryptor decryptor)
            throws PacketCodecException, Decryptor.DecryptionException {
        Packet inner;
        if (encrypted instanceof SessionEncryptedPacket) {
            inner = decryptBytes((SessionEncryptedPacket) encrypted, decryptor);
        } else {
            inner = decryptText(encrypted, decryptor);
        }
        // Set after decoding, so these values override anything the inner parse left. The delivery
        // id comes from getDeliveryId(), not getKeyId().
        inner.setDeliveryId(encrypted.getDeliveryId());
        inner.setPeer(encrypted.getPeer());
        inner.setConversation(encrypted.getConversation());
        inner.setTimestamp(encrypted.getTimestamp());
        return inner;
    }

    /**
     * The key the sender stored on its own VoipRequestPacket in voipRequestJson is recovered here
     * in the same field.
     */
    private static Packet decryptBytes(SessionEncryptedPacket encrypted, Decryptor decryptor)
            throws Decryptor.DecryptionException {
        String encryptedData = encrypted.getData();
        byte[] decryptedBytes = decryptor.decryptBytes(encryptedData);

        VoipRequestPacket request = new VoipRequestPacket();
        request.setEncryptedData(decryptedBytes);
        return request;
    }

    private static Packet decryptText(EncryptedPacket encrypted, Decryptor decryptor)
            throws PacketCodecException, Decryptor.DecryptionException {
        String encryptedData = encrypted.getData();
        String decryptedString = decryptor.decryptString(encryptedData);

        Packet inner = null;
        try {
            // The decrypted text goes through the same PacketDeserializer as outer packets, so it
            // may decode to any packet kind.
            inner = gson.fromJson(decryptedString, Packet.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        // This check sees null both after a swallowed syntax error and when the decoded type is
        // unknown without "alt"; either way the exception has no cause.
        if (inner == null) {
            throw new PacketCodecException();
        }

        return inner;
    }

    /**
     * The one defined reason maps to "busy"; the only shown caller passes non-null reasons.
     */
    private static String reasonToString(VoipActionPacket.VoipReason reason) {
        switch (reason) {
            case BUSY: return "busy";
            default:
                throw new IllegalArgumentException("unknown reason: " + reason);
        }
    }

    /**
     * Unknown reason strings map to null instead of throwing, leaving the packet's reason unset.
     */
    private static VoipActionPacket.VoipReason stringToReason(String string) {
        switch (string) {
            case "busy": return VoipActionPacket.VoipReason.BUSY;
            default: return null;
        }
    }

    /** converts a voice action enum into string */
    private static String actionToString(VoipActionPacket.VoipAction action) {
        // A null action throws NullPointerException at this switch, so a VoipActionPacket needs
        // its action set before serialize.
        switch (action) {
            case REQUEST: return "request";
            case ACCEPT: return "accept";
            case DECLINE: return "decline";
            default:
                throw new IllegalArgumentException("unknown action: " + action);
        }
    }

    /**
     * Unknown strings give a null action rather than an error; parseVoipAction handles "request"
     * itself before calling this.
     */
    private static VoipActionPacket.VoipAction stringToAction(String string) {
        switch (string) {
            case "request": return VoipActionPacket.VoipAction.REQUEST;
            case "accept": return VoipActionPacket.VoipAction.ACCEPT;
            case "decline": return VoipActionPacket.VoipAction.DECLINE;
            default: return null;
        }
    }

    /**
     * Gson adapter shared by deserialize and decryptText that dispatches on the envelope's "type".
     * It returns null for input it cannot place and lets missing required fields throw.
     */
    private static class PacketDeserializer implements JsonDeserializer<Packet> {
        @Override
        public Packet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        public Packet parse(JsonElement json,
                            Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
            // Non-objects yield null, which decryptText reports as a PacketCodecException.
            if (!json.isJsonObject()) return null;
            JsonObject root = (JsonObject) json;
            JsonElement typeJson = root.get("type");
            // A missing "type" leaves typeJson null, so getAsString throws here.
            String type = typeJson.getAsString();

            Packet inner = null;
            if ("message".equals(type)) {
                inner = parseMessage(root);

            } else if ("delete-message".equals(type)) {
                inner = parseDeleteMessage(root);

            } else if ("encrypted-data".equals(type)) {
                inner = parseEncrypted(root);

            } else if ("voip-action".equals(type)) {
                inner = parseVoipAction(root);

            } else if ("unreadable".equals(type)) {
                inner = parseUnreadable(root);

            } else if ("verification".equals(type)) {
                // For "verification", "step" is required, while "value" is optional and stays null
                // when absent.
                JsonElement value = root.get("value");
                inner = new HandshakePacket(root.get("step").getAsString(), value != null ? value.getAsString() : null);

            } else {
                // Every other type falls back to parseLegacy, which yields null unless "alt" is
                // present.
                inner = parseLegacy(root);
            }

            return inner;
        }

        /**
         * packets of any other type may carry an "alt" property; if that is
         * present, the packet is read as a text message with that text, otherwise null is returned.
         */
        private Packet parseLegacy(JsonObject root) {
            // For example, {"type":"x","alt":"hi"} becomes a MessagePacket whose content is a text
            // payload "hi".
            JsonElement alt = root.get("alt");
            Packet inner = null;
            if (alt != null) {
                String altValue = alt.getAsString();
                TextPayload payload = new TextPayload(altValue);
                MessagePacket mp = new MessagePacket();
                mp.setContent(payload);
                inner = mp;
            }
            return inner;
        }

        private MessagePacket parseMessage(JsonObject root) {
            JsonElement dataJson = root.get("data");
            // Bad message bodies come back as Ack from MessageJson.fromJson, so a broken "data"
            // still yields a MessagePacket.
            Message message = MessageJson.fromJson(dataJson);
            MessagePacket m = new MessagePacket();
            m.setContent(message);
            // An absent "destructionTimeout" leaves 0, which matches messageJson omitting the
            // field for 0 or less.
            if (root.has("destructionTimeout")) {
                JsonElement timeoutJson = root.get("destructionTimeout");
                long timeout = timeoutJson.getAsLong();
                m.setDestructionTimeout(timeout);
            }

            return m;
        }

        private DeleteMessagePacket parseDeleteMessage(JsonObject root) {
            DeleteMessagePacket p = new DeleteMessagePacket();
            // id is required; a missing one throws on getAsString.
            JsonElement id = root.get("id");
            p.setId(id.getAsString());
            return p;
        }

        /** parses an encrypted packet */
        private EncryptedPacket parseEncrypted(JsonObject root) {
            EncryptedPacket p = new EncryptedPacket();
            // A missing "sessionId" becomes "unspecified" instead of an error.
            readSessionId(p, root);

            // data is required and corresponds to the "data" that wrapEncrypted writes.
            JsonElement dataJson = root.get("data");
            String encyrptedData = dataJson.getAsString();
            p.setData(encyrptedData);
            return p;
        }

        /** parses a voip-related action packet: request/accept/decline a call */
        private Packet parseVoipAction(JsonObject root) {
            Packet inner;
            String actionType = root.get("actionType").getAsString();

            if ("request".equals(actionType)) {
                /* the voip request carries encrypted data, so it is parsed as an
                encrypted packet and decrypted later. */
                SessionEncryptedPacket p = new SessionEncryptedPacket();

                // fill in the fields
                readSessionId(p, root);
                // Reads the field that voipRequestJson writes; decrypt later sees the
                // SessionEncryptedPacket subtype and decrypts it to bytes.
                JsonElement dataJson = root.get("encryptedData");
                p.setData(dataJson.getAsString());
                inner = p;

            } else{
                // other voip actions are parsed as plain action packets
                VoipActionPacket p = new VoipActionPacket();
                // Unknown action strings yield a null action; "reason" is optional, and unknown
                // reasons become null.
                p.setAction(stringToAction(actionType));

                JsonElement reasonJson = root.get("reason");
                if (reasonJson != null)
                    p.setReason(stringToReason(reasonJson.getAsString()));
                inner = p;
            }

            return inner;
        }

        private UnreadablePacket parseUnreadable(JsonObject root) {
            String id = root.get("id").getAsString();
            // Unlike readSessionId, no default applies here: "id" and "sessionId" are both
            // required.
            String keyId = root.get("sessionId").getAsString();
            return new UnreadablePacket(id, keyId);
        }

        private static void readSessionId(EncryptedPacket p, JsonObject root) {
            String sessionId = root.has("sessionId") ? root.get("sessionId").getAsString() : "unspecified";
            p.setKeyId(sessionId);
        }
    }

    /**
     * cipher may be null; only builders that reach newSessionEnvelope, wrapEncrypted or
     * voipRequestJson check it with checkNotNull.
     */
    private static class PacketSerializer implements PacketVisitor<JsonObject> {
        private final SessionCipher cipher;

        public PacketSerializer(SessionCipher cipher) {
            this.cipher = cipher;
        }

        private JsonObject newEnvelope(String type) {
            return newEnvelope(type, null);
        }

        private JsonObject newEnvelope(String type, String alt) {
            JsonObject root = new JsonObject();
            root.addProperty("type", type);
            // Always 4, which keeps deserialize on its decoding branch.
            root.addProperty("version", 4);
            if (alt != null) {
                root.addProperty("alt", alt);
            }
            return root;
        }

        private JsonObject newSessionEnvelope(String type) {
            JsonObject root = newEnvelope(type);
            SessionCipher cipher = Preconditions.checkNotNull(this.cipher);
            root.addProperty("sessionId", cipher.getSessionId());
            return root;
        }

        /**
         * For example, {"type":"delete-message","version":4,"id":"m1"} is stringified, encrypted
         * and stored as "data" in a new {"type":"encrypted-data","version":4,"sessionId":...}
         * envelope, which the receiver unpacks through parseEncrypted and decrypt.
         */
        private JsonObject wrapEncrypted(JsonObject root) {
            SessionCipher cipher = Preconditions.checkNotNull(this.cipher);
            JsonObject encryptedEnvelope = newSessionEnvelope("encrypted-data");
            String encyrptedData = root.toString();
            String dataEncrypted = cipher.encryptString(encyrptedData);
            encryptedEnvelope.addProperty("data", dataEncrypted);
            return encryptedEnvelope;
        }

        public JsonObject messageJson(MessagePacket p) {
            Message m = p.getContent();
            JsonObject root = newEnvelope("message");
            root.add("data", MessageJson.toJson(m));
            // Zero or negative timeouts are left out of the JSON.
            long timeout = p.getDestructionTimeout();
            if (timeout > 0) {
                root.addProperty("destructionTimeout", timeout);
            }

            return wrapEncrypted(root);
        }

        public JsonObject encryptedJson(EncryptedPacket p) {
            throw new UnsupportedOperationException();
        }

        public JsonObject deleteMessageJson(DeleteMessagePacket p) {
            JsonObject root = newEnvelope("delete-message");
            root.addProperty("id", p.getId());
            return wrapEncrypted(root);
        }

        /**
         * Sent unencrypted, with the packet's own keyId as "sessionId" instead of the cipher's
         * session id, so it needs no cipher.
         */
        public JsonObject unreadableJson(UnreadablePacket p) {
            JsonObject root = newEnvelope("unreadable");
            root.addProperty("id", p.getId());
            root.addProperty("sessionId", p.getKeyId());
            return root;
        }

        /**
         * Sent unencrypted and without a session id.
         */
        public JsonObject voipActionJson(VoipActionPacket p) {
            JsonObject root = newEnvelope("voip-action");
            String actionType = actionToString(p.getAction());
            root.addProperty("actionType", actionType);

            VoipActionPacket.VoipReason reason = p.getReason();
            if (reason != null)
                root.addProperty("reason", reasonToString(reason));
            return root;
        }

        /**
         * Uses a session envelope but no wrapping: only the key itself is encrypted, under
         * "encryptedData".
         */
        public JsonObject voipRequestJson(VoipRequestPacket p) {
            JsonObject root = newSessionEnvelope("voip-action");
            root.addProperty("actionType", "request");

            // fill fields
            // generate key (each call is generated separate encryption key)
            byte[] key = new byte[60];
            // A fresh 60-byte key is made on each call and stored on the packet before encryption,
            // so the caller keeps the plaintext key that the peer recovers through decrypt.
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(key);
            p.setEncryptedData(key);

            SessionCipher cipher = Preconditions.checkNotNull(this.cipher);
            String encryptedData = cipher.encryptBytes(key);

            root.addProperty("encryptedData", encryptedData);
            return root;
        }

        @Override
        public JsonObject visitMessage(MessagePacket p) {
            return messageJson(p);
        }

        @Override
        public JsonObject visitEncrypted(EncryptedPacket p) {
            return encryptedJson(p);
        }

        @Override
        public JsonObject visitHandshake(HandshakePacket p) {
            // Handshake steps are encrypted like messages, and "value" is added only when
            // non-null.
            JsonObject root = newEnvelope("verification");
            root.addProperty("step", p.getStep());
            if (p.getValue() != null)
                root.addProperty("value", p.getValue());
            return wrapEncrypted(root);
        }

        @Override
        public JsonObject visitDeleteMessage(DeleteMessagePacket p) {
            return deleteMessageJson(p);
        }

        @Override
        public JsonObject visitUnreadable(UnreadablePacket p) {
            return unreadableJson(p);
        }

        @Override
        public JsonObject visitVoipAction(VoipActionPacket p) {
            return voipActionJson(p);
        }

        @Override
        public JsonObject visitVoipRequest(VoipRequestPacket p) {
            return voipRequestJson(p);
        }
    }
}
