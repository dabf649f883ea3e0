/*
 * Splits and joins email address strings around the first '@' without checking that they are
 * valid; getDomain returns null when there is no '@', which requireDomain turns into a failed
 * precondition.
 */
package com.sellerio.lib.util;

import com.sellerio.sdk.utils.Preconditions;

public final class EmailUtils {
    public static String getDomain(String email) {
        // For "a@b@c" the first '@' is used, so the domain is "b@c" and the local part "a".
        int at = email.indexOf('@');
        String domain = null;
        if(at >= 0) {
            domain = email.substring(at + 1);
        }
        return domain;
    }

    public static String requireDomain(String email) {
        return Preconditions.checkNotNull(getDomain(email));
    }

    /**
     * Without any '@' the whole string is returned as the local part.
     */
    public static String getLocalPart(String email) {
        String localPart = email;
        int at = localPart.indexOf('@');
        if(at >= 0) {
            localPart = email.substring(0, at);
        }

        return localPart;
    }

    public static String prefixWithAt(String domain) {
        Preconditions.checkNotNull(domain);
        return "@" + domain;
    }

    public static String buildAddress(String localPart, String domain) {
        Preconditions.checkNotNull(localPart);
        Preconditions.checkNotNull(domain);
        return localPart + "@" + domain;
    }

    public static String addDomainIfMissing(String address, String domain) {
        // Looks for '@' anywhere, so "x@" is returned unchanged, with no domain appended.
        if(!address.contains("@")) {
            address += "@" + domain;
        }
        return address;
    }
}
