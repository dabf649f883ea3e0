/*
 * A message recording one finished call: its direction, start time, duration and end reason, each
 * mapped to a Gson key and dispatched to visitCallEnded. writeToParcel and the Parcel constructor
 * must keep the same field order: incoming as an int, startTime serialized, duration as a long,
 * then endReason serialized. Changing one side without the other misreads every later field.
 */
package com.sellerio.lib.message2;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;
import com.sellerio.lib.flavor.voip.CallEndReason;

import org.joda.time.DateTime;

public class CallRecord implements Message {

    @SerializedName("callIncoming")
    public boolean incoming;
    @SerializedName("callStartTime")
    public DateTime startTime;
    @SerializedName("callDuration")
    public long duration;
    @SerializedName("callEndReason")
    public CallEndReason endReason;

    @Override
    public <TResult> TResult accept(MessageVisitor<TResult> visitor) {
        return visitor.visitCallEnded(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(incoming ? 1 : 0);
        dest.writeSerializable(startTime);
        dest.writeLong(duration);
        dest.writeSerializable(endReason);
    }

    /**
     * Leaves every field at its default (false, null, 0, null) for callers or Gson to fill.
     */
    public CallRecord() { }

    protected CallRecord(Parcel in) {
        incoming = in.readInt() == 1;
        startTime = (DateTime) in.readSerializable();
        duration = in.readLong();
        endReason = (CallEndReason) in.readSerializable();
    }

    public static final Creator<CallRecord> CREATOR = new Creator<CallRecord>() {
        @Override
        public CallRecord createFromParcel(Parcel source) {
            return new CallRecord(source);
        }

        @Override
        public CallRecord[] newArray(int size) {
            return new CallRecord[size];
        }
    };
}
