/*
 * Turns a message into the payload string that MessageUtils.encode returns. Text messages yield
 * their raw text, MessageDeleted and Ack yield null, and every other kind that reaches visitOther
 * is written as JSON by the injected Gson.
 */
package com.sellerio.lib.message2;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import com.google.gson.Gson;

public class JsonSerializer extends ResultVisitor<String> {

	private final Gson gson;

	@Override
	public String visitMessageDeleted(MessageDeleted messageDeleted) {
		return visitMessageDeleted2(messageDeleted);
	}

	@Override
	public String visitText(TextPayload text) {
		return getText(text);
	}

	@Override
	public String visitUnsupported(Ack unsupported) {
		return visitUnsupported2(unsupported);
	}

	@Override
	protected String visitOther(Message message) {
		return toJson(message);
	}

	public JsonSerializer(Gson gson) {
		this.gson = checkNotNull(gson);
	}

	protected String toJson(Message message) {
		return gson.toJson(message);
	}

	public String getText(TextPayload text) {
		return text.getText();
	}

	/**
	 * Returning null leaves Ack with no payload; for "unsupported", decode ignores the payload and
	 * builds a fresh Ack.
	 */
	public String visitUnsupported2(Ack unsupported) {
		return null;
	}

	public String visitMessageDeleted2(MessageDeleted messageDeleted) {
		return null;
	}
}
