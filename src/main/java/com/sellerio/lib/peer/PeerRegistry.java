package com.sellerio.lib.peer;

import android.support.v4.g.f;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.data.model.Chat;
import com.sellerio.lib.model.AttachmentFileRequest;
import com.sellerio.lib.model.FileChannelRequest;
import com.sellerio.lib.util.MainThread;

/*
 Peer registry, one peer per id
*/
public class PeerRegistry {

	private final f<Peer> peers;

	public PeerRegistry(EventBus eventBus) {
		this.peers = new f<>();
		eventBus.register(this);
	}

	public Peer getPeer(long peerId) {
		Peer peer = peers.a(peerId);
		if (peer == null) {
			peer = new Peer(peerId);
			peers.b(peerId, peer);
		}
		return peer;
	}

	@Subscribe
	public void onEvent(FileChannelRequest request) {
		Chat file = request.getFile();
		AttachmentFileRequest fileRequest = new AttachmentFileRequest(file);
		MainThread.postEvent(fileRequest);
	}
}
