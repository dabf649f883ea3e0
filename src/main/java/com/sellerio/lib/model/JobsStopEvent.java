package com.sellerio.lib.model;

/**
 * Asks the job manager to stop its runners; the stored jobs stay for the next start.
 */
public class JobsStopEvent {
}
