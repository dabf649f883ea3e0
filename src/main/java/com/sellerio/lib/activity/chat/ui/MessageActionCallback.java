/*
 * Marks MessageCallback receivers used for message actions, adding no methods.
 */
package com.sellerio.lib.activity.chat.ui;

public interface MessageActionCallback extends MessageCallback {

}
