/*
 * Shows a full-screen UI for one VoIP call, found by the "call_id" extra. On activation it
 * registers on the event bus, starts the AvatarManager, resolves the call, loads the peer off the
 * main thread and renders the controls for the call state. IncomingCall events for the same call
 * re-render the controls, and an ended call closes the screen 3 seconds later through endCallTask.
 * Deactivation stops the timer, cancels a pending close and unregisters, so handler work runs only
 * while the activity is active. CallIntentBuilder builds the launching intent that carries
 * "call_id" and "answer_on_start".
 */
package com.sellerio.lib.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.androidex.ActivityLauncher;
import com.sellerio.lib.avatar.AvatarBinder;
import com.sellerio.lib.avatar.AvatarManager;
import com.sellerio.lib.avatar.AvatarSize;
import com.sellerio.lib.avatar.AvatarView;
import com.sellerio.lib.avatar.ContactAvatarSource2;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.core.RequestCodes;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.data.model.UserDao;
import com.sellerio.lib.flavor.voip.Call2;
import com.sellerio.lib.flavor.voip.CallState;
import com.sellerio.lib.flavor.voip.CallStatusFormatter;
import com.sellerio.lib.flavor.voip.SipAddress;
import com.sellerio.lib.flavor.voip.VoipManager;
import com.sellerio.lib.flavor.voip.call.IncomingCall;
import com.sellerio.lib.ui.CheckableButton;
import com.sellerio.lib.util.ActivityInjector;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.lib.util.MainThread;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

public class CallActivity extends AuthenticatedActivity {

    private EventBus eventBus;
    private VoipManager voipService;
    /**
     * Started in onActivated, stopped in onDeactivated, and used in bindPeer to bind the peer's
     * avatar.
     */
    private AvatarManager screenLock;

    private AvatarBinder backgroundAvatar;
    private AvatarView avatarView;

    private TextView titleLabel;
    private TextView timerLabel;
    private TextView statusLabel;

    private ImageButton answerButton;
    private ImageButton hangupButton;

    private CheckableButton muteToggle;
    private CheckableButton speakerToggle;

    /**
     * Null until onActivated resolves it from "call_id"; onNewIntent resets it and user to force a
     * fresh lookup and peer load.
     */
    private Call2 call;
    private User user;

