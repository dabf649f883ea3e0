/*
 * Immutable avatar value made of a display name and a color, compared by value and passed through
 * a Parcel. withName returns a copy with a different name. Equality and hash code combine both
 * fields through the Apache Commons builders, so equal models hash alike.
 */
package com.sellerio.lib.avatar;

import android.os.Parcel;
import android.os.Parcelable;

public class AvatarModel implements Avatar {
    public static final Parcelable.Creator<AvatarModel> CREATOR = new Parcelable.Creator<AvatarModel>() {
        @Override
        public AvatarModel createFromParcel(Parcel source) {
            return new AvatarModel(source);
        }

        @Override
        public AvatarModel[] newArray(int size) {
            return new AvatarModel[size];
        }
    };
    public final String name;
    public final int color;

    public AvatarModel(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public AvatarModel withName(String name) {
        return new AvatarModel(name, color);
    }

    public AvatarModel withColor(int color) {
        return new AvatarModel(name, color);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so null never equals a model.
        if (!(obj instanceof AvatarModel)) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        final AvatarModel other = (AvatarModel) obj;
        return new org.apache.commons.lang3.builder.EqualsBuilder()
                .append(name, other.name)
                .append(color, other.color)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder()
                .append(name)
                .append(color)
                .toHashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private Parcel constructor, which reads name first and
        // then color.
        dest.writeString(name);
        dest.writeInt(color);
    }

    /**
     * Used by CREATOR when a model is read back from a Parcel.
     */
    private AvatarModel(Parcel in) {
        name = in.readString();
        color = in.readInt();
    }
}
