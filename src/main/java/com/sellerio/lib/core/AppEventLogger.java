/*
 * Turns application actions into named analytics events by building each one through the shared
 * AnalyticsTracker, adding attributes such as "from-state" and "to-state" where needed, and
 * sending it. Static helpers map message types, lock types, expiration values and hide flags to
 * the fixed strings used as event names or attribute values. Message events are skipped for
 * unrecognised content types. reportException either logs through the tracker or rethrows,
 * depending on whether tracking is enabled.
 */
package com.sellerio.lib.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.flavor.lock.LockScreen;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Records application events.
 */
public class AppEventLogger {

    private final AnalyticsTracker tracker;

    public AppEventLogger(@NonNull AnalyticsTracker tracker) {
        this.tracker = Preconditions.checkNotNull(tracker);
    }

    private void sendEvent(@NonNull String name) {
        tracker.newEvent(name).send();
    }

    public void logRegisteredAccount(@Nullable String displayName, @NonNull String emailAddress) {
        // A null displayName leaves the displayname attribute off, because addAttribute removes
        // keys whose value is null.
        tracker.newEvent("registered-account").addAttribute("email", emailAddress).addAttribute("displayname", displayName).send();
    }

    public void logLoggedIn(boolean passwordSaved) {
        tracker.newEvent("logged-in").addAttribute("password-saved", passwordSaved? "YES" : "NO").send();
    }

    public void logLoggedOut() {
        sendEvent("logged-out");
    }

    public void logMessageSent(@NonNull Message message) {
        String name = messageEventName(message, true);
        if (name != null) {
            sendEvent(name);
        }
    }

    public void logMessageReceived(@NonNull Message message) {
        String name = messageEventName(message, false);
        if (name != null) {
            sendEvent(name);
        }
    }

    /**
     * Combines direction, self-destruct state and content type. A sent message of type "picture"
     * with destructionTimeout 30 gives "sent-self-destructing-picture". A received "text" message
     * with timeout 0 gives "received-text-message". An unknown type gives null, so no event is
     * sent.
     */
    private static @Nullable String messageEventName(@NonNull Message message, boolean sent) {
        String contentType = messageTypeName(message.getType());
        if (contentType == null) return null;

        String prefix = (sent)? "sent-" : "received-";
        if (message.destructionTimeout > 0) {
            return prefix + "self-destructing-" + contentType;
        }
        return prefix + contentType;
    }

    private static @Nullable String messageTypeName(@NonNull String contentType) {
        switch (contentType) {
            case "text": return "text-message";
            case "picture": return "picture";
            case "file": return "file";
            case "video": return "video";
            default: return null;
        }
    }

    public void logAppLockChanged(@NonNull LockScreen.LockType oldType, @NonNull LockScreen.LockType newType) {
        String from = lockTypeName(oldType);
        String to = lockTypeName(newType);
        tracker.newEvent("changed-app-lock-setting").addAttribute("from-state", from).addAttribute("to-state", to).send();
    }

    /**
     * Only NONE, PATTERN and PIN are mapped; any other constant reaches the throw, which
     * propagates out of logAppLockChanged before anything is sent.
     */
    private static @NonNull String lockTypeName(@NonNull LockScreen.LockType type) {
        switch (type) {
            case NONE: return "off";
            case PATTERN: return "pattern";
            case PIN: return "pin";
        }
        throw new IllegalArgumentException("unknown lock type");
    }

    public void logHistoryExpirationChanged(@Nullable Long oldValue, long newValue, boolean global) {
        String event = (global) ? "changed-global-history-expiration" : "changed-personal-history-expiration";
        String from = expirationName(oldValue);
        // newValue is boxed here and is never null, so the "undefined" result can only apply to
        // the old value.
        String to = expirationName(newValue);
        tracker.newEvent(event).addAttribute("from-state", from).addAttribute("to-state", to).send();
    }

    /**
     * Zero and Long.MAX_VALUE are reserved for "never" and "always". Any other value is divided by
     * 1000 with integer division, so 86400000 becomes "86400" and 999 becomes "0".
     */
    private static @NonNull String expirationName(@Nullable Long value) {
        if (value == null) return "undefined";
        if (value.longValue() == 0L) return "never";
        if (value.longValue() == Long.MAX_VALUE) return "always";

        // otherwise it's a distinct value...
        return (value.longValue() / 1000) + "";
    }

    public void logHideSettingChanged(@Nullable Boolean oldValue, @Nullable Boolean newValue, boolean global) {
        String event = (global) ? "changed-global-hide-setting" : "changed-personal-hide-setting";
        String from = hideStateName(oldValue);
        String to = hideStateName(newValue);
        tracker.newEvent(event).addAttribute("from-state", from).addAttribute("to-state", to).send();
    }

    private static @NonNull String hideStateName(@Nullable Boolean value) {
        if (value == null) return "undefined";

        // otherwise it's a distinct value...
        return (value.booleanValue())? "on" :  "off";
    }

    public void logOwnDisplayNameUpdated() {
        sendEvent("updated-own-displayname");
    }

    public void logOwnAvatarPhotoSet() {
        sendEvent("set-own-avatar-photo");
    }

    public void logOwnAvatarTextSet() {
        sendEvent("set-own-avatar-text");
    }

    public void logRemoteDisplayNameUpdated() {
        sendEvent("updated-remote-displayname");
    }

    public void logRemotePhotoUpdated() {
        sendEvent("updated-remote-photo");
    }

    public void logRemoteAvatarTextUpdated() {
        sendEvent("updated-remote-avatar-text");
    }

    public void logSessionEnded(int secondsInSession) {
        // The duration is sent as the decimal string of the seconds count, so 95 becomes "95".
        tracker.newEvent("session-ended").addAttribute("duration", secondsInSession + "").send();
    }

    public void logApiCertificateFailed() {
        sendEvent("failed-api-certificate-check");
    }

    public void logDeviceTokenIsMessenger() {
        sendEvent("device-token-is-messenger");
    }

    /**
     * With tracking disabled, the exception is rethrown to the caller. With tracking enabled, it
     * goes to the tracker's error reporter and the call returns normally.
     */
    public void reportException(@NonNull RuntimeException exception) {
        boolean trackingDisabled = !tracker.isEnabled();
        if (trackingDisabled) {
            throw exception;
        }
        tracker.reportError(exception);
    }

}
