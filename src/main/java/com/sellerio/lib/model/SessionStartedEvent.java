package com.sellerio.lib.model;

/**
 * Has no fields or methods; only its type carries any meaning.
 */
public class SessionStartedEvent {
}
