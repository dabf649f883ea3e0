/*
 * A Participants subtype that dispatches to visitParticipantsRemoved. It adds no state, so both
 * constructors hand off to Participants, and its parcel layout is whatever Participants writes.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

import java.util.Collection;

public class ItemList extends Participants {

    public ItemList(Collection<Participant> participants) {
        super(participants);
    }

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitParticipantsRemoved(this);
    }

    protected ItemList(Parcel in) {
        super(in);
    }

    public static final Creator<ItemList> CREATOR = new Creator<ItemList>() {
        @Override
        public ItemList createFromParcel(Parcel source) {
            return new ItemList(source);
        }

        @Override
        public ItemList[] newArray(int size) {
            return new ItemList[size];
        }
    };
}
