/*
 * Typing states a chat member moves through, ending in idle.
 */
package com.sellerio.lib.chatstate;

public enum TypingState {
    COMPOSING, PAUSED, IDLE
}
