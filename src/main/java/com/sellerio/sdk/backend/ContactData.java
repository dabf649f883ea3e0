/*
 * A contact's user id, name, avatar and presence as the backend returns them.
 */
package com.sellerio.sdk.backend;

public interface ContactData {

    String getUserId();

    String getName();

    AvatarData getAvatar();

    Presence getPresence();
}
