/*
 * Launches pattern or PIN screens and lets an in-memory unlocked flag skip the verify screens. The
 * constructor registers an activity lifecycle callback. When a compare-mode lock activity starts
 * while the flag is set, the callback finishes it at once with RESULT_OK. startLockForResult
 * builds a compare intent carrying the secret. showLock starts a create flow, and extractSecret
 * reads the created secret back from its result Intent in the same string form the compare path
 * expects.
 */
package com.sellerio.lib.flavor.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.sellerio.lib.activity.LockPatternActivityEx;
import com.sellerio.lib.activity.PincodeLockActivity;
import com.sellerio.lib.androidex.ActivityLifecycleAdapter;
import com.sellerio.sdk.utils.Preconditions;

import haibison.android.lockpattern.LockPatternActivity;

public class LockScreenImpl implements LockScreen
{
    /**
     * Plain field with no synchronization; the lifecycle callback reads it each time a lock
     * activity starts, so setting it true makes later compare screens pass without user input.
     */
    private boolean unlocked = false;

    @Override
    public boolean isUnlocked()
    {
        return unlocked;
    }

    @Override
    public void setUnlocked(boolean unlocked)
    {
        this.unlocked = unlocked;
    }

    /**
     * Runs on each activity start in the app; only compare-mode lock screens are checked, and the
     * caller's onActivityResult then sees RESULT_OK as if the user had unlocked.
     */
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter()
    {
        @Override
        public void onActivityStarted(Activity activity)
        {
            // check lock
            if (isLockActivity(activity))
            {
                if (unlocked)
                {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
            }
        }
    };

    public LockScreenImpl(Application application)
    {
        // This registration is what lets the unlocked flag skip compare screens; each new instance
        // registers its own callback with the Application.
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    @Override
    public void startLockForResult(Activity activity, LockType type, String secret, int requestCode)
    {
        Intent intent = buildLockIntent(activity, type, secret);
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent buildLockIntent(Context context, LockType type, String secret)
    {
        // A null or empty secret is rejected before any screen is chosen, since TextUtils.isEmpty
        // treats both as empty.
        Preconditions.checkArgument(!TextUtils.isEmpty(secret));
        Intent intent;
        switch (type)
        {
            case PIN:
            {
                intent = new Intent(PincodeLockActivity.ACTION_COMPARE_PIN, null, context, PincodeLockActivity.class);
                intent.putExtra("pin", secret);
                break;
            }
            case PATTERN:
            {
                // The pattern screen takes the secret as a char array, e.g. "123" becomes
                // {'1','2','3'}; extractSecret joins it back the same way.
                char[] simplePattern = secret.toCharArray();
                intent = new Intent(LockPatternActivityEx.ACTION_COMPARE_PATTERN, null, context, LockPatternActivityEx.class);
                intent.putExtra(LockPatternActivityEx.EXTRA_PATTERN, simplePattern);
                break;
            }
            // NONE has nothing to compare against, so it is rejected here too.
            default:
                throw new IllegalArgumentException("invalid lock type");
        }
        return intent;
    }

    /**
     * An activity counts only if it is one of the two lock classes and was started with that
     * class's compare action; one with another action or no intent is left running.
     */
    private static boolean isLockActivity(Activity activity)
    {
        if (activity instanceof LockPatternActivity)
        {
            Intent intent = activity.getIntent();
            if (intent != null)
            {
                String action = intent.getAction();
                return LockPatternActivity.ACTION_COMPARE_PATTERN.equals(action);
            }
        }
        if (activity instanceof PincodeLockActivity)
        {
            Intent intent = activity.getIntent();
            if (intent != null)
            {
                String action = intent.getAction();
                return PincodeLockActivity.ACTION_COMPARE_PIN.equals(action);
            }
        }
        return false;
    }

    @Override
    public void showLock(Activity activity, LockType lockType, int requestCode)
    {
        switch (lockType)
        {
            case PATTERN:
                // Starts the pattern library's create flow, passing the activity both as the
                // caller that receives the result under requestCode and as the context.
                LockPatternActivity.startToCreatePattern(activity, activity, requestCode);
                break;
            case PIN:
                PincodeLockActivity.start(activity, requestCode);
                break;
            // NONE ends up here and throws IllegalStateException, while the other two switches
            // throw IllegalArgumentException for it.
            default:
                throw new IllegalStateException("unsupported lock type");
        }
    }

    /**
     * Reads what a create flow returned: the pattern arrives as a char array and is joined into a
     * String, and the PIN arrives as the "pin" string extra. If the extra is missing, the null
     * check throws.
     */
    @Override
    public String extractSecret(LockType lockType, Intent data)
    {
        switch (lockType)
        {
            case PATTERN:
                return String.valueOf(Preconditions.checkNotNull(data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));
            case PIN:
                return Preconditions.checkNotNull(data.getStringExtra("pin"));
            default:
                throw new IllegalArgumentException("invalid lock type");
        }
    }
}
