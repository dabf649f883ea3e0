/*
 * Produces the human-readable string for any message. Each visit method is a one-line forward to a
 * public get* method, so a subclass can change one kind's text by overriding just that method.
 * Most kinds resolve to a fixed string resource from the injected context. Text messages return
 * their own content, call-ended is handed to CallStatusFormatter, the two participants kinds use
 * plurals keyed on the participant count, and delete-message renders as an empty string.
 */
package com.sellerio.lib.message2;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.Context;

import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.flavor.voip.CallStatusFormatter;
import com.sellerio.lib.util.AndroidCompat;

public class TextRenderer implements MessageVisitor<String> {

	/**
	 * This context resolves the string resources; getCallEndedText and getParticipantsText read
	 * CoreManager's context instead.
	 */
	private final Context context;

	@Override
	public String visitGroupCreated(TypingMessage groupCreated) {
		return getGroupCreatedText(groupCreated);
	}

	@Override
	public String visitGroupDeleted(PresenceMessage groupDeleted) {
		return getGroupDeletedText(groupDeleted);
	}

	@Override
	public String visitChatEnter(StateMessage groupEnter) {
		return getChatEnterText(groupEnter);
	}

	@Override
	public String visitGroupLeave(ReceiptMessage groupLeave) {
		return getGroupLeaveText(groupLeave);
	}

	@Override
	public String visitIdentityVerificationAborted(AbortMessage abort) {
		return getIdentityVerificationAbortedText(abort);
	}

	@Override
	public String visitIdentityVerificationFailed(IdentityVerificationFailed identityVerificationFailed) {
		return getIdentityVerificationFailedText(identityVerificationFailed);
	}

	@Override
	public String visitIdentityVerificationStarted(PongMessage pong) {
		return getIdentityVerificationStartedText(pong);
	}

	@Override
	public String visitIdentityVerificationSucceed(CancelMessage identityVerificationSucceed) {
		return getIdentityVerificationSucceedText(identityVerificationSucceed);
	}

	@Override
	public String visitMessageDeleted(MessageDeleted messageDeleted) {
		return getMessageDeletedText(messageDeleted);
	}

	@Override
	public String visitCallEnded(CallRecord call) {
		return getCallEndedText(call);
	}

	@Override
	public String visitParticipantsRemoved(ItemList participants) {
		return getParticipantsRemovedText(participants);
	}

	@Override
	public String visitScreenshotTaken(EmptyPayload screenshotTaken) {
		return getScreenshotText(screenshotTaken);
	}

	@Override
	public String visitText(TextPayload text) {
		return getText(text);
	}

	@Override
	public String visitUnsupported(Ack unsupported) {
		return getUnsupportedText(unsupported);
	}

	@Override
	public String visitVideo(PhotoAttachment video) {
		return getVideoText(video);
	}

	@Override
	public String visitVoice(DocumentAttachment voice) {
		return getVoiceText(voice);
	}

	@Override
	public String visitDeleteMessage(PacketId deleteMessage) {
		return getDeleteMessageText(deleteMessage);
	}

	@Override
	public String visitFile(FileAttachment file) {
		return getFileText(file);
	}

	@Override
	public String visitIdentityVerificationRequested(PingMessage ping) {
		return getIdentityVerificationRequestedText(ping);
	}

	@Override
	public String visitPicture(MediaAttachment picture) {
		return getPictureText(picture);
	}

	@Override
	public String visitOtrStarted(OtrStarted otr) {
		return getOtrStartedText(otr);
	}

	@Override
	public String visitParticipantsAdded(ParticipantsAdded participants) {
		return getParticipantsAddedText(participants);
	}

	/**
	 * A non-null context is demanded up front because nearly every get* method looks up a resource
	 * through it.
	 */
	public TextRenderer(Context context) {
		this.context = checkNotNull(context);
	}

	/**
	 * Returns the payload's own text unchanged, the same value JsonSerializer emits as its
	 * payload.
	 */
	public String getText(TextPayload text) {
		return text.getText();
	}

	/**
	 * Attachment kinds render as a fixed label per kind, and the attachment's fields are never
	 * read.
	 */
	public String getPictureText(MediaAttachment picture) {
		return context.getString(R.string.sf__message_image_text);
	}

