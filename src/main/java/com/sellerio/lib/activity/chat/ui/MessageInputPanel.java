/*
 * Wraps the chat input bar: message field, attach, send, destruction-timer and audio buttons. Each
 * user action is forwarded to one InputListener, with audio recording delegated to an
 * AudioRecordController that reaches back through getListener. A ViewStateSwitcher shows the send
 * button once the field holds text and the timer and audio buttons while it is empty. Programmatic
 * text changes set ignoreTextChanges so only typing reports onMessageTextChanged, and enabling or
 * disabling the panel resets the field text.
 */
package com.sellerio.lib.activity.chat.ui;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.ui.ViewStateSwitcher.InputState;
import com.sellerio.lib.androidex.SimpleTextWatcher;
import com.sellerio.lib.core.ThemeColorizer;
import com.sellerio.lib.ui.ViewWrapper;
import com.sellerio.lib.util.KeyboardUtils;

public class MessageInputPanel extends ViewWrapper<ViewGroup> {

	private final DurationViewHolder timerController;
	private final View audioButton;
	private final AudioRecordController audioController;
	private final EditText messageField;
	private final ImageButton sendButton;
	private final ImageButton attachButton;
	private final ViewStateSwitcher inputStates;
	/**
	 * Receives every user action; the audio controller also reads it through getListener.
	 */
	private final InputListener listener;
	// set while the text is changed programmatically, so the listener is not notified
	private boolean ignoreTextChanges = false;

	/**
	 * Receives user actions from the input panel.
	 */
	public static interface InputListener {
		
		void onTimerClick();
		void onMediaPicked(Uri uri);
		void onAttachClick();
		void onSendText(String s);
		void onMessageTextChanged(String s);
		void onRecordClick();
	}

	private final TextWatcher textWatcher = new SimpleTextWatcher() {

		// Reports typing only; setMessageText and clearMessage raise ignoreTextChanges so their
		// edits stay silent.
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!ignoreTextChanges) {
				listener.onMessageTextChanged(s.toString());
			}
		};

		// Does not check ignoreTextChanges, so programmatic setting or clearing of text also swaps
		// the buttons.
		public void afterTextChanged(Editable s) {
			if (inputStates.countWithState(InputState.PRE_INPUT) > 0) {
				// Text in an enabled panel selects POST_INPUT with the send button; an empty field
				// or disabled panel goes back to PRE_INPUT with timer and audio buttons.
				boolean hasText = messageField.getText().length() > 0;
				if (hasText && isEnabled()) {
					inputStates.setState(InputState.POST_INPUT);
				} else {
					inputStates.setState(InputState.PRE_INPUT);
				}
			}
		};

	};

	private final View.OnClickListener sendClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Surrounding spaces are trimmed; a field of only spaces is neither sent nor cleared.
			String text = messageField.getText().toString().trim();
			if (!text.isEmpty()) {
				listener.onSendText(text);
				// Clears without firing onMessageTextChanged; afterTextChanged still returns the
				// buttons to PRE_INPUT.
				clearMessage();
			}
		}

	};

	private final View.OnClickListener attachClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			listener.onAttachClick();
		}

	};

	private final View.OnClickListener timerClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			listener.onTimerClick();
		}

	};

	public MessageInputPanel(ViewGroup view, InputListener listener) {
		super(view);

		this.listener = listener;

		messageField = (EditText) view.findViewById(R.id.message_field);
		messageField.addTextChangedListener(textWatcher);

		attachButton = (ImageButton) view.findViewById(R.id.add_attachment_button);
		attachButton.setOnClickListener(attachClickListener);

		View panel = view.findViewById(R.id.right_buttons_panel);

		sendButton = (ImageButton) panel.findViewById(R.id.send_button);
		sendButton.setOnClickListener(sendClickListener);

		View inputButton = panel.findViewById(R.id.destruction_timer_button);
		timerController = new DurationViewHolder(inputButton);
		timerController.getView().setOnClickListener(timerClickListener);

		audioButton = panel.findViewById(R.id.audio_button);
		// Passing this lets the controller reach both the panel view and the listener.
		audioController = new AudioRecordController(audioButton, this);

		// Send is shown once text is entered; timer and audio buttons before that.
		inputStates = new ViewStateSwitcher(panel);
		inputStates.addView(sendButton, InputState.POST_INPUT);
		inputStates.addView(inputButton, InputState.PRE_INPUT);
		inputStates.addView(audioButton, InputState.PRE_INPUT);

	}
	
	public void onPause() {
		audioController.pauseRecording();
	}
	
	public void onResume() {
		audioController.resumeRecording();
	}

	public void bindStyle(ThemeColorizer style) {
		timerController.setColors(style);
	}
	
	public InputListener getListener() {
		return listener;
	}
	
    /**
     * text must not be null, as its length is read; the cursor is placed after the last character.
     */
    public void setMessageText(String text) {
		ignoreTextChanges = true;
		messageField.setText(text);
		messageField.setSelection(text.length());
		ignoreTextChanges = false;
	}
	
	private void clearMessage() {
		ignoreTextChanges = true;
		messageField.getText().clear();
		ignoreTextChanges = false;
	}

	public void hideKeyboard() {
		KeyboardUtils.hideKeyboard(getView().getContext(), messageField);
	}

    public void setDestructionTimer(long millis) {
		timerController.setDuration(millis);
	}

	@Override
	public void setEnabledState(boolean enabled) {
		// Unchanged state returns early, so repeated calls do not reset the field text.
		if (view.isEnabled() != enabled) {
			view.setEnabled(enabled);
			view.setAlpha(enabled ? 1.0f : 0.5f);
			messageField.setEnabled(enabled);
			sendButton.setEnabled(enabled);
			audioButton.setEnabled(enabled);
			attachButton.setEnabled(enabled);
			timerController.setEnabledState(enabled);
			// Enabling empties the field; disabling replaces any draft with the unavailable
			// message, shown at half alpha.
			if (enabled) {
				clearMessage();
			} else {
				setMessageText(getView().getContext().getString(
						R.string.sf__chat_unavailable));
			}
		}
	}

}
