/*
 * Turns message2 results into outgoing packets. A delete request becomes a DeleteMessagePacket
 * carrying the request's packet id. Any other message becomes a MessagePacket wrapping it, with
 * the destruction timeout taken from the stored Message. ResultVisitor chooses between
 * visitDeleteMessage and visitOther.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.PacketId;
import com.sellerio.lib.message2.ResultVisitor;
import com.sellerio.lib.packet.DeleteMessagePacket;
import com.sellerio.lib.packet.MessagePacket;
import com.sellerio.lib.packet.Packet;
import com.sellerio.sdk.utils.Preconditions;

class RequestMapper extends ResultVisitor {

  private final Message store;

  @Override public Object visitDeleteMessage(PacketId req) {
    return convertRequest(req);
  }

  @Override protected Object visitOther(com.sellerio.lib.message2.Message message) {
    return convertPacket(message);
  }

  public RequestMapper(Message store) {
    this.store = Preconditions.checkNotNull(store);
  }

  public Packet convertRequest(PacketId request) {
    DeleteMessagePacket model = new DeleteMessagePacket();
    model.setId(request.getPacketId());
    return model;
  }

  protected Packet convertPacket(com.sellerio.lib.message2.Message message) {
    MessagePacket model = new MessagePacket();
    model.setContent(message);
    // Every MessagePacket built by this instance takes the same timeout from the one stored
    // Message.
    model.setDestructionTimeout(store.destructionTimeout);
    return model;
  }
}
