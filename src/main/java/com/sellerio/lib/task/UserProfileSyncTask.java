/*
 * Background job that fetches the signed-in user's info through the chat manager and compares its
 * display name and avatar with the stored user. On any difference it updates the user, writes only
 * the changed columns and posts a ProfileView event. A RequestException completes the job with a
 * retry flag set only for a CommunicationException.
 */
package com.sellerio.lib.task;

import android.text.TextUtils;

import com.sellerio.lib.avatar.Avatar;
import com.sellerio.lib.core.ChatManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.model.ProfileView;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.ObjectUtils;
import com.sellerio.sdk.backend.AvatarData;
import com.sellerio.sdk.backend.UserInfo;
import com.sellerio.sdk.backend.exception.CommunicationException;
import com.sellerio.sdk.backend.exception.RequestException;

public class UserProfileSyncTask extends BaseJob
{
    @Override
    public <TResult> TResult accept(JobVisitor<TResult> visitor)
    {
        return visitor.visit(this);
    }

    @Override
    protected void execute()
    {
        try
        {
            syncProfile();

            completeSafely();
        }
        catch (RequestException e)
        {
            completeWithRetry(e instanceof CommunicationException);
        }
    }

    private void syncProfile() throws RequestException
    {
        final CoreManager core = CoreManager.getInstance();

        final User user = core.requireSession().getUser();

        final UserInfo userinfo = core.getChatManager().getUserInfo();

        final String name = userinfo.getName();
        final String sfid = user.jid;
        // The stored name is the display name ChatManager derives from the jid and the server
        // name, so the comparison uses that form rather than the raw server name.
        final String newName = ChatManager.displayName(sfid, name);

        boolean changedName = !TextUtils.equals(user.name, newName);

        final AvatarData data = userinfo.getAvatar();
        // When the server sends no avatar data, the new avatar is null, so a stored avatar is
        // cleared.
        final Avatar newAvatar = data == null? null : ChatManager.avatarFromData(data);

        boolean changedAvatar = !ObjectUtils.equals(user.getAvatar(), newAvatar);

        // Both fields are assigned even if only one changed; the unchanged one simply gets an
        // equal value.
        if (changedName || changedAvatar)
        {
            user.name = newName;
            user.setAvatar(newAvatar);

            // Only changed columns are named and the other slot gets null, e.g. a name-only change
            // passes "name" and null.
            core.getUserDao().updateColumns(user, changedName ? "name" : null, changedAvatar ? "avatar" : null);

            MainThread.postEvent(new ProfileView.ProfileViewBuilder(user.jid)
                    .withVerified(changedName)
                    .withStatus(newName).withOnline(changedAvatar)
                    .withAvatar(newAvatar)
                    .build());
        }
    }
}
