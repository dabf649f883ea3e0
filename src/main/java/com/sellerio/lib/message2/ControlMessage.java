/*
 * A subtype of Message that adds no methods and groups the control messages.
 */
package com.sellerio.lib.message2;

public interface ControlMessage extends Message {
}
