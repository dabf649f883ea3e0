/*
 * A small view whose background drawable shows online or offline status; it starts out offline.
 */
package com.sellerio.lib.avatar;

import android.content.Context;
import android.view.View;

import com.sellerio.lib.R;

public class OnlineStatusView extends View {
    public OnlineStatusView(Context context) {
        super(context);
        setOnline(false);
    }

    public void setOnline(boolean online) {
        setBackgroundResource(online ? R.drawable.sf__avatar_online_status
                : R.drawable.sf__avatar_offline_status);
    }
}
