// Stand-in for pjsua2 (the native pjsip SIP library is not available here):
// OnCallMediaStateParam (no members are read).
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
