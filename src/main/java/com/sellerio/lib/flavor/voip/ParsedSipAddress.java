package com.sellerio.lib.flavor.voip;

import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsedSipAddress implements SipAddress {

    /**
     * Group 1 is an optional display name, with surrounding quotes dropped and followed by
     * whitespace; group 2 is the text inside the final <...>. For example, "\"Desk\"
     * <sip:desk@host>" yields Desk and sip:desk@host.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("(?:\"?(.*?)\"?\\s+)?<(.+)>$");

    private final String uri;
    private final String displayName;

    public ParsedSipAddress(String address) {
        String sipUri = Preconditions.checkNotNull(address);

        Matcher matcher = ADDRESS_PATTERN.matcher(address);
        String displayName = null;
        // Input with no bracketed part falls through unchanged: the whole string is treated as the
        // URI and the display name stays null.
        if (matcher.find()) {
            sipUri = matcher.group(2);
            displayName = matcher.group(1);
        }

        // getSchemeSpecificPart drops the scheme, so sip:desk@host is stored as desk@host. A null
        // result fails the check below with both the parsed URI and the raw input in the message.
        this.uri = Uri.parse(sipUri).getSchemeSpecificPart();
        Preconditions.checkNotNull(this.uri, "error parsing sip uri: " + sipUri + ", sip address: " + address);

        this.displayName = displayName;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
