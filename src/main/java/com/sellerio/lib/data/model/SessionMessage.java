/*
 * Carries a per-member session message. Gson serializes it to JSON under the given names, and
 * toValues and fromValues store it through ContentValues. messageId is transient, so it is left
 * out of JSON but included in the stored values. The static helpers look messages up by member id.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Predicate;

import java.util.Collection;
import java.util.Map;

public class SessionMessage {

    public transient Long messageId;

    @SerializedName(value = "memberId") public long memberId;

    @SerializedName(value = "sessionId") public String sessionId;

    @SerializedName(value = "text") public String text;

    public static Map<Long, SessionMessage> indexByMemberId(Collection<SessionMessage> messages)
    {
        return CollectionUtils.toMap(
                messages,
                new CollectionUtils.IdentityKeyMapper<SessionMessage, Long>() {
                    public Long getKey(SessionMessage message) { return message.memberId; }});
    }

    public static SessionMessage findByMemberId(Collection<SessionMessage> messages, final long memberId)
    {
        return CollectionUtils.find(messages, new Predicate<SessionMessage>() {
            @Override
            public boolean apply(SessionMessage message) {
                // Null elements in the collection are skipped, not dereferenced.
                return message != null && message.memberId == memberId;
            }
        });
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);
        values.put("member_id", memberId);
        values.put("session_id", sessionId);
        values.put("text", text);
        return values;
    }

    /**
     * member_id must be present, because unboxing a missing value into the long field throws
     * NullPointerException; message_id may be absent and then stays null.
     */
    public static SessionMessage fromValues(ContentValues values) {
        SessionMessage message = new SessionMessage();
        message.messageId = values.getAsLong("message_id");
        message.memberId = values.getAsLong("member_id");
        message.sessionId = values.getAsString("session_id");
        message.text = values.getAsString("text");
        return message;
    }
}
