package com.sellerio.lib.model;

/**
 * Posted when the stored push token changes.
 */
public class TokenChangedEvent {
}
