/*
 * Read-only view of a parsed SIP address: the URI text and an optional display name.
 */
package com.sellerio.lib.flavor.voip;

public interface SipAddress {
    String getUri();
    String getDisplayName();
}
