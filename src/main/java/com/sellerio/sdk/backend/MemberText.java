/*
 * Pairs a member guid with the text meant for that member; both are checked with checkNotNull at
 * construction and are final after that. OutgoingMessageData holds a collection of these pairs.
 */
package com.sellerio.sdk.backend;

import com.sellerio.sdk.utils.Preconditions;

public class MemberText {

    private final String mMemberGuid;
    private final String mMessageText;


    public MemberText(String memberGuid, String messageText) {
        this.mMemberGuid = Preconditions.checkNotNull(memberGuid);
        this.mMessageText = Preconditions.checkNotNull(messageText);
    }


    public String getMemberGuid() {
        return mMemberGuid;
    }

    public String getMessageText() {
        return mMessageText;
    }

}
