package com.sellerio.lib.model;

/**
 * Asks the job manager to resume the stored jobs of the signed-in account.
 */
public class JobsStartEvent {
}
