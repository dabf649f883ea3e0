package com.sellerio.lib.core;

import com.sellerio.lib.util.ValueHolder;

/**
 * Build configuration of the app. The update channel is the branch the update check asks the chat
 * backend about; a holder with a null value asks for the default channel, no holder turns the update
 * check off.
 */
public class AppConfig {
	private final ValueHolder<String> updateUrl;

	public AppConfig(ValueHolder<String> updateUrl) {
		this.updateUrl = updateUrl;
	}

	public ValueHolder<String> getUpdateUrl() {
		return updateUrl;
	}
}
