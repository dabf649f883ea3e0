/*
 * Application settings held in memory and backed by name and value rows in the account data store.
 * The constructor folds the stored rows into typed fields. Each setter updates its field and
 * writes the new text form back through the AccountDataDao held by the CoreManager singleton.
 * Booleans, numbers, the lock type and the crypto bytes each have a format and parse pair that
 * must stay inverse, because the stored text is read back on the next construction. Names with no
 * field are kept as raw strings in extras.
 */
package com.sellerio.lib.data.model;

import android.text.TextUtils;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.lib.flavor.lock.LockScreen.LockType;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ValueHolder;
import com.sellerio.sdk.utils.Hex;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AppSettings {

	/**
	 * Rows whose name matches no known setting, kept as raw text, null values included.
	 */
	private final Map<String, String> extras = new HashMap<>();

	/**
	 * The defaults below apply when no stored row supplies a value or when parsing a stored value
	 * fails.
	 */
	private boolean hideMessages = false;
	private boolean checkForUpdates = true;
	private long historyDuration = Long.MAX_VALUE;
	private LockType appLockType = LockType.NONE;
	private boolean keysRequested = true;
	private boolean resetKeys = true;
	private String appLockPattern = null;
	private byte[] cryptoState = null;

	/**
	 * Null means no stored row; a holder with a null value means a row whose value is null.
	 */
	private ValueHolder<String> companyName = null;
	private Integer primaryColor = null;
	private Integer secondaryColor = null;

	public AppSettings(final Collection<AccountData> data) {
		for (final AccountData setting : data) {
			final String name = setting.getName();
			final String value = setting.getValue();
			try {
				this.applySetting(name, value);
			} catch (final Exception ex) {
				CoreManager.getInstance().getEventLogger().reportException(new RuntimeException(ex));
			}
		}
	}

	private void applySetting(String name, String value) throws Exception {
		// Names wrapped in checkNotNull reject a null value and throw to the constructor's
		// handler; company_name, app_lock_pattern and the two colors accept null.
		switch (name) {
			case "app_lock_type":
				this.appLockType = parseLockType(Preconditions.checkNotNull(value));
				break;
			case "app_lock_pattern":
				this.appLockPattern = value;
				break;
			case "history_duration":
				this.historyDuration = parseLong(Preconditions.checkNotNull(value));
				break;
			case "hide_messages":
				this.hideMessages = parseBoolean(Preconditions.checkNotNull(value));
				break;
			case "check_for_updates":
				this.checkForUpdates = parseBoolean(Preconditions.checkNotNull(value));
				break;
			case "crypto_state":
				this.cryptoState = parseCryptoState(Preconditions.checkNotNull(value));
				break;
			case "keys_requested":
				this.keysRequested = parseBoolean(Preconditions.checkNotNull(value));
				break;
			case "reset_keys":
				this.resetKeys = parseBoolean(Preconditions.checkNotNull(value));
				break;
			case "company_name":
				this.companyName = new ValueHolder<>(value);
				break;
			case "primary_color":
				this.primaryColor = (value != null ? parseColor(value) : null);
				break;
			case "secondary_color":
				this.secondaryColor = (value != null ? parseColor(value) : null);
				break;
			default:
				this.extras.put(name, value);
				break;
		}
	}

	public long getHistoryDuration() {
		return this.historyDuration;
	}

	public void setHistoryDuration(long duration) {
		// Writes only when the value changes; the setters below follow this pattern except
		// setCryptoState.
		if (this.historyDuration != duration) {
			this.historyDuration = duration;
			this.putSetting("history_duration", formatLong(this.historyDuration));
		}
	}

	public boolean isHideMessages() {
		return this.hideMessages;
	}

	public void setHideMessages(boolean hideMessages) {
		if (this.hideMessages != hideMessages) {
			this.hideMessages = hideMessages;
			this.putSetting("hide_messages", formatBoolean(this.hideMessages));
		}
	}

	public LockScreen.LockType getAppLockType() {
		return this.appLockType;
	}

	public void setAppLockType(LockScreen.LockType lockType) {
		if (this.appLockType != lockType) {
			// A null lock type that differs from the current one throws here, before the field or
			// the row changes.
			this.appLockType = Preconditions.checkNotNull(lockType);
			this.putSetting("app_lock_type", formatLockType(lockType));
		}
	}

	public String getAppLockPattern() {
		return this.appLockPattern;
	}

	public void setAppLockPattern(String lockPattern) {
		if (!TextUtils.equals(this.appLockPattern, lockPattern)) {
			this.appLockPattern = lockPattern;
			this.putSetting("app_lock_pattern", lockPattern);
		}
	}

	public boolean isCheckForUpdates() {
		return this.checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates) {
		if (this.checkForUpdates != checkForUpdates) {
			this.checkForUpdates = checkForUpdates;
			this.putSetting("check_for_updates", formatBoolean(this.checkForUpdates));
		}
	}

	public byte[] getCryptoState() {
		return this.cryptoState;
	}

	public void setCryptoState(byte[] state) {
		// No change check: the value is written on every call, and a null array is stored as a
		// null value.
		this.cryptoState = state;
		this.putSetting("crypto_state", (this.cryptoState != null ? formatBytes(this.cryptoState) : null));
	}

	public boolean isKeysRequested() {
		return this.keysRequested;
	}

	public void setKeysRequested(boolean keysRequested) {
		if (this.keysRequested != keysRequested) {
			this.keysRequested = keysRequested;
			this.putSetting("keys_requested", formatBoolean(keysRequested));
		}
	}

	public boolean isResetKeys() {
		return this.resetKeys;
	}

	public void setResetKeys(boolean resetKeys) {
		if (this.resetKeys != resetKeys) {
			this.resetKeys = resetKeys;
			this.putSetting("reset_keys", formatBoolean(resetKeys));
		}
	}

	public ValueHolder<String> getCompanyName() {
		return this.companyName;
	}

	public void setCompanyName(ValueHolder<String> companyName) {
		if (!ObjectUtils.equals(companyName, this.companyName)) {
			this.companyName = companyName;
			// Clearing the holder deletes the row, while a holder with a null value stores a null
			// value, so the two states stay apart on the next load.
			if (this.companyName != null) {
				this.putSetting("company_name", companyName.getValue());
			} else {
				this.removeSetting("company_name");
			}
		}
	}

	public Integer getPrimaryColor() {
		return this.primaryColor;
	}

	public void setPrimaryColor(Integer primaryColor) {
		if (!ObjectUtils.equals(this.primaryColor, primaryColor)) {
			this.primaryColor = primaryColor;
			this.putSetting("primary_color", (this.primaryColor != null ? formatColor(this.primaryColor) : null));
		}
	}

	public Integer getSecondaryColor() {
		return this.secondaryColor;
	}

	public void setSecondaryColor(Integer secondaryColor) {
		if (!ObjectUtils.equals(this.secondaryColor, secondaryColor)) {
			this.secondaryColor = secondaryColor;
			this.putSetting("secondary_color", (this.secondaryColor != null ? formatColor(this.secondaryColor) : null));
		}
	}

	private void putSetting(final String name, final String value) {
		// Requires CoreManager to be set up; the row goes through AccountDataDao.put.
		CoreManager.getInstance().getAccountDataDao().put(name, value);
	}

	private void removeSetting(final String name) {
		CoreManager.getInstance().getAccountDataDao().deleteByName(name);
	}

	private static String formatBoolean(boolean value) {
		return (value ? "1" : "0");
	}

	private static boolean parseBoolean(String value) {
		// Only "1" is true; any other text, such as "true", reads as false.
		return "1".equals(value);
	}

	private static String formatLong(long value) {
		return "" + value;
	}

	private static long parseLong(String value) {
		// Malformed text throws NumberFormatException, which the constructor reports and skips.
		return Long.valueOf(value);
	}

	private static String formatColor(int value) {
		// Colors are stored as signed decimal ints: 0xFF0000FF is stored as -16776961, which
		// Integer.valueOf reads back.
		return "" + value;
	}

	private static int parseColor(String value) {
		return Integer.valueOf(value);
	}

	private static String formatLockType(LockType lockType) {
		// Stores the enum ordinal, so the first constant is stored as "0", and reordering the
		// LockType constants changes what stored values mean.
		return "" + lockType.ordinal();
	}

	private static LockType parseLockType(String value) {
		return LockType.fromIndex(Integer.valueOf(value));
	}

	private static String formatBytes(byte[] bytes) {
		return Hex.encodeHexString(bytes);
	}

	private static byte[] parseCryptoState(String state) throws Hex.DecoderException {
		// Invalid hex throws Hex.DecoderException, which the constructor reports and skips.
		return Hex.decodeHex(state);
	}

}
