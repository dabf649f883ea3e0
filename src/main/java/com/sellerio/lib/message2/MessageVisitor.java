/*
 * Double-dispatch contract for messages: a message's accept calls the single method for its kind,
 * passing itself, as MessageDeleted, OtrStarted and ParticipantsAdded show. TextRenderer and
 * TypeNameVisitor implement every method directly, while JsonSerializer and UriVisitor extend
 * ResultVisitor. Adding a method here forces both direct implementations to handle the new kind,
 * and decode then needs a matching case.
 */
package com.sellerio.lib.message2;

public interface MessageVisitor<TResult> {

	TResult visitText(TextPayload text);

	TResult visitPicture(MediaAttachment picture);

	TResult visitVideo(PhotoAttachment video);

	TResult visitVoice(DocumentAttachment voice);

	TResult visitFile(FileAttachment file);

	TResult visitUnsupported(Ack unsupported);

	TResult visitOtrStarted(OtrStarted otr);

	TResult visitScreenshotTaken(EmptyPayload screenshotTaken);

	TResult visitCallEnded(CallRecord call);

	TResult visitGroupCreated(TypingMessage groupCreated);

	TResult visitGroupDeleted(PresenceMessage groupDeleted);

	TResult visitChatEnter(StateMessage groupEnter);

	TResult visitGroupLeave(ReceiptMessage groupLeave);

	TResult visitParticipantsAdded(ParticipantsAdded participants);

	TResult visitParticipantsRemoved(ItemList participants);

	TResult visitIdentityVerificationRequested(PingMessage ping);

	TResult visitIdentityVerificationAborted(AbortMessage abort);

	TResult visitIdentityVerificationStarted(PongMessage pong);

	TResult visitIdentityVerificationFailed(IdentityVerificationFailed identityVerificationFailed);

	TResult visitIdentityVerificationSucceed(CancelMessage identityVerificationSucceed);

	TResult visitDeleteMessage(PacketId deleteMessage);

	TResult visitMessageDeleted(MessageDeleted messageDeleted);
}
