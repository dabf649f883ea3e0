package com.sellerio.lib.peer;

import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.session.SessionState;

public class Peer {

	private final long peerId;
	private HandshakeStep handshakeState;
	public Peer(long peerId) {
		this.peerId = peerId;
		this.handshakeState = HandshakeStep.IDLE;
	}

	public void onHandshakeData(String value) {

	}

	public void onResponseData(String data) {

	}

	public void onTimeout() {

	}

	public void reset() {

	}

	public IdentityStatus getIdentityStatus() {
		SessionState state = CoreManager.getInstance().getRoomManager().getOrLoad(peerId).getOtrStatus();
		return state == SessionState.ACTIVE ? IdentityStatus.IDENTITY_UNVERIFIED :
				IdentityStatus.IDENTITY_UNKNOWN;
	}

	public HandshakeStep getHandshakeState() {
		return handshakeState;
	}

	public String getFingerprint() {
		return null;
	}

	public boolean isSupported() {
		return true;
	}

}
