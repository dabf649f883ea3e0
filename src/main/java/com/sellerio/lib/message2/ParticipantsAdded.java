/*
 * Participants message for additions that dispatches to visitParticipantsAdded. Its CREATOR
 * rebuilds instances through the protected Parcel constructor, which leaves all reading to
 * Participants, so the layout matches the base writeToParcel.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;

public class ParticipantsAdded extends Participants {

	public ParticipantsAdded(Collection<Participant> participants) {
		super(participants);
	}

	@Override
	public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
		return visitor.visitParticipantsAdded(this);
	}

	protected ParticipantsAdded(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator<ParticipantsAdded> CREATOR = new Parcelable.Creator<ParticipantsAdded>() {
		@Override
		public ParticipantsAdded createFromParcel(Parcel source) {
			return new ParticipantsAdded(source);
		}

		@Override
		public ParticipantsAdded[] newArray(int size) {
			return new ParticipantsAdded[size];
		}
	};
}
