/*
 * Static entry points for converting messages: encode and decode translate between a message and
 * its payload string, getDisplayText renders it through TextRenderer using the CoreManager
 * context, and getUri extracts a file attachment's url. Each one works by handing a visitor to the
 * message's accept method, so the concrete message type picks the code path without instanceof
 * checks.
 */
package com.sellerio.lib.message2;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.Context;
import android.net.Uri;

import com.google.gson.Gson;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.GsonHelper;

public final class MessageUtils {

	public static String encode(Message message) {
		Gson gson = GsonHelper.getGson();
		return message.accept(new JsonSerializer(gson));
	}

	/**
	 * Restores a message from its type name and its serialized payload.
	 */
	public static Message decode(String type, String json) {
		// The accepted type names are the same 22 strings TypeNameVisitor returns, and each name
		// maps to the class TypeNameVisitor gives that name. A null type throws
		// NullPointerException from the string switch, and an unknown one throws
		// IllegalArgumentException.
		Gson gson = GsonHelper.getGson();
		switch (type) {
		// For "text" the payload is the raw string JsonSerializer took from getText, not JSON, so
		// it goes straight into TextPayload.
		case "text":
			return new TextPayload(json);
		case "picture":
			return gson.fromJson(json, MediaAttachment.class);
		case "video":
			return gson.fromJson(json, PhotoAttachment.class);
		case "file":
			return gson.fromJson(json, FileAttachment.class);
		case "voice":
			return gson.fromJson(json, DocumentAttachment.class);
		case "otr-started":
			return gson.fromJson(json, OtrStarted.class);
		case "screenshot-taken":
			return gson.fromJson(json, EmptyPayload.class);
		case "call-ended":
			return gson.fromJson(json, CallRecord.class);
		case "group-created":
			return gson.fromJson(json, TypingMessage.class);
		case "group-deleted":
			return gson.fromJson(json, PresenceMessage.class);
		case "chat-enter":
			return gson.fromJson(json, StateMessage.class);
		case "group-leave":
			return gson.fromJson(json, ReceiptMessage.class);
		case "participants-added":
			return gson.fromJson(json, ParticipantsAdded.class);
		case "participants-removed":
			return gson.fromJson(json, ItemList.class);
		case "identity-verification-requested":
			return gson.fromJson(json, PingMessage.class);
		case "identity-verification-started":
			return gson.fromJson(json, PongMessage.class);
		case "identity-verification-failed":
			return gson.fromJson(json, IdentityVerificationFailed.class);
		case "identity-verification-succeed":
			return gson.fromJson(json, CancelMessage.class);
		case "identity-verification-aborted":
			return gson.fromJson(json, AbortMessage.class);
		case "delete-message":
			return gson.fromJson(json, PacketId.class);
		// These two kinds have no payload (JsonSerializer encodes them as null), so json is never
		// read here and may be null.
		case "message-deleted":
			return new MessageDeleted();
		case "unsupported":
			return new Ack();
			default:
				throw new IllegalArgumentException("unknown message type: " + type);
		}
	}

	public static String getDisplayText(Message message) {
		Context context = CoreManager.getInstance().getContext();
		return checkNotNull(message.accept(new TextRenderer(context)));
	}

	public static Uri getUri(Message message) {
		checkNotNull(message);
		return message.accept(new UriVisitor());
	}

	// Only file attachments carry a Uri.
	private static class UriVisitor extends ResultVisitor<Uri> {

		@Override
		protected Uri visitFileDefault(FileAttachment file) {
			return getUri(file);
		}

		protected Uri getUri(FileAttachment file) {
			return file.url;
		}
	}
}
