/*
 * Exposes a Packet and accepts an UnreadableJobVisitor for double dispatch.
 */
package com.sellerio.lib.task;

import com.sellerio.lib.packet.Packet;

public interface JobModel {

  Packet getModel();

  <TResult> TResult visit(UnreadableJobVisitor<TResult> visitor);

}
