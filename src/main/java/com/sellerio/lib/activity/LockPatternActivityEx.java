package com.sellerio.lib.activity;

import android.view.KeyEvent;

import com.sellerio.lib.util.MainThread;

import haibison.android.lockpattern.LockPatternActivity;

public class LockPatternActivityEx extends LockPatternActivity
{
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // the back key is passed on to the base activity later, from the main thread
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainThread.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    LockPatternActivityEx.super.onKeyDown(keyCode, event);
                }
            });
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
