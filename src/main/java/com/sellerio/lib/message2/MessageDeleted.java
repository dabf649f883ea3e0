/*
 * Field-less marker message whose accept routes to visitMessageDeleted; the parcel form carries no
 * data, so writeToParcel writes nothing and CREATOR builds a new instance without reading the
 * parcel.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageDeleted implements Message {

	@Override
	public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
		return visitor.visitMessageDeleted(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<MessageDeleted> CREATOR = new Parcelable.Creator<MessageDeleted>() {
		@Override
		public MessageDeleted createFromParcel(Parcel source) {
			return new MessageDeleted();
		}

		@Override
		public MessageDeleted[] newArray(int size) {
			return new MessageDeleted[size];
		}
	};
}
