/*
 * Maps every message kind to the fixed type tag that MessageUtils.decode switches on. For each of
 * the 22 tags, decode builds the same class this visitor associates with that tag, so a tag from
 * here together with encode's payload tells decode how to restore the message. Each visit method
 * forwards to a public *Name method that a subclass could override. Any tag decode does not list
 * makes it throw IllegalArgumentException, so a tag changed here must also change in decode.
 */
package com.sellerio.lib.message2;

public class TypeNameVisitor implements MessageVisitor<String> {

	@Override
	public String visitGroupCreated(TypingMessage groupCreated) {
		return groupCreatedName(groupCreated);
	}

	@Override
	public String visitGroupDeleted(PresenceMessage groupDeleted) {
		return groupDeletedName(groupDeleted);
	}

	@Override
	public String visitChatEnter(StateMessage groupEnter) {
		return chatEnterName(groupEnter);
	}

	@Override
	public String visitGroupLeave(ReceiptMessage groupLeave) {
		return groupLeaveName(groupLeave);
	}

	@Override
	public String visitIdentityVerificationAborted(AbortMessage abort) {
		return identityVerificationAbortedName(abort);
	}

	@Override
	public String visitIdentityVerificationFailed(IdentityVerificationFailed identityVerificationFailed) {
		return identityVerificationFailedName(identityVerificationFailed);
	}

	@Override
	public String visitIdentityVerificationStarted(PongMessage pong) {
		return identityVerificationStartedName(pong);
	}

	@Override
	public String visitIdentityVerificationSucceed(CancelMessage identityVerificationSucceed) {
		return identityVerificationSucceedName(identityVerificationSucceed);
	}

	@Override
	public String visitMessageDeleted(MessageDeleted messageDeleted) {
		return messageDeletedName(messageDeleted);
	}

	@Override
	public String visitCallEnded(CallRecord call) {
		return callEndedName(call);
	}

	@Override
	public String visitParticipantsRemoved(ItemList participants) {
		return participantsRemovedName(participants);
	}

	@Override
	public String visitScreenshotTaken(EmptyPayload screenshotTaken) {
		return screenshotTakenName(screenshotTaken);
	}

	@Override
	public String visitText(TextPayload text) {
		return textName(text);
	}

	@Override
	public String visitUnsupported(Ack unsupported) {
		return unsupportedName(unsupported);
	}

	@Override
	public String visitVideo(PhotoAttachment video) {
		return videoName(video);
	}

	@Override
	public String visitVoice(DocumentAttachment voice) {
		return voiceName(voice);
	}

	@Override
	public String visitDeleteMessage(PacketId deleteMessage) {
		return deleteMessageName(deleteMessage);
	}

	@Override
	public String visitFile(FileAttachment file) {
		return fileName(file);
	}

	@Override
	public String visitIdentityVerificationRequested(PingMessage ping) {
		return identityVerificationRequestedName(ping);
	}

	@Override
	public String visitPicture(MediaAttachment picture) {
		return pictureName(picture);
	}

	@Override
	public String visitOtrStarted(OtrStarted otr) {
		return otrStartedName(otr);
	}

	@Override
	public String visitParticipantsAdded(ParticipantsAdded participants) {
		return participantsAddedName(participants);
	}

	/**
	 * The "text" tag tells decode to use the payload as raw text instead of parsing JSON.
	 */
	public String textName(TextPayload text) {
		return "text";
	}

	/**
	 * "picture" is the tag for MediaAttachment, and decode parses it back into that same class.
	 */
	public String pictureName(MediaAttachment picture) {
		return "picture";
	}

	/**
	 * "video" pairs with PhotoAttachment both here and in decode.
	 */
	public String videoName(PhotoAttachment video) {
		return "video";
	}

	public String voiceName(DocumentAttachment voice) {
		return "voice";
	}

	public String fileName(FileAttachment file) {
		return "file";
	}

	/**
	 * For "unsupported", decode ignores the payload and returns a new Ack.
	 */
	public String unsupportedName(Ack unsupported) {
		return "unsupported";
	}

	/**
	 * "otr-started" is restored through Gson as OtrStarted, even though that class has no fields.
	 */
	public String otrStartedName(OtrStarted otr) {
		return "otr-started";
	}

	public String screenshotTakenName(EmptyPayload screenshotTaken) {
		return "screenshot-taken";
	}

	/**
	 * "call-ended" is restored to CallRecord through Gson, and TextRenderer formats it with
	 * CallStatusFormatter.
	 */
	public String callEndedName(CallRecord call) {
		return "call-ended";
	}

	public String groupCreatedName(TypingMessage groupCreated) {
		return "group-created";
	}

	public String groupDeletedName(PresenceMessage groupDeleted) {
		return "group-deleted";
	}

	/**
	 * decode matches exactly "chat-enter" for StateMessage, not a group-prefixed form.
	 */
	public String chatEnterName(StateMessage groupEnter) {
		return "chat-enter";
	}

	public String groupLeaveName(ReceiptMessage groupLeave) {
		return "group-leave";
	}

	public String participantsAddedName(ParticipantsAdded participants) {
		return "participants-added";
	}

	/**
	 * "participants-removed" maps to ItemList, which decode parses with Gson like the other kinds
	 * that carry data.
	 */
	public String participantsRemovedName(ItemList participants) {
		return "participants-removed";
	}

	public String identityVerificationRequestedName(PingMessage ping) {
		return "identity-verification-requested";
	}

	public String identityVerificationAbortedName(AbortMessage abort) {
		return "identity-verification-aborted";
	}

	public String identityVerificationStartedName(PongMessage pong) {
		return "identity-verification-started";
	}

	public String identityVerificationFailedName(IdentityVerificationFailed verificationFailed) {
		return "identity-verification-failed";
	}

	public String identityVerificationSucceedName(CancelMessage verificationSucceed) {
		return "identity-verification-succeed";
	}

	/**
	 * decode parses "delete-message" into PacketId, and TextRenderer shows an empty string for it.
	 */
	public String deleteMessageName(PacketId deleteMessage) {
		return "delete-message";
	}

	/**
	 * Distinct from "delete-message": this tag is restored as a new MessageDeleted, and its
	 * payload is ignored.
	 */
	public String messageDeletedName(MessageDeleted messageDeleted) {
		return "message-deleted";
	}
}
