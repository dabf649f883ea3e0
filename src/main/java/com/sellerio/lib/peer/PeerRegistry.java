/*
 * Keeps one Peer per chat id, created on the first getPeer, and reacts to two bus events. A
 * FileChannelRequest is posted again on the main thread as an AttachmentFileRequest for the same
 * chat. EmptyRecordF drops every Peer.
 */
package com.sellerio.lib.peer;

import android.support.v4.util.LongSparseArray;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.model.AttachmentFileRequest;
import com.sellerio.lib.model.EmptyRecordF;
import com.sellerio.lib.model.FileChannelRequest;
import com.sellerio.lib.util.MainThread;

/*
 Peer registry, one peer per id
*/
public class PeerRegistry {

	private final LongSparseArray<Peer> peers;

	public PeerRegistry(EventBus eventBus) {
		this.peers = new LongSparseArray<>();
		eventBus.register(this);
	}

	/**
	 * Synchronized so that two threads asking for the same new id share one Peer.
	 */
	public synchronized Peer getPeer(long peerId) {
		Peer peer = peers.get(peerId);
		if (peer == null) {
			peer = new Peer(peerId);
			peers.put(peerId, peer);
		}
		return peer;
	}

	@Subscribe
	public void onEvent(FileChannelRequest request) {
		Chat file = request.getChat();
		AttachmentFileRequest fileRequest = new AttachmentFileRequest(file);
		MainThread.postEvent(fileRequest);
	}

	/** Chat ids are the account's own, so the peers end with its session. */
	@Subscribe
	public synchronized void onEvent(EmptyRecordF event) {
		// After this, getPeer builds fresh IDLE Peers, and earlier verification results are gone.
		peers.clear();
	}
}
