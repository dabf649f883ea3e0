/*
 * Produces the display text for chat system events, such as a screenshot taken, a call ended,
 * participants added or removed, and an identity check requested. It is a TextRenderer visitor:
 * each visit method just delegates to the matching get method. Texts come from string resources
 * whose placeholders ({name}, {names}, {time}, {status}) are filled by plain String.replace. The
 * author of the message is looked up in the contact cache, and a no-name resource is used when the
 * contact is not known.
 */
package com.sellerio.lib.activity.chat;

import android.content.Context;
import android.text.TextUtils;

import com.sellerio.lib.R;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.data.model.User;
import com.sellerio.lib.flavor.voip.CallStatusFormatter;
import com.sellerio.lib.message2.CallRecord;
import com.sellerio.lib.message2.EmptyPayload;
import com.sellerio.lib.message2.ItemList;
import com.sellerio.lib.message2.OtrStarted;
import com.sellerio.lib.message2.ParticipantsAdded;
import com.sellerio.lib.message2.Participants;
import com.sellerio.lib.message2.PingMessage;
import com.sellerio.lib.message2.TextRenderer;
import com.sellerio.sdk.utils.CollectionUtils;
import com.sellerio.lib.util.Converter;
import com.sellerio.lib.util.DateFormats;
import com.sellerio.sdk.utils.Preconditions;

import java.util.List;

public class ChatActionTextFormatter extends TextRenderer {

    /**
     * This is the message being rendered; only its authorId is read, to name who performed the
     * action.
     */
    private final Message repository;
    private final Context context;
    private final ContactCache contacts;

    public ChatActionTextFormatter(Message repository, Context context, ContactCache contacts) {
        super(context);
        this.repository = Preconditions.checkNotNull(repository);
        this.context = Preconditions.checkNotNull(context);
        this.contacts = Preconditions.checkNotNull(contacts);
    }

    @Override
    public String visitScreenshotTaken(EmptyPayload payload) {
        return getScreenshotText(payload);
    }

    @Override
    public String getScreenshotText(EmptyPayload payload) {
        // A null contact means the author is not in the cache, so the generic no-name text is
        // shown.
        User contact = contacts.getContact(repository.authorId);
        if (contact != null) {
            return context.getString(R.string.sf__chat_action_screenshot_taken)
                    .replace("{name}", contact.name);
        } else {
            return context.getString(R.string.sf__chat_action_screenshot_taken_no_name);
        }
    }

    @Override
    public String visitCallEnded(CallRecord record) {
        return getCallEndedText(record);
    }

    @Override
    public String getCallEndedText(CallRecord record) {
        // The status text comes from CallStatusFormatter, and the time is the call's start time,
        // formatted by DateFormats.
        String statusText = CallStatusFormatter.formatStatus(context, record);
        return context.getString(R.string.sf__chat_action_call_ended)
                .replace("{time}", DateFormats.formatDateTime(record.startTime))
                .replace("{status}", statusText);
    }

    @Override
    public String visitParticipantsAdded(ParticipantsAdded participants) {
        return getParticipantsAddedText(participants);
    }

    @Override
    public String getParticipantsAddedText(ParticipantsAdded participants) {
        return formatParticipantChange(participants, R.string.sf__chat_action_participants_added, R.string.sf__chat_action_participant_added);
    }

    @Override
    public String visitParticipantsRemoved(ItemList participants) {
        return getParticipantsRemovedText(participants);
    }

    @Override
    public String getParticipantsRemovedText(ItemList participants) {
        return formatParticipantChange(participants, R.string.sf__chat_action_participants_removed, R.string.sf__chat_action_participant_removed);
    }

    private String formatParticipantChange(Participants participants, int resIdPlural, int resIdSingular) {
        // This maps each participant to its display name, keeping the list order.
        final List<String> names = CollectionUtils.map(participants.getParticipants(), new Converter<Participants.Participant, String>() {
            @Override
            public String convert(Participants.Participant value) {
                return value.getName();
            }
        });

        String text;

        // Two or more names use the plural resource, joined with ", ", for example "Ann, Bob".
        // Exactly one name uses the singular resource. At least one participant is needed, because
        // an empty list makes names.get(0) throw.
        if (names.size() > 1) {
            String namesString = TextUtils.join(", ", names);
            text = context.getString(resIdPlural).replace("{names}", namesString);
        } else {
            String singleName = names.get(0);
            text = context.getString(resIdSingular).replace("{name}", singleName);
        }

        return text;
    }

    @Override
    public String visitIdentityVerificationRequested(PingMessage pingMessage) {
        return getIdentityVerificationRequestedText(pingMessage);
    }

    @Override
    public String getIdentityVerificationRequestedText(PingMessage pingMessage) {
        // This uses the same contact lookup and no-name fallback as getScreenshotText.
        User contact = contacts.getContact(repository.authorId);

        if (contact != null) {
            return context.getString(R.string.sf__chat_action_identity_verification_requested)
                    .replace("{name}", contact.name);
        } else {
            return context.getString(R.string.sf__chat_action_identity_verification_requested_no_name);
        }
    }

    @Override
    public String visitOtrStarted(OtrStarted started) {
        return getOtrStartedText(started);
    }

    @Override
    public String getOtrStartedText(OtrStarted started) {
        return null;
    }
}
