/*
 * Runs the identity-verification handshake with one chat's peer and shows one panel per handshake
 * step. setupContent registers on the event bus, reads the chat from the intent and fetches the
 * peer. showStepView then hides the previous panel and picks the next one from the peer's current
 * step. Each show...View method looks up its panel and wires its buttons only on first use, then
 * makes it current, and the button listeners call the peer's sendRequest, sendAnswer, abort or
 * reset. A FileTransferState event for the same chat re-runs showStepView, and the number pair
 * travels as a "first:second" string.
 */
package com.sellerio.lib.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.activity.verfication.ValueInput;
import com.sellerio.lib.androidex.HtmlTextView;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.model.EmptyFileDataRequest;
import com.sellerio.lib.model.FileTransferState;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.peer.HandshakeStep;
import com.sellerio.lib.peer.IdentityStatus;
import com.sellerio.lib.peer.Peer;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.lib.util.Dialogs;
import com.sellerio.lib.util.KeyboardUtils;
import com.sellerio.sdk.utils.Preconditions;
import com.sellerio.lib.util.ViewUtils;

public class ContactVerificationActivity extends AuthenticatedActivity {

    /**
     * readValue returns null until both numbers are complete, so a click with partial input is
     * ignored.
     */
    private final View.OnClickListener sendRequestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = readValue(startView);
            if (value != null) {
                verification.sendRequest(value);
            }
        }
    };
    /**
     * Shares the peer's fingerprint as two integers through a chooser. If the fingerprint does not
     * parse into a pair, the click does nothing.
     */
    private final View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = verification.getFingerprint();
            Pair<Integer, Integer> pair = parseValues(value);
            if (pair != null) {
                String subject = getString(R.string.sf__verification_share_subject);
                String text = String.format(getString(R.string.sf__verification_share_body), pair.first, pair.second);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                share.putExtra(Intent.EXTRA_TEXT, text);
                Intent sendIntent = Intent.createChooser(share, getString(R.string.sf__verification_share_title));
                startActivity(sendIntent);
            }
        }
    };
    /**
     * Choosing a share method only toggles which instructions and button tints are shown; no peer
     * call is made.
     */
    private final View.OnClickListener shareByAppListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateShareButtons(true, false);
        }
    };
    private final View.OnClickListener shareByCallListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateShareButtons(false, true);
        }
    };
    private final View.OnClickListener sendAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value = readValue(currentView);
            if (value != null) {
                verification.sendAnswer(value);
            }
        }
    };
    private final View.OnClickListener abortListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Abort asks for confirmation first because it ends the handshake through abort.
            Dialogs.DecisionDialogListener listener = new Dialogs.DecisionDialogListener() {
                @Override
                public void onAccepted() {
                    verification.abort();
                }
            };
            Dialogs.showYesNoDialog(ContactVerificationActivity.this, R.string.sf__verification_confirm_abort, listener);
        }
    };
    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * reset does not redraw here. The panel changes only when showStepView runs again, for example
     * on a matching FileTransferState event.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            verification.reset();
        }
    };
    /**
     * Re-checks the send-answer button on every edit of the answer inputs.
     */
    private final ValueInput.ChangeListener numbersChangeListener = new ValueInput.ChangeListener() {
        @Override
        public void onValueChanged(ValueInput source) {
            updateSendAnswerButton();
        }
    };
    private Chat chat;
    private Peer verification;
    private EventBus eventBus;

    private ViewGroup startView;
    private ViewGroup shareView;
    private ViewGroup answerView;
    private ViewGroup succeedView;
    private ViewGroup failedByLocalView;
    private ViewGroup failedByRemoteView;
    private ViewGroup abortedView;
    /**
     * Last panel passed to showView; showStepView hides it before showing the next one.
     */
    private ViewGroup currentView;

    /**
     * Whether the answer inputs accept input. showAnswerView sets it, and updateSendAnswerButton
     * combines it with input completeness.
     */
    private boolean answerAllowed = true;

    @Override
    protected void setupContent(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState);

        setContentView(R.layout.sf__contact_verification_activity);

        CoreManager coreManager = CoreManager.getInstance();

        this.eventBus = coreManager.getEventBus();
        // tearDownContent undoes this registration. Without it, the onEvent handlers below never
        // receive handshake updates.
        this.eventBus.register(this);

        Intent intent = getIntent();
        this.chat = intent.getParcelableExtra("chat");
        this.chat = Preconditions.checkNotNull(chat);

        // Opening the screen clears any pending verification notification for this chat.
        coreManager.getChatNotifier().cancelVerificationNotification(this.chat.id);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Identity verification");

        // verification must be assigned before showStepView, which reads its handshake state.
        this.verification = coreManager.getPeerRegistry().getPeer(chat.id);
        showStepView();
    }

    @Override
    protected void tearDownContent() {
        super.tearDownContent();
        this.eventBus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void showStepView() {
        // hide the currently shown view
        if (currentView != null) {
            ViewUtils.setVisible(currentView, false);
        }

        HandshakeStep state = verification.getHandshakeState();
        // The keyboard is hidden for every step except REQUEST_RECEIVED, where the user types the
        // answer.
        boolean hide = true;
        switch(state) {
            case REQUEST_SENT:
                showShareView();
                break;
            case REQUEST_RECEIVED:
                hide = false;
                showAnswerView(true);
                break;
            case ANSWER_SENT:
                // After the local answer is sent, the answer panel stays visible with its inputs
                // disabled, so the values can be seen but not sent again.
                showAnswerView(false);
                break;
            case ABORTED:
            // ABORTED and COMPLETED share this path. showFailedView then tells an abort apart from a
            // failure.
            case COMPLETED: {
                IdentityStatus status = verification.getIdentityStatus();
                if (status == IdentityStatus.IDENTITY_VERIFIED) {
                    showSucceedView();
                } else {
                    showFailedView();
                }
                break;
            }
            case IDLE:
                showStartView();
                break;
        }

        if (hide) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

    /**
     * Shows view and records it as currentView, so the next showStepView can hide it.
     */
    private void showView(ViewGroup view) {
        ViewUtils.setVisible(view, true);
        this.currentView = view;
    }

    private void showStartView() {
        if (startView == null) {
            startView = (ViewGroup) findViewById(R.id.start_verification_view);
            Button sendRequestButton = (Button) startView.findViewById(R.id.send_request_button);
            sendRequestButton.setOnClickListener(sendRequestListener);
        }

        // New random numbers are proposed every time the start panel is shown, not only on first
        // lookup.
        randomizeNumbers(startView);

        showView(startView);
    }

    private void showShareView() {
        if (shareView == null) {
            shareView = (ViewGroup) findViewById(R.id.share_secret_view);
            Button shareByAppButton = (Button) shareView.findViewById(R.id.share_by_app_button);
            shareByAppButton.setOnClickListener(shareByAppListener);
            Button shareByCallButton = (Button)shareView.findViewById(R.id.share_by_call_button);
            shareByCallButton.setOnClickListener(shareByCallListener);
            Button shareButton = (Button) shareView.findViewById(R.id.share_button);
            shareButton.setOnClickListener(shareListener);
        }

        showView(shareView);
        // Both share-method sections start hidden each time the panel is shown.
        updateShareButtons(false, false);

        String fingerprint = this.verification.getFingerprint();
        Pair<Integer, Integer> values = parseValues(fingerprint);
        if (values != null) {
            TextView selectedValuesView = (TextView) shareView.findViewById(R.id.selected_values);
            // A fingerprint such as "123:456" is displayed as "123 456". One that cannot be parsed
            // leaves the text as it was.
            selectedValuesView.setText(values.first + " " + values.second);
        }
    }

    private void updateShareButtons(boolean byApp, boolean byCall) {
        View shareByAppView = shareView.findViewById(R.id.share_by_app);
        View shareByCallView = shareView.findViewById(R.id.share_by_call);

        // Only the chosen method's section is visible. With both false, as on first display,
        // neither is.
        ViewUtils.setVisible(shareByAppView, byApp);
        ViewUtils.setVisible(shareByCallView, byCall);

        Button shareByAppButton = (Button)shareView.findViewById(R.id.share_by_app_button);
        Button shareByCallButton = (Button)shareView.findViewById(R.id.share_by_call_button);

        int activeColor = AndroidCompat.getColorCompat(this, R.color.sf__primary);
        int inactiveColor = AndroidCompat.getColorCompat(this, R.color.sf__button_unchecked);

        // Worked case: choosing by app makes byAppColor inactive and byCallColor active, so the
        // app button keeps the primary tint and the call button takes the unchecked color. With
        // neither chosen, both stay primary.
        int byAppColor = byApp ? inactiveColor : activeColor;
        int byCallColor = byCall ? inactiveColor : activeColor;

        // each button is dimmed when the other option is selected
        shareByAppButton.getBackground().setColorFilter(byCallColor, PorterDuff.Mode.MULTIPLY);
        shareByCallButton.getBackground().setColorFilter(byAppColor, PorterDuff.Mode.MULTIPLY);
    }

    private void showAnswerView(boolean answerAllowed) {
        if (answerView == null) {
            answerView = (ViewGroup) findViewById(R.id.answer_verification_view);

            int color = AndroidCompat.getColorCompat(this, R.color.sf__negative);
            String text = getString(R.string.sf__verification_abort_warning);
            // The abort warning string contains the placeholder warning_color, which is replaced
            // by the negative color as a decimal integer before the text is rendered as HTML.
            text = text.replace("warning_color", Integer.toString(color));

            HtmlTextView abortWarning = (HtmlTextView) answerView.findViewById(R.id.abort_warning);
            abortWarning.setHtmlText(text);

            // The change listener is attached only here, together with the button wiring, during
            // the first lookup of the panel.
            ValueInput numbers = getNumbersView(answerView);
            numbers.setChangedListener(this.numbersChangeListener);

            Button sendAnswerButton = (Button) answerView.findViewById(R.id.send_answer_button);
            sendAnswerButton.setOnClickListener(sendAnswerListener);

            Button abortButton = (Button) answerView.findViewById(R.id.abort_button);
            abortButton.setOnClickListener(abortListener);
        }

        showView(answerView);

        String fingerprint = this.verification.getFingerprint();
        // Fills the inputs from the peer's fingerprint, or clears them when it cannot be parsed.
        showValues(answerView, fingerprint);

        // Stored before updateSendAnswerButton, which reads this field. Swapping the order would
        // set the button from the previous call's value.
        this.answerAllowed = answerAllowed;

        ValueInput numbers = getNumbersView(answerView);
        numbers.setEnabled(answerAllowed);
        updateSendAnswerButton();
    }

    private void showSucceedView() {
        if (succeedView == null) {
            succeedView = (ViewGroup) findViewById(R.id.verification_succeed_view);
            Button closeButton = (Button) succeedView.findViewById(R.id.ok_button);
            closeButton.setOnClickListener(closeListener);
        }

        showView(succeedView);
    }

    private void showFailedView() {
        // ABORTED is checked first, so an aborted handshake shows the aborted panel whatever
        // isFailedByRemote says. Only a remote failure gets the panel with a retry button.
        boolean byRemote = verification.isFailedByRemote();
        HandshakeStep step = this.verification.getHandshakeState();
        if (step == HandshakeStep.ABORTED) {
            showAbortedView();
        } else if (byRemote) {
            showFailedByRemoteView();
        } else {
            showFailedByLocalView();
        }
    }

    private void showFailedByLocalView() {
        if (failedByLocalView == null) {
            failedByLocalView = (ViewGroup) findViewById(R.id.verification_failed_by_local_view);
            Button closeButton = (Button) failedByLocalView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(closeListener);
        }

        showView(failedByLocalView);
    }

    private void showFailedByRemoteView() {
        if (failedByRemoteView == null) {
            failedByRemoteView = (ViewGroup) findViewById(R.id.verification_failed_by_remote_view);
            Button closeButton = (Button) failedByRemoteView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(closeListener);
            Button retryButton = (Button) failedByRemoteView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(retryListener);
        }

        showView(failedByRemoteView);
    }

    private void showAbortedView() {
        if (abortedView == null) {
            abortedView = (ViewGroup) findViewById(R.id.verification_aborted_view);
            Button closeButton = (Button) abortedView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(closeListener);
        }

        showView(abortedView);
    }

    @Subscribe
    public void onEvent(FileTransferState state) {
        // Events for other chats are ignored. A match is marked handled and the panel is rebuilt
        // from the peer's current step.
        if (state.getId() == this.chat.id) {
            state.setHandled(true);
            showStepView();
        }
    }

    @Subscribe
    public void onEvent(EmptyFileDataRequest event) {
        // A matching request closes the screen.
        if (event.getId() == this.chat.id) {
            finish();
        }
    }

    private ValueInput getNumbersView(ViewGroup view) {
        ValueInput numbers = (ValueInput) view.findViewById(R.id.numbers);
        return numbers;
    }

    // parses a "first:second" value pair, null if it is missing or malformed
    private Pair<Integer,Integer> parseValues(String fingerprint) {
        // Trace: for "123:456", index is 3 and substring(0, 3) is "123". The post-increment moves
        // index to 4, so substring(4) is "456". "123:" or ":456" leaves an empty part and "1:2:3"
        // leaves "2:3"; Integer.valueOf then throws and null is returned.
        Pair<Integer, Integer> result = null;
        if (fingerprint != null) {
            int index = fingerprint.indexOf(":");
            if (index >= 0) {
                int value1;
                int value2;
                try {
                    String part = fingerprint.substring(0, index++);
                    value1 = Integer.valueOf(part);
                    part = fingerprint.substring(index);
                    value2 = Integer.valueOf(part);
                } catch (NumberFormatException exc) {
                    return result;
                }
                result = new Pair<>(value1, value2);
            }
        }
        return result;
    }

    private void showValues(ViewGroup view, String fingerprint) {
        Pair<Integer, Integer> values = parseValues(fingerprint);
        if (values == null) {
            ValueInput numbers = getNumbersView(view);
            numbers.clear();
        } else {
            ValueInput numbers = getNumbersView(view);
            numbers.setValues(values.first, values.second);
        }
    }

    private void randomizeNumbers(ViewGroup view) {
        int min = 100;
        int max = 1000;
        // RandomUtils.nextInt treats max as exclusive, so each value lies in 100 to 999 and always
        // has three digits.
        int value1 = org.apache.commons.lang3.RandomUtils.nextInt(min, max);
        int value2 = org.apache.commons.lang3.RandomUtils.nextInt(min, max);

        ValueInput numbers = getNumbersView(view);
        numbers.setValues(value1, value2);
    }

    private String readValue(ViewGroup view) {
        ValueInput numbers = getNumbersView(view);
        String value = null;
        if (numbers.isComplete()) {
            // Produces the same "first:second" form that parseValues reads; for example, 123 and
            // 456 become "123:456".
            value = numbers.getValue1() + ":" + numbers.getValue2();
        }
        return value;
    }

    private void updateSendAnswerButton() {
        // Needs answerView to exist. This method is reached only from showAnswerView or from the
        // change listener attached there.
        boolean complete = getNumbersView(answerView).isComplete();
        Button sendAnswerButton = (Button) answerView.findViewById(R.id.send_answer_button);
        // Enabled only when both numbers are entered and the step allows answering, so it stays
        // disabled in ANSWER_SENT.
        sendAnswerButton.setEnabled(complete && answerAllowed);
    }
}
