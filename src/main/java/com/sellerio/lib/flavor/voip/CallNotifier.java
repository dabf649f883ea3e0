/*
 * Shows, updates and removes the single ongoing status-bar notification for the current VoIP call,
 * driven by call events posted on the event bus. The constructor registers a high-importance
 * "calls" channel on Android 8 and later and then subscribes to the bus. Outgoing-call events and
 * incoming-call events in the ringing or activating state rebuild the notification, and ended
 * calls cancel it. Tapping the notification opens the call screen, and its buttons send hang-up or
 * answer broadcasts carrying the call id to CallActionsReceiver.
 */
package com.sellerio.lib.flavor.voip;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.CallActivity;
import com.sellerio.lib.core.NotificationHub;
import com.sellerio.lib.flavor.voip.call.IncomingCall;
import com.sellerio.lib.flavor.voip.call.OutgoingCall;
import com.sellerio.sdk.utils.Preconditions;

public class CallNotifier {
    private final Context context;
    private final NotificationHub hub;
    /**
     * Taken from the hub once per notifier, so every show call replaces the same notification and
     * cancelCallNotification removes it, whichever call it was built for.
     */
    private final int notificationId;
    private static final String CHANNEL_ID = "calls";

    public CallNotifier(NotificationHub hub, EventBus eventBus) {
        this.hub = Preconditions.checkNotNull(hub);
        this.context = hub.getContext();
        this.notificationId = hub.nextNotificationId();
        // From Android 8 on a notification shows only on a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.sf__notification_call_channel), NotificationManager.IMPORTANCE_HIGH));
        }

        // subscribe for call notifications
        eventBus.register(this);
    }

    @Subscribe
    public void onEvent(OutgoingCall call) {
        showCallNotification(call.getCall(), false);
    }

    /**
     * Only ENDED cancels and only ACTIVATING or RINGING rebuild; any other state leaves the
     * current notification unchanged.
     */
    @Subscribe
    public void onEvent(IncomingCall call) {
        Call2 call2 = call.getCall();
        CallState state = call2.getState();
        if(state == CallState.ENDED)
            cancelCallNotification();
        else if(state == CallState.ACTIVATING || state == CallState.RINGING)
            showCallNotification(call2, false);
    }

    /**
     * Builds an ongoing, non-auto-cancelling notification captioned with the peer URI. A ringing
     * incoming call gets hang-up and answer buttons, while a ringing outgoing call and every other
     * state get only hang-up. When silent, the ticker is cleared and the vibration pattern is
     * empty; setOnlyAlertOnce keeps later updates under the same id from alerting again.
     */
    public void showCallNotification(Call2 call, boolean silent) {
        String callId = call.getCallId();
        Intent activity = new CallActivity.CallIntentBuilder(context, callId).getIntent();
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the call screen and
        // swaps in the newest call id's extras, which matches the single-notification design.
        PendingIntent callIntent = PendingIntent.getActivity(context, 0, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String callStr = context.getString(R.string.sf__notification_call_active);
        String caption = call.getPeer().getUri() + ": " + callStr;

        NotificationCompat.Builder builder = hub.createBaseBuilder()
                .setDefaults(0)
                .setContentText(caption)
                .setTicker(silent ? null : caption)
                .setContentIntent(callIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(2)
                .setVibrate(silent ? new long[0] : null)
                .setOnlyAlertOnce(true);

        // The channel must match the id registered in the constructor, or the notification won't
        // show on Android 8 and later.
        builder.setChannelId(CHANNEL_ID);

        // add action
        if(call.getState() == CallState.RINGING) {
            addCallAction(builder, call, "hangup");
            if(call.isIncoming())
                addCallAction(builder, call, "answer");
        } else {
            addCallAction(builder, call, "hangup");
        }

        Notification notification = builder.build();
        hub.showNotification(notificationId, notification);
    }

    public void cancelCallNotification() {
        hub.cancelNotification(notificationId);
    }

    /**
     * The hang-up and answer PendingIntents share request code 0 but differ in their Intent
     * action, so Android keeps them as separate intents rather than merging them.
     */
    private void addCallAction(NotificationCompat.Builder builder, Call2 call, String action) {
        PendingIntent actionIntent;
        String actionText;
        Intent actionBase = new Intent(context, CallActionsReceiver.class);
        actionBase.setAction(action);
        // The receiver uses this extra to tell which call the button belongs to; with
        // FLAG_UPDATE_CURRENT the extra is refreshed on every rebuild.
        actionBase.putExtra("call-id", call.getCallId());
        switch (action) {
            case "hangup":
                actionIntent = PendingIntent.getBroadcast(context, 0, actionBase, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                actionText = context.getString(R.string.sf__notification_call_action_hangup);
                builder.addAction(R.drawable.sf__ic_clear_grey600_24dp, actionText, actionIntent);
                break;
            case "answer":
                actionIntent = PendingIntent.getBroadcast(context, 0, actionBase, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                actionText = context.getString(R.string.sf__notification_call_action_answer);
                builder.addAction(new NotificationCompat.Action(
                        R.drawable.sf__ic_call_grey600_24dp,
                        actionText,
                        actionIntent));
                break;
            default:
                // Only "hangup" and "answer" are valid; callers pass these literals.
                throw new IllegalArgumentException("unknown action");
        }
    }
}
