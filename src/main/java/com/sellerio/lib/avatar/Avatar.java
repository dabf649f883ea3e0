/*
 * Marker type for avatar values; each one must also be Parcelable.
 */
package com.sellerio.lib.avatar;

import android.os.Parcelable;

public interface Avatar extends Parcelable {
}
