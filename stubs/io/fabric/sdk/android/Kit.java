/*
 * Stand-in for Fabric's Kit (crash reporting is an outside service): a component that Fabric.with starts.
 */
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
