package com.sellerio.lib.peer;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.message.MessageBuilder;
import com.sellerio.lib.message2.AbortMessage;
import com.sellerio.lib.message2.CancelMessage;
import com.sellerio.lib.message2.IdentityVerificationFailed;
import com.sellerio.lib.message2.Message;
import com.sellerio.lib.message2.PingMessage;
import com.sellerio.lib.message2.PongMessage;
import com.sellerio.lib.model.FileTransferState;
import com.sellerio.lib.packet.HandshakePacket;
import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.lib.util.MainThread;

/**
 * The identity verification of one chat. The requester keeps its two numbers ("first:second") and
 * sends a request; the contact types the numbers it was told and answers with their hash and the
 * session's key id; the requester compares and sends the result. Each step is a HandshakePacket
 * sealed with the session of each of the contact's devices, and each change is posted as a
 * FileTransferState for the chat.
 */
public class Peer {

	private final long peerId;
	private HandshakeStep handshakeState;
	private String fingerprint;
	private boolean verified;
	private boolean failedByRemote;
	public Peer(long peerId) {
		this.peerId = peerId;
		this.handshakeState = HandshakeStep.IDLE;
	}

	/** The requester's numbers: they are kept and the request is sent. */
	public synchronized void sendRequest(String value) {
		fingerprint = value;
		send(HandshakePacket.REQUEST, null);
		complete(HandshakeStep.REQUEST_SENT, new PongMessage());
	}

	/** The numbers typed on the answering side. */
	public synchronized void sendAnswer(String data) {
		fingerprint = data;
		send(HandshakePacket.ANSWER, data);
		complete(HandshakeStep.ANSWER_SENT, null);
	}

	/** Aborts the handshake here and on the contact's devices. */
	public synchronized void abort() {
		send(HandshakePacket.ABORT, null);
		complete(HandshakeStep.ABORTED, new AbortMessage(true));
	}

	/** A finished handshake makes room for a new one; one in progress is kept. */
	public synchronized void reset() {
		if (!handshakeState.isInProgress()) {
			fingerprint = null;
			complete(HandshakeStep.IDLE, null);
		}
	}

	/** A step that one of the contact's devices sent in this chat. */
	public synchronized void onPacket(HandshakePacket packet) {
		String step = packet.getStep();
		if (HandshakePacket.REQUEST.equals(step)) {
			fingerprint = null;
			complete(HandshakeStep.REQUEST_RECEIVED, null);
			new MessageBuilder(peerId, new PingMessage()).setDirectionById(packet.getPeer().id, true).sendAsync();
		} else if (HandshakePacket.ANSWER.equals(step) && handshakeState == HandshakeStep.REQUEST_SENT) {
			try {
				String keyId = CoreManager.getInstance().getSecureSessions().getOrCreateSession(packet.getConversation().guid).getKeyId();
				finish(HandshakePacket.answer(fingerprint, keyId).getValue().equals(packet.getValue()), true);
				send(HandshakePacket.RESULT, verified ? "verified" : "failed");
			} catch (SecureSession.SessionException e) {
				e.printStackTrace();
			}
		} else if (HandshakePacket.RESULT.equals(step) && handshakeState == HandshakeStep.ANSWER_SENT) {
			finish("verified".equals(packet.getValue()), false);
		} else if (HandshakePacket.ABORT.equals(step) && handshakeState.isInProgress()) {
			complete(HandshakeStep.ABORTED, new AbortMessage(false));
		}
	}

	private void finish(boolean verified, boolean byRemote) {
		this.verified = verified;
		this.failedByRemote = byRemote;
		complete(HandshakeStep.COMPLETED, verified ? new CancelMessage() : new IdentityVerificationFailed());
	}

	/** Moves to the step, adds its record to the chat and tells the chat's screens. */
	private void complete(HandshakeStep step, Message record) {
		handshakeState = step;
		if (record != null) {
			new MessageBuilder(peerId, record).setDirection(true).sendAsync();
		}
		MainThread.postEvent(new FileTransferState(CoreManager.getInstance().getOtrStatusManager().getOrLoad(peerId), step));
	}

	/** Seals the step for each of the contact's devices that has an active session. */
	private void send(final String step, final String value) {
		final CoreManager core = CoreManager.getInstance();
		core.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				long self = core.requireSession().getUserId();
				for (ChatMember member : core.getChatMemberDao().findByChatId(peerId)) {
					SecureSession session = core.getSecureSessions().getSession(member.guid);
					if (member.userId == self || session == null || session.getState() != SessionState.ACTIVE) {
						continue;
					}
					try {
						HandshakePacket packet = HandshakePacket.ANSWER.equals(step) ? HandshakePacket.answer(value, session.getKeyId())
								: new HandshakePacket(step, value);
						core.getChatManager().sendTextMessage(member.chatKey, member.guid, session.encrypt(packet).getContent());
					} catch (SecureSession.SessionException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public IdentityStatus getIdentityStatus() {
		SessionState state = CoreManager.getInstance().getOtrStatusManager().getOrLoad(peerId).getOtrStatus();
		return state == SessionState.ACTIVE ? (verified ? IdentityStatus.IDENTITY_VERIFIED : IdentityStatus.IDENTITY_UNVERIFIED) :
				IdentityStatus.IDENTITY_UNKNOWN;
	}

	public HandshakeStep getHandshakeState() {
		return handshakeState;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	/** Whether a failure came from the contact's answer (else from this side's, as the result said). */
	public boolean isFailedByRemote() {
		return failedByRemote;
	}

}
