/*
 * Bundles a SecureSession with two SessionState values, each passed through checkNotNull and
 * fixed. The accessors are named first, second and third after their positions, and the code
 * attaches no further meaning to that order.
 */
package com.sellerio.lib.model;

import com.sellerio.lib.session.SecureSession;
import com.sellerio.lib.session.SessionState;
import com.sellerio.sdk.utils.Preconditions;

public class TripleRequest {
    private final SecureSession first;
    private final SessionState second;
    private final SessionState third;

    public TripleRequest(SecureSession first, SessionState second, SessionState third) {
        this.first = Preconditions.checkNotNull(first);
        this.second = Preconditions.checkNotNull(second);
        this.third = Preconditions.checkNotNull(third);
    }

    public SecureSession first() {
        return first;
    }

    public SessionState second() {
        return second;
    }

    public SessionState third() {
        return third;
    }
}
