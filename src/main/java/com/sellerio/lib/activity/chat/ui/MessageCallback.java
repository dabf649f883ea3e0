/*
 * Single-method callback through which a Progress value is handed on.
 */
package com.sellerio.lib.activity.chat.ui;

import com.sellerio.lib.data.model.Progress;

public interface MessageCallback {

	void onMessage(Progress progress);

}
