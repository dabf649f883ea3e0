/*
 * Wraps the pjsip account to track registration and to forward registration changes and incoming
 * call ids to one AccountListener. A code that is not 200 OK, or that cannot be read, is reported
 * as not registered.
 */
package com.sellerio.lib.flavor.voip;

import android.util.Log;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountInfo;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class PjsipAccount extends Account {

  /**
   * Changed only on a 200 OK whose account info can be read; the failure branch leaves the last
   * value in place, and renewRegistration reads it.
   */
  private boolean registered = false;
  private final AccountListener listener;

  public PjsipAccount(final AccountListener listener) {
    this.listener = listener;
  }

  public boolean isRegistered() {
    return registered;
  }

  public AccountInfo getAccountInfo() {
    try {
      return this.getInfo();
    } catch (Exception e) {
      Log.e("SF voip", "get account info exception", e);
      return null;
    }
  }

  private pjsip_status_code getRegCode(OnRegStateParam prm) {
    try {
      return prm.getCode();
    } catch (Exception e) {
      Log.e("SF voip", "OnRegStateParam.getCode exception", e);
      return null;
    }
  }

  @Override
  public void onRegState(final OnRegStateParam prm) {
    final pjsip_status_code code = getRegCode(prm);
    Log.i("SF voip", "PjsipAccount.onRegState, code: " + code);
    final boolean isOk = (code == pjsip_status_code.PJSIP_SC_OK);
    if(isOk) {
      final AccountInfo info = getAccountInfo();
      if(info != null) {
        // A 200 OK also completes an unregistration, so pjsip's active flag decides the value, not
        // the code. If the info cannot be read, nothing is reported.
        registered = info.getRegIsActive();
        listener.onRegistrationChanged(registered);
      }
    }
    else {
      listener.onRegistrationChanged(false);
    }
  }

  @Override
  public void onIncomingCall(final OnIncomingCallParam prm) {
    if(listener != null) {
      listener.onIncomingCall(prm.getCallId());
    }
  }

  public interface AccountListener {
    void onRegistrationChanged(boolean registered);
    void onIncomingCall(int callId);
  }
}
