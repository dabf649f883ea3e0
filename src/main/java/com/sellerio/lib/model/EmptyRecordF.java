package com.sellerio.lib.model;

/**
 * Has no fields or methods; only its type carries any meaning.
 * The account session is closing; as a JobsStopEvent it also stops the running jobs.
 */
public class EmptyRecordF extends JobsStopEvent {
}
