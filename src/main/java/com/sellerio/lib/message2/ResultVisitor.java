/*
 * A default MessageVisitor whose visit methods each forward to one of two fallbacks. The four file
 * kinds (FileAttachment, MediaAttachment, PhotoAttachment, DocumentAttachment) go to
 * visitFileDefault, which in turn forwards to visitOther; every other kind goes straight to
 * visitOther. visitOther throws UnsupportedOperationException, so a subclass that overrides
 * neither a specific method nor a fallback fails on the first message it visits. Overriding
 * visitFileDefault catches all file kinds at once, while overriding visitPicture, as
 * AttachmentHandler does, takes pictures out of that group.
 */
package com.sellerio.lib.message2;

/**
 * Base result visitor. For each specific case you can override either concrete edge visitor method or common
 * parent visitor method. Alternatively, you may override only {@link #visitOther(Message)} and manually assign
 * result depending on actual message kind.
 *
 * @param <TResult> The result type.
 */
public class ResultVisitor<TResult> implements MessageVisitor<TResult> {

    /**
     * Every message kind ends here, so returning a value from this method instead of throwing lets
     * the visitor handle any message.
     */
    protected TResult visitOther(Message aMessage) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * The shared route for the four attachment kinds. Unless overridden, it hands the file to
     * visitOther, so visitOther alone still sees attachments.
     */
    protected TResult visitFileDefault(FileAttachment aFileMessage) {
        return visitOther(aFileMessage);
    }

    @Override
    public TResult visitText(TextPayload aTextPayload) {
        return visitOther(aTextPayload);
    }

    @Override
    public TResult visitFile(FileAttachment aFileAttachment) {
        return visitFileDefault(aFileAttachment);
    }

    @Override
    public TResult visitPicture(MediaAttachment aPictureAttachment) {
        // A MediaAttachment's accept calls this method. With no overrides the chain runs
        // visitPicture, then visitFileDefault, then visitOther, which throws.
        return visitFileDefault(aPictureAttachment);
    }

    @Override
    public TResult visitVideo(PhotoAttachment aVideoAttachment) {
        return visitFileDefault(aVideoAttachment);
    }

    @Override
    public TResult visitParticipantsAdded(ParticipantsAdded message) {
        return visitOther(message);
    }

    @Override
    public TResult visitParticipantsRemoved(ItemList removedPart) {
        return visitOther(removedPart);
    }

    @Override public TResult visitCallEnded(CallRecord message) {
        return visitOther(message);
    }

    @Override
    public TResult visitIdentityVerificationStarted(PongMessage aVerificationStarted) {
        return visitOther(aVerificationStarted);
    }

    @Override
    public TResult visitIdentityVerificationSucceed(CancelMessage aVerificationSucceed) {
        return visitOther(aVerificationSucceed);
    }

    @Override
    public TResult visitIdentityVerificationFailed(IdentityVerificationFailed aVerificationFailed) {
        return visitOther(aVerificationFailed);
    }

    @Override
    public TResult visitIdentityVerificationAborted(AbortMessage aVerificationAborted) {
        return visitOther(aVerificationAborted);
    }

    @Override
    public TResult visitOtrStarted(OtrStarted message) {
        return visitOther(message);
    }

    @Override
    public TResult visitScreenshotTaken(EmptyPayload message) {
        return visitOther(message);
    }

    /**
     * DocumentAttachment arrives here and joins the file route.
     */
    @Override
    public TResult visitVoice(DocumentAttachment aVoiceAttachment) {
        return visitFileDefault(aVoiceAttachment);
    }


    /**
     * Ack arrives here and goes straight to visitOther, skipping the file route.
     */
    @Override
    public TResult visitUnsupported(Ack aUnsupported) {
        return visitOther(aUnsupported);
    }

    @Override
    public TResult visitGroupCreated(TypingMessage message) {
        return visitOther(message);
    }

    @Override
    public TResult visitGroupDeleted(PresenceMessage message) {
        return visitOther(message);
    }

    @Override
    public TResult visitChatEnter(StateMessage message) {
        return visitOther(message);
    }

    @Override
    public TResult visitGroupLeave(ReceiptMessage message) {
        return visitOther(message);
    }

    @Override
    public TResult visitIdentityVerificationRequested(PingMessage aVerificationRequested) {
        return visitOther(aVerificationRequested);
    }

    @Override
    public TResult visitMessageDeleted(MessageDeleted message) {
        return visitOther(message);
    }

    /**
     * PacketId arrives here and goes straight to visitOther, skipping the file route.
     */
    @Override
    public TResult visitDeleteMessage(PacketId message) {
        return visitOther(message);
    }
}
