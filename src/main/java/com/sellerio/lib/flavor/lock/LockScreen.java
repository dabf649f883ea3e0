/*
 * Contract for a lock screen that keeps an unlocked flag, launches lock activities to create or
 * verify a secret, and reads a created secret back from a result Intent.
 */
package com.sellerio.lib.flavor.lock;

import android.app.Activity;
import android.content.Intent;

public interface LockScreen
{
    boolean isUnlocked();

    void setUnlocked(boolean unlock);

    void startLockForResult(Activity activity, LockType lockType, String secret, int requestCode);

    public static enum LockType
    {
        NONE,
        PATTERN,
        PIN,
        ;

        private static final LockType[] VALUES = values();

        /**
         * Maps an ordinal back to its constant, e.g. 2 gives PIN; an index outside 0..2 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static LockType fromIndex(int idx)
        {
            return VALUES[idx];
        }
    }

    void showLock(Activity activity, LockType lockType, int requestCode);

    String extractSecret(LockType lockType, Intent data);
}
