package com.sellerio.lib.model;

/**
 * Has no fields or methods; only its type carries any meaning.
 * An account session was opened; as a JobsStartEvent it also resumes the stored jobs.
 */
public class SessionStartedEvent extends JobsStartEvent {
}
