/*
 * Outgoing per-recipient text: the constructor copies a MemberText's member GUID into recipient
 * and its message text into messageText, and fromMemberTexts applies that constructor to every
 * element of a collection.
 */
package com.sellerio.sdk.backend.websocket.payload;

import com.google.gson.annotations.SerializedName;
import com.sellerio.sdk.backend.MemberText;
import com.sellerio.sdk.utils.CollectionUtils;

import java.util.Collection;

public class MemberMessageText {
    @SerializedName( value = "recipient" )
    public final String recipient;

    @SerializedName( value = "messageText" )
    public final String messageText;

    public MemberMessageText( MemberText text ) {
        recipient = text.getMemberGuid();
        messageText = text.getMessageText();
    }

    /**
     * Delegates to CollectionUtils.transformNullable with an anonymous Transformer, so how a null
     * texts argument is handled is decided by that helper.
     */
    public static Collection<MemberMessageText> fromMemberTexts( Collection<MemberText> texts ) {
        return CollectionUtils.transformNullable( texts, new CollectionUtils.Transformer<MemberText, MemberMessageText>() {
            @Override
            public MemberMessageText apply( MemberText item ) {
                return new MemberMessageText( item );
            }
        });
    }
}
