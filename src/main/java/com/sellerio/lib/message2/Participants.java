/*
 * Base for messages carrying a collection of Participant entries, used by ParticipantsAdded and by
 * ItemList, which TextRenderer passes as a Participants. Gson maps the collection to "usersInfo"
 * and each entry to "userId" and "name". The Parcelable path writes the collection through
 * ParcelUtils with each Participant as a nested parcelable, and subclasses rebuild it through the
 * Parcel constructor from their own CREATOR.
 */
package com.sellerio.lib.message2;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.sellerio.lib.util.ParcelUtils;

import java.util.Collection;

public abstract class Participants implements Message {

	@SerializedName(value = "usersInfo")
	private final Collection<Participant> participants;

	protected Participants(Collection<Participant> participants) {
		this.participants = checkNotNull(participants);
	}

	public Collection<Participant> getParticipants() {
		return participants;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, final int flags) {
		// flags is declared final so the anonymous ItemWriter can capture it and pass it to each
		// nested writeParcelable.
		ParcelUtils.writeCollection(participants, dest, new ParcelUtils.ItemWriter<Participant>() {
			@Override
			public void write(Participant value, Parcel dest) {
				dest.writeParcelable(value, flags);
			}
		});
	}

	protected Participants(Parcel in) {
		this.participants = ParcelUtils.readList(in, new ParcelUtils.ItemReader<Participant>() {
			@Override
			public Participant read(Parcel in) {
				// Participant's class loader is supplied so readParcelable can locate its CREATOR.
				return in.readParcelable(Participant.class.getClassLoader());
			}
		});
	}

	public static class Participant implements Parcelable {

		@SerializedName(value = "userId")
		private final long userId;
		@SerializedName(value = "name")
		private final String name;

		public Participant(long userId, String name) {
			this.userId = userId;
			this.name = checkNotNull(name);
		}

		public String getName() {
			return name;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeLong(userId);
			dest.writeString(name);
		}

		protected Participant(Parcel in) {
			this.userId = in.readLong();
			this.name = in.readString();
		}

		public static final Creator<Participant> CREATOR = new Creator<Participant>() {

			@Override
			public Participant createFromParcel(Parcel source) {
				return new Participant(source);
			}

			@Override
			public Participant[] newArray(int size) {
				return new Participant[size];
			}
		};
	}
}
