/*
 * Converts chat message payloads to and from the JSON object nested under a message packet's
 * "data" field. toJson dispatches on the message kind through MessageSerializer, which starts
 * every object with a "type" discriminator and layers fields: picture adds dimensions and
 * thumbnail data to the file fields, and video reuses the picture fields. fromJson runs
 * MessageDeserializer through a fresh Gson instance and switches on that same "type", filling the
 * matching attachment class with defaults for absent fields. Reading is lenient, turning malformed
 * or unrecognised input into an Ack, whereas writing an unsupported kind throws.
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
import com.sellerio.lib.message2.DocumentAttachment;
import com.sellerio.lib.message2.EmptyPayload;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.Message;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.message2.ResultVisitor;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.util.GsonHelper;
import com.sellerio.sdk.utils.Preconditions;

import java.lang.reflect.Type;

public final class MessageJson {
    /**
     * Kinds routed to visitOther throw IllegalArgumentException, and this method does not catch
     * it.
     */
    public static JsonObject toJson(Message message) {
        return message.accept(new MessageSerializer());
    }

    /**
     * Gson returns null for a null element, so a packet with no "data" gets null content here
     * rather than an Ack.
     */
    public static Message fromJson(JsonElement json) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Message.class, new MessageDeserializer())
                .create();
        Message message;
        try {
            // Every failure inside MessageDeserializer, such as a missing "type" or "url" or a
            // non-object element, lands in one of the two handlers below.
            message = gson.fromJson(json, Message.class);
        } catch (JsonSyntaxException e) {
            android.util.Log.w("SF", "invalid message json", e);
            // Ack stands in for any unreadable body, so parseMessage still builds a MessagePacket.
            message = new Ack();
        } catch (Exception e) {
            android.util.Log.e("SF", "unexpected error while parsing message from json", e);
            message = new Ack();
        }
        return message;
    }

    /**
     * Each public *ToJson method starts from newMessageJson and adds fields through the private
     * fill helpers, which chain from file to picture to video.
     */
    private static class MessageSerializer extends ResultVisitor<JsonObject> {
        @Override
        public JsonObject visitText(TextPayload text) {
            return textToJson(text);
        }

        @Override
        public JsonObject visitVideo(PhotoAttachment video) {
            return videoToJson(video);
        }

        @Override
        public JsonObject visitVoice(DocumentAttachment voice) {
            // A DocumentAttachment is written as type "file" plus subType "audio", which is how
            // parse tells it apart from a plain file on the way back.
            return audioToJson(voice);
        }

        @Override
        public JsonObject visitFile(FileAttachment file) {
            return fileToJson(file);
        }

        @Override
        public JsonObject visitPicture(MediaAttachment picture) {
            return pictureToJson(picture);
        }

        @Override
        protected JsonObject visitOther(Message message) {
            return unsupported(message);
        }

        private JsonObject newMessageJson(String type) {
            JsonObject root = new JsonObject();
            root.addProperty("type", type);
            return root;
        }

        protected JsonObject unsupported(Message message) {
            throw new IllegalArgumentException("unsupported message data " + message);
        }

        public JsonObject textToJson(TextPayload text) {
            JsonObject json = newMessageJson("text");
            json.addProperty("text", text.getText());
            return json;
        }

        public JsonObject fileToJson(FileAttachment file) {
            JsonObject json = newMessageJson("file");
            fillFileFields(file, json);
            return json;
        }

        public JsonObject audioToJson(DocumentAttachment voice) {
            JsonObject json = newMessageJson("file");
            fillAudioFields(voice, json);
            return json;
        }

        public JsonObject pictureToJson(MediaAttachment picture) {
            JsonObject json = newMessageJson("picture");
            fillPictureFields(picture, json);
            return json;
        }

        public JsonObject videoToJson(PhotoAttachment video) {
            JsonObject json = newMessageJson("video");
            fillVideoFields(video, json);
            return json;
        }

        private void fillAudioFields(DocumentAttachment voice, JsonObject json) {
            fillFileFields(voice, json);
            json.addProperty("subType", "audio");
        }

        private void fillFileFields(FileAttachment file, JsonObject json) {
            // Null optional strings are left out instead of written as JSON null; parse restores
            // them as null through its optString defaults.
            if (file.encryptionKey != null) {
                json.addProperty("encryptionKey", file.encryptionKey);
            }
            // url must be set, because it is dereferenced without a null check.
            json.addProperty("url", file.url.toString());
            // Both sizes are always written, even when 0, which matches the 0 default that parse
            // uses for absent sizes.
            json.addProperty("fileSize", file.fileSize);
            json.addProperty("encryptedFileSize", file.encryptedFileSize);
            if (file.fileName != null) {
                json.addProperty("fileName", file.fileName);
            }
            if (file.mimeType != null) {
                json.addProperty("mimeType", file.mimeType);
            }
        }

        private void fillPictureFields(MediaAttachment picture, JsonObject json) {
            fillFileFields(picture, json);

            json.addProperty("width", picture.width);
            json.addProperty("height", picture.height);

            // Thumbnail fields are written only when a thumbnail URL exists, but parse reads each
            // one independently. A picture with thumbnailUrl null and thumbnailWidth 120 therefore
            // comes back with thumbnailWidth 0.
            if (picture.thumbnailUrl != null) {
                json.addProperty("thumbnailUrl", picture.thumbnailUrl.toString());
                json.addProperty("thumbnailWidth", picture.thumbnailWidth);
                json.addProperty("thumbnailHeight", picture.thumbnailHeight);
                json.addProperty("thumbnailFileSize", picture.thumbnailFileSize);
                json.addProperty("thumbnailEncryptedFileSize", picture.thumbnailEncryptedFileSize);
            }
        }

        /**
         * A video carries exactly the picture fields; only the "type" value differs.
         */
        private void fillVideoFields(PhotoAttachment video, JsonObject json) {
            fillPictureFields(video, json);
        }
    }

    /**
     * Gson adapter for Message that dispatches on "type". It returns Ack for unknown types and
     * unsupported actions, and lets structural errors throw for fromJson to catch.
     */
    private static class MessageDeserializer implements JsonDeserializer<Message> {
        @Override
        public Message deserialize(JsonElement json,
                                   Type typeOfT,
                                   JsonDeserializationContext context) throws JsonParseException {
            return parse(json, typeOfT, context);
        }

        public Message parse(JsonElement json,
                             Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // A non-object element throws here, and an absent "type" leaves typeJson null so
            // getAsString throws; fromJson turns both into an Ack.
            JsonObject root = json.getAsJsonObject();
            JsonElement typeJson = root.get("type");
            String type = typeJson.getAsString();

            Message message;
            switch (type) {
                case "text":
                    message = parseText(root);
                    break;
                case "file":
                    // check if there is subtype of file, e.g. audio attachment
                    String subType = GsonHelper.optString(root, "subType", null);
                    // the only supported subtype is audio.
                    if ("audio".equals(subType)) {
                        DocumentAttachment da = new DocumentAttachment();
                        message = fillFileFields(da, root);
                    } else {
                        FileAttachment fa = new FileAttachment();
                        message = fillFileFields(fa, root);
                    }
                    break;
                case "picture":
                    MediaAttachment ma = new MediaAttachment();
                    message = fillPictureFields(ma, root);
                    break;
                case "video":
                    PhotoAttachment va = new PhotoAttachment();
                    message = fillVideoFields(va, root);
                    break;
                // Only "screenshot-taken" is recognised, as an EmptyPayload; any other or missing
                // actionType gives null, which is replaced by Ack.
                case "action":
                    message = parseAction(root);
                    if (message == null) {
                        message = new Ack();
                    }
                    break;
                // Unknown types are logged and read as Ack instead of failing, so the caller still
                // gets a Message.
                default:
                    android.util.Log.w("SF", "unknown message data type " + type);
                    message = new Ack();
                    break;
            }
            return message;
        }

        private TextPayload parseText(JsonObject root) {
            JsonElement textJson = root.get("text");
            // A missing "text" leaves textJson null and throws, which ends as an Ack in fromJson.
            String text = textJson.getAsString();
            return new TextPayload(text);
        }

        private FileAttachment fillFileFields(FileAttachment file, JsonObject root) {
            // Unlike the other fields here, url goes through checkNotNull, and anything thrown
            // ends as an Ack in fromJson.
            file.url = GsonHelper.optUri(root, "url");
            file.url = Preconditions.checkNotNull(file.url);

            file.encryptionKey = GsonHelper.optString(root, "encryptionKey", null);
            // Absent sizes default to 0, and absent strings to null.
            file.fileSize = GsonHelper.optLong(root, "fileSize", 0);
            file.encryptedFileSize = GsonHelper.optLong(root, "encryptedFileSize", 0);
            file.fileName = GsonHelper.optString(root, "fileName", null);
            file.mimeType = GsonHelper.optString(root, "mimeType", null);
            return file;
        }

        private MediaAttachment fillPictureFields(MediaAttachment picture, JsonObject root) {
            fillFileFields(picture, root);

            picture.width = GsonHelper.optInt(root, "width", 0);
            picture.height = GsonHelper.optInt(root, "height", 0);

            // thumbnailUrl may stay null; the thumbnail sizes below are read regardless and
            // default to 0.
            picture.thumbnailUrl = GsonHelper.optUri(root, "thumbnailUrl");

            picture.thumbnailWidth = GsonHelper.optInt(root, "thumbnailWidth", 0);
            picture.thumbnailHeight = GsonHelper.optInt(root, "thumbnailHeight", 0);
            picture.thumbnailFileSize = GsonHelper.optLong(root, "thumbnailFileSize", 0);
            picture.thumbnailEncryptedFileSize = GsonHelper.optLong(root, "thumbnailEncryptedFileSize", 0);
            return picture;
        }

        private PhotoAttachment fillVideoFields(PhotoAttachment video, JsonObject root) {
            fillPictureFields(video, root);
            return video;
        }

        private Message parseAction(JsonObject root) {
            String actionType = GsonHelper.optString(root, "actionType", null);
            Message result = null;
            if (actionType != null)
                //noinspection SwitchStatementWithTooFewBranches
                switch (actionType) {
                    case "screenshot-taken":
                        result = new EmptyPayload();
                        break;
                }
            return result;
        }
    }
}
