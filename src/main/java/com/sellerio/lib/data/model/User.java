/*
 * Row model for the user table that can also be passed between Android components as a Parcelable.
 * fromCursor reads database rows by column position, and putField writes them column by column.
 * Parceling writes and reads the same five fields in a fixed order. The avatar is stored as its
 * serialized key, and the Avatar object is built from that key on first access and then cached.
 * Equality and hashing depend only on the jid.
 */
package com.sellerio.lib.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.avatar.AvatarSerializer;
import com.sellerio.lib.data.base.IdTableSpec;
import com.sellerio.lib.data.base.KeyedValuesBuilder;
import com.sellerio.lib.data.base.TableSchema;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.sdk.utils.CursorUtils;
import com.sellerio.lib.util.ParcelUtils;
import com.sellerio.sdk.utils.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.joda.time.DateTime;

public class User extends KeyedValuesBuilder implements Parcelable {

	/**
	 * Order matters: fromCursor reads by position, and nameFromCursor expects the name at index 2.
	 */
	public static final String[] columns = new String[]{"_id", "jid", "name", "last_online_time", "avatar"};
	public static final IdTableSpec table = new IdTableSpec() {
		@Override
		public String getTableName() {
			return "user";
		}

		@Override
		public String[] getColumns() {
			return User.columns;
		}

		@Override
		public String getIdColumn() {
			return "_id";
		}
	};

	public long id;
	public String jid;
	public String name;
	public DateTime lastOnlineTime;
	private Avatar avatar;
	/**
	 * Serialized form of the avatar; this is the value stored in the avatar column and in the
	 * parcel.
	 */
	private String avatarKey;

	@Override
	protected TableSchema getSchema() {
		return this.getRowSchema();
	}

	public User() {
	}

	@Override
	public long getRowId() {
		return this.id;
	}

	@Override
	public void setRowId(long id) {
		this.id = id;
	}

	@Override
	protected IdTableSpec getRowSchema() {
		return table;
	}

	@Override
	protected void putField(ContentValues values, String name) {
		switch (name) {
			case "jid":
				values.put("jid", this.jid);
				break;
			case "name":
				// A null name is stored as an empty string; a null last online time stays null,
				// otherwise it is stored as epoch milliseconds.
				values.put("name", (this.name != null ? this.name : ""));
				break;
			case "last_online_time":
				values.put("last_online_time", (this.lastOnlineTime != null ? this.lastOnlineTime.getMillis() : null));
				break;
			case "avatar":
				values.put("avatar", this.avatarKey);
				break;
			default:
				throw new IllegalArgumentException("unsupported column: " + name);
		}
	}

	@Override
	public int hashCode() {
		return (this.jid != null ? this.jid.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof User) {
			final User o = (User) obj;
			// Both jids must be non-null; comparing users with a null jid fails instead of
			// returning false.
			Preconditions.checkNotNull(this.jid);
			Preconditions.checkNotNull(o.jid);
			return this.jid.equals(o.jid);
		} else {
			return false;
		}
	}

	public static User fromCursor(Cursor c) {
		return User.fromCursor(c, 0);
	}

	public static User fromCursor(Cursor c, int offset) {
		// offset lets a user be read from a wider row: offset 4 reads the id from column 4 through
		// the avatar from column 8. A null id yields null.
		if (!CursorUtils.isValid(c) || c.isNull(offset))
			return null;

		final User user = new User();
		user.id = c.getLong(offset++);
		user.jid = c.getString(offset++);
		user.name = c.getString(offset++);
		user.lastOnlineTime = CursorUtils.getDateTime(c, offset++);
		user.avatarKey = c.getString(offset++);
		return user;
	}

	public static String nameFromCursor(Cursor c) {
		// Reads column 2 with no offset, so it only fits the plain user projection.
		return (CursorUtils.isValid(c) ? c.getString(2) : null);
	}

	public String getAvatarKey() {
		return this.avatarKey;
	}

	public Avatar getAvatar() {
		// Parses the stored key once and keeps the result; a null key gives null on each call.
		if ((this.avatar == null) && (this.avatarKey != null)) {
			this.avatar = AvatarSerializer.fromJson(this.avatarKey);
		}
		return this.avatar;
	}

	public void setAvatar(Avatar avatar) {
		if (avatar != null) {
			// The key is serialized again only when the new avatar differs; null clears both
			// fields.
			if ((this.avatar == null) || !this.avatar.equals(avatar)) {
				this.avatar = avatar;
				this.avatarKey = AvatarSerializer.toJson(this.avatar);
			}
		} else {
			this.avatar = null;
			this.avatarKey = null;
		}
	}

	public static Map<String, User> indexByJid(Collection<User> users) {
		return CollectionUtils.toMap(users, new CollectionUtils.IdentityKeyMapper<User, String>() {
			@Override
			public String getKey(User object) {
				return object.jid;
			}
		});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match User(Parcel); the cached Avatar object is not written
		// and is rebuilt from the key after unparceling.
		dest.writeLong(this.id);
		dest.writeString(this.jid);
		dest.writeString(this.name);
		ParcelUtils.writeDateTime(dest, this.lastOnlineTime);
		dest.writeString(this.avatarKey);
	}

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		@Override
		public User[] newArray(int size) {
			return new User[size];
		}

		@Override
		public User createFromParcel(Parcel source) {
			return new User(source);
		}
	};

	private User(Parcel in) {
		this.id = in.readLong();
		this.jid = in.readString();
		this.name = in.readString();
		this.lastOnlineTime = ParcelUtils.readDateTime(in);
		this.avatarKey = in.readString();
	}

}
