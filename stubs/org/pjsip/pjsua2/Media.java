// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// Media, a port of the conference bridge.
package org.pjsip.pjsua2;

public class Media {
}
