package com.sellerio.lib;

import com.sellerio.lib.rest.SelleRioRest;
import com.sellerio.lib.rest.api.Alias;
import com.sellerio.lib.rest.api.RegisterBody;

import java.util.Collections;

import retrofit.RestAdapter;

/** Registers accounts on the server stand-in through the app's REST interface, as the registration screen does. */
public final class TestAccounts {
	private TestAccounts() {
	}

	public static void register(String serverUrl, String username, String password) throws Exception {
		SelleRioRest rest = new RestAdapter.Builder().setEndpoint(serverUrl).build().create(SelleRioRest.class);
		rest.register(registerBody(username, password));
	}

	/** What the registration screen sends for the user. */
	public static RegisterBody registerBody(String username, String password) {
		RegisterBody body = new RegisterBody();
		body.email = username + "@mail.example";
		body.password = password;
		Alias alias = new Alias();
		alias.username = username;
		body.aliases = Collections.singletonList(alias);
		return body;
	}
}
