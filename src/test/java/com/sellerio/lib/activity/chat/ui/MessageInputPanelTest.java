package com.sellerio.lib.activity.chat.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sellerio.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The chat screen's input row: typing reports the text for the draft, send hands over the trimmed
 * text and clears the field, and blank text is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageInputPanelTest {
    private final List<String> typed = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();

    @Test
    public void sendsTrimmedTextOnlyAndReportsTypingForTheDraft() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        activity.setContentView(R.layout.sf__chat_activity);
        new MessageInputPanel((ViewGroup) activity.findViewById(R.id.footer), listener);
        EditText field = (EditText) activity.findViewById(R.id.message_field);

        field.setText("   ");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(new ArrayList<String>(), sent);
        assertEquals("   ", field.getText().toString());

        field.setText("  hello  ");
        activity.findViewById(R.id.send_button).performClick();
        assertEquals(Arrays.asList("hello"), sent);
        assertEquals("", field.getText().toString());
        // Clearing the field after the send is not reported as typing.
        assertEquals(Arrays.asList("   ", "  hello  "), typed);
    }

    private final MessageInputPanel.InputListener listener = new MessageInputPanel.InputListener() {
        @Override
        public void onTimerClick() {
        }

        @Override
        public void onMediaPicked(Uri uri) {
        }

        @Override
        public void onAttachClick() {
        }

        @Override
        public void onSendText(String s) {
            sent.add(s);
        }

        @Override
        public void onMessageTextChanged(String s) {
            typed.add(s);
        }

        @Override
        public void onRecordClick() {
        }
    };
}
