/*
 * Mutable, parcelable holder for the registration draft shared by the steps, carrying username,
 * password, email, display name and promo code. Only setUsername notifies listeners, and it also
 * keeps the display name following the username until the display name is set to something else.
 */
package com.sellerio.lib.activity.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sellerio.lib.util.ListenerSet;

public class RegistrationInfo implements Parcelable {
	private String username;
	private String password;
	private String email;
	private String displayName;
	private String promoCode;

	/**
	 * Listeners are not written to the parcel, so a restored copy starts with none.
	 */
	private final ListenerSet<Listener> listeners = new ListenerSet<>();

	public RegistrationInfo() {
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	public void setUsername(String username) {
		if (!TextUtils.equals(this.username, username)) {
			String oldUsername = this.username;
			this.username = username;
			// The display name follows the username while it is unset or still equal to the old
			// username: "bob"/"bob" becoming "alice" yields "alice"/"alice", but a display name
			// "Robert" stays.
			if (this.displayName == null || TextUtils.equals(this.displayName, oldUsername)) {
				setDisplayName(username);
			}
			// Dispatch comes after the display name update, so listeners see both values already
			// changed.
			listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
				@Override
				public void perform(Listener listener) {
					listener.onChanged();
				}
			});
		}
	}

	public String getUsername() {
		return username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor, because fields are
		// read back by position.
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(email);
		dest.writeString(displayName);
		dest.writeString(promoCode);
	}

	public static final Creator<RegistrationInfo> CREATOR = new Creator<RegistrationInfo>() {
		@Override
		public RegistrationInfo createFromParcel(Parcel source) {
			return new RegistrationInfo(source);
		}

		@Override
		public RegistrationInfo[] newArray(int size) {
			return new RegistrationInfo[size];
		}
	};

	private RegistrationInfo(Parcel source) {
		this.username = source.readString();
		this.password = source.readString();
		this.email = source.readString();
		this.displayName = source.readString();
		this.promoCode = source.readString();
	}

	public static class Listener {
		public void onChanged() {}
	}
}