	public String getVideoText(PhotoAttachment video) {
		return context.getString(R.string.sf__message_video_text);
	}

	public String getFileText(FileAttachment file) {
		return context.getString(R.string.sf__message_file_text);
	}

	public String getVoiceText(DocumentAttachment voice) {
		return context.getString(R.string.sf__message_voice_text);
	}

	/**
	 * Ack renders as a generic unsupported-object string; nothing from its contents is used.
	 */
	public String getUnsupportedText(Ack unsupported) {
		return context.getString(R.string.sf__message_unsupported_object);
	}

	public String getOtrStartedText(OtrStarted otr) {
		return context.getString(R.string.sf__chat_action_otr_started);
	}

	public String getScreenshotText(EmptyPayload screenshotTaken) {
		return context.getString(R.string.sf__chat_action_screenshot_taken_no_name);
	}

	/**
	 * The wording comes entirely from CallStatusFormatter, which receives CoreManager's context
	 * rather than the field.
	 */
	public String getCallEndedText(CallRecord call) {
		return CallStatusFormatter.formatStatus(CoreManager.getInstance().getContext(), call);
	}

	public String getGroupCreatedText(TypingMessage groupCreated) {
		return context.getString(R.string.sf__chat_action_group_created);
	}

	public String getGroupDeletedText(PresenceMessage groupDeleted) {
		return context.getString(R.string.sf__chat_action_group_deleted);
	}

	public String getChatEnterText(StateMessage groupEnter) {
		return context.getString(R.string.sf__chat_action_group_enter);
	}

	public String getGroupLeaveText(ReceiptMessage groupLeave) {
		return context.getString(R.string.sf__chat_action_group_leave);
	}

	/**
	 * ParticipantsAdded and ItemList share getParticipantsText and differ only in the plurals
	 * resource they pass.
	 */
	public String getParticipantsAddedText(ParticipantsAdded participants) {
		return getParticipantsText(participants,
				R.plurals.sf__chat_action_participants_added_no_name);
	}

	public String getParticipantsRemovedText(ItemList participants) {
		return getParticipantsText(participants,
				R.plurals.sf__chat_action_participants_removed_no_name);
	}

	/**
	 * The same count is passed in both trailing positions, matching the quantity-then-format-args
	 * order of Resources.getQuantityString. For three participants, 3 selects the plural form and
	 * 3 is also inserted into the text; an empty collection gives 0 for both.
	 */
	private String getParticipantsText(Participants participants, int template) {
		int count = participants.getParticipants().size();
		return AndroidCompat.getQuantityString(CoreManager.getInstance().getContext(), template, count,
				count);
	}

	/**
	 * The payload is not consulted; every identity-verification kind renders as a fixed string.
	 */
	public String getIdentityVerificationRequestedText(PingMessage ping) {
		return context
				.getString(R.string.sf__chat_action_identity_verification_requested_no_name);
	}

	public String getIdentityVerificationAbortedText(AbortMessage abort) {
		return context.getString(R.string.sf__chat_action_identity_verification_aborted);
	}

	public String getIdentityVerificationStartedText(PongMessage pong) {
		return context
				.getString(R.string.sf__chat_action_type_identity_verification_started);
	}

	public String getIdentityVerificationFailedText(IdentityVerificationFailed verificationFailed) {
		return context
				.getString(R.string.sf__chat_action_type_identity_verification_failed);
	}

	public String getIdentityVerificationSucceedText(CancelMessage verificationSucceed) {
		return context
				.getString(R.string.sf__chat_action_type_identity_verification_succeed);
	}

	/**
	 * Returns an empty string rather than a resource; it is still non-null, so it passes
	 * getDisplayText's checkNotNull.
	 */
	public String getDeleteMessageText(PacketId deleteMessage) {
		return "";
	}

	/**
	 * Unlike delete-message, the message-deleted kind shows a visible resource string.
	 */
	public String getMessageDeletedText(MessageDeleted messageDeleted) {
		return context.getString(R.string.sf__chat_action_message_deleted);
	}
}