    /**
     * Created with the activity on the main thread; it drives the timer ticks and the delayed
     * close, and both are removed in onDeactivated.
     */
    private final Handler handler
        = new Handler();

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);
        setContentView(R.layout.sf__call_activity);

        ActivityInjector.inject(this);

        CoreManager core = CoreManager.getInstance();
        eventBus = core.getEventBus();
        voipService = (VoipManager) core.getVoipManager();
        screenLock = new AvatarManager();

        titleLabel = (TextView) findViewById(R.id.title_label);
        timerLabel = (TextView) findViewById(R.id.timer_label);
        statusLabel = (TextView) findViewById(R.id.status_label);

        avatarView = (AvatarView) findViewById(R.id.avatar_view);

        answerButton = (ImageButton) findViewById(R.id.answer_call_button);
        answerButton.setOnClickListener(answerClickListener);

        hangupButton = (ImageButton) findViewById(R.id.hangup_button);
        hangupButton.setOnClickListener(hangupClickListener);

        ImageButton muteButton = (ImageButton) findViewById(R.id.mute_button);
        muteToggle = new CheckableButton(muteButton, muteListener);

        ImageButton speakerButton = (ImageButton) findViewById(R.id.speaker_button);
        speakerToggle = new CheckableButton(speakerButton, speakerListener);

        ImageView backgroundView = (ImageView) findViewById(R.id.background);
        backgroundAvatar = new AvatarBinder(backgroundView);
    }

    @Override
    protected void onContentHidden() {
        // Re-shows the call notification when an incoming call that has not ended leaves the
        // screen, but only if this activity is the task root and not being recreated for a
        // configuration change.
        if (isTaskRoot() && !isChangingConfigurations() && call != null
                && call.isIncoming() && call.getState() != CallState.ENDED) {
            voipService.getNotifier().showCallNotification(call, true);
        }
        super.onContentHidden();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes the next onActivated read the new "call_id" instead of the
        // old one.
        setIntent(intent);

        call = null;
        user = null;
    }

    @Override
    protected void onActivated() {
        super.onActivated();

        screenLock.start();
        eventBus.register(this);

        if (call == null) {
            String callId = getIntent().getStringExtra("call_id");
            call = voipService.findCallById(callId);

            // An unknown or expired id closes the screen; the early return keeps the rest from
            // using a null call.
            if (call == null) {
                finish();
                return;
            }
        }

        // Covers a call that ended while the screen was inactive: the close callback was removed
        // in onDeactivated, so it is scheduled again here.
        if (call.getState() == CallState.ENDED) {
            handler.postDelayed(endCallTask, 3 * DateUtils.SECOND_IN_MILLIS);
        }

        // Toggles are synced from the real call and audio state on every activation.
        muteToggle.setSelected(call.isMicMuted());
        speakerToggle.setSelected(voipService.isSpeakerOn());

        if (user == null) {
            loadPeer();
        }

        showCallState();

        // "answer_on_start" applies only while an incoming call is ringing; answerCall may request
        // the microphone permission instead of answering.
        if (call.isIncomingRinging()) {
            boolean shouldAnswer = getIntent().getBooleanExtra("answer_on_start", false);

            if (shouldAnswer) {
                answerCall();
            }
        }
    }

    @Override
    protected void onDeactivated() {
        super.onDeactivated();

        stopTimer();
        handler.removeCallbacks(endCallTask);

        screenLock.stop();
        eventBus.unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RequestCodes.RECORD_AUDIO_PERMISSION) {
            // Answers only when the first result is a grant; a denial leaves the call ringing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                answerCall();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean usesToolbar() {
        return false;
    }

    /**
     * The peer lookup runs on the executor. Only storing the user and the binding in
     * bindPeer go back to the main thread.
     */
    private void loadPeer() {
        final CoreManager core = CoreManager.getInstance();
        final Call2 lookupCall = call;
        core.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                UserDao userDao = core.getUserDao();
                SipAddress peer = lookupCall.getPeer();

                // Looks up the peer by SIP URI, creating a user from the display name if none
                // exists.
                final User foundUser = userDao.findOrCreate(peer.getUri(), peer.getDisplayName());

                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the result if the shown call changed meanwhile, for example after
                        // onNewIntent reset it.
                        if (call != lookupCall) {
                            return;
                        }
                        user = foundUser;
                        bindPeer();
                    }
                });
            }
        });
    }

    private void bindPeer() {
        // Valid only after loadPeer has loaded user.
        Preconditions.checkState(user != null);

        // Presence is hidden on the call screen; the same user also drives the blurred background
        // source and the title.
        avatarView.setPresenceVisible(false);
        screenLock.bind(avatarView, user, AvatarSize.LARGE, false);

        ContactAvatarSource2 source = new ContactAvatarSource2(user);
        backgroundAvatar.setSource(source);
        titleLabel.setText(user.name);
    }

    private void showCallState() {
        // resetControls hides everything first, then each state shows only what it needs. Example:
        // RINGING on an incoming call shows status, hangup and answer; on an outgoing call only
        // status and hangup. ACTIVE swaps the status for the running timer and toggles; ENDED
        // keeps the end-reason status and stops the timer.
        resetControls();
        CallState state = call.getState();

        String status = CallStatusFormatter.formatStatus(this, state,
            call.getEndReason(), call.getDurationMillis());
        setStatusText(status);

        switch (state) {
            case WAITING_FOR_OTR:
            case WAITING_FOR_ACCEPT:
            case CONNECTING:
                setHangupVisible(true);
                break;
            case RINGING:
                setHangupVisible(true);
                setAnswerVisible(call.isIncoming());
                break;
            case ACTIVE:
                setStatusText(null);
                setTimerVisible(true);
                setHangupVisible(true);
                setToggleButtonsEnabled(true);
                startTimer();
                break;
            case ENDED:
                stopTimer();
                break;
            default:
                break;
        }
    }

    private void updateTimerLabel() {
        // Shows the call's own duration, so the label stays correct after pauses in ticking.
        String timerText = DateFormats.formatElapsedMillis(
            call.getDurationMillis(), false);

        timerLabel.setText(timerText);
    }

    private void startTimer() {
        handler.post(timerTick);
    }

    private void stopTimer() {
        handler.removeCallbacks(timerTick);
    }

    private final CheckableButton.ToggleListener muteListener =
        new CheckableButton.ToggleListener() {
            @Override
            public void onToggle() {
                // Applies the toggle's selected state to the microphone of the current call.
                call.setMicMuted(muteToggle.isSelected());
            }
        };

    private final CheckableButton.ToggleListener speakerListener =
        new CheckableButton.ToggleListener() {
            @Override
            public void onToggle() {
                voipService.setSpeakerOn(speakerToggle.isSelected());
            }
        };

    private final View.OnClickListener answerClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        };

    private void answerCall() {
        // Answers only with RECORD_AUDIO granted; otherwise it requests the permission, and a
        // grant in onRequestPermissionsResult calls this method again.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // Guards against a call that was cleared by onNewIntent before the permission result
            // arrived.
            if (call != null) {
                call.answer();
            }
        } else {
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                RequestCodes.RECORD_AUDIO_PERMISSION);
        }
    }

    private final View.OnClickListener hangupClickListener =
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call.hangup();
            }
        };

    private void resetControls() {
        // Baseline for showCallState: no status, timer, answer, hangup or toggles.
        setStatusText(null);
        setTimerVisible(false);
        setAnswerVisible(false);
        setHangupVisible(false);
        setToggleButtonsEnabled(false);
    }

    private void setStatusText(String statusText) {
        // A null status hides the label instead of showing empty text.
        if (statusText != null) {
            ViewUtils.setVisible(statusLabel, true);
            statusLabel.setText(statusText);
        } else {
            ViewUtils.setVisible(statusLabel, false);
        }
    }

    private void setTimerVisible(boolean visible) {
        ViewUtils.setVisible(timerLabel, visible);
    }

    private void setAnswerVisible(boolean visible) {
        ViewUtils.setVisible(answerButton, visible);
    }

    private void setHangupVisible(boolean visible) {
        ViewUtils.setVisible(hangupButton, visible);
    }

    private void setToggleButtonsEnabled(boolean enabled) {
        // "Enabled" is shown as visibility: the mute and speaker buttons are hidden, not greyed
        // out.
        ViewUtils.setVisible(muteToggle.getView(), enabled);
        ViewUtils.setVisible(speakerToggle.getView(), enabled);
    }

    /**
     * Reposts itself every 1000 ms until stopTimer removes it.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            updateTimerLabel();
            handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
        }
    };

    /**
     * Closes the screen; it is posted 3000 ms after the call reaches ENDED so the end status stays
     * readable.
     */
    private final Runnable endCallTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Subscribe
    public void onEvent(IncomingCall event) {
        // Matches by identity, so events for other calls do not touch this screen.
        if (event.getCall() == call) {
            showCallState();

            if (call.getState() == CallState.ENDED) {
                handler.postDelayed(endCallTask, 3 * DateUtils.SECOND_IN_MILLIS);
            }
        }
    }

    /**
     * Builds the intent for this activity; callId must be non-null, and answerOnStart defaults to
     * false. addRequirements writes both extras that onActivated reads.
     */
    public static class CallIntentBuilder extends ActivityLauncher<CallIntentBuilder> {

        private final String callId;

        private boolean answerOnStart = false;

        public CallIntentBuilder(Context context, String callId) {
            super(context, CallActivity.class);

            this.callId = Preconditions.checkNotNull(callId);
        }

        public CallIntentBuilder setAnswerOnStart(boolean answerOnStart) {
            this.answerOnStart = answerOnStart;
            return this;
        }

        @Override
        protected void addRequirements(ActivityLauncher.LaunchRequirements builder) {
            builder.add(new ActivityLauncher.LaunchRequirement() {
                @Override
                protected void apply(Intent intent) {
                    intent.putExtra("call_id", callId);
                    intent.putExtra("answer_on_start", answerOnStart);
                }
            });
        }
    }
}
