/*
 * Field-less marker message that dispatches to visitOtrStarted; because it holds no state,
 * writeToParcel writes nothing and CREATOR returns a new instance without reading the parcel.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;
import android.os.Parcelable;

public class OtrStarted implements Message {

	@Override
	public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
		return visitor.visitOtrStarted(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Parcelable.Creator<OtrStarted> CREATOR = new Parcelable.Creator<OtrStarted>() {
		@Override
		public OtrStarted createFromParcel(Parcel source) {
			return new OtrStarted();
		}

		@Override
		public OtrStarted[] newArray(int size) {
			return new OtrStarted[size];
		}
	};
}
