package com.sellerio.lib.aws;

import com.amazonaws.auth.AWSAbstractCognitoDeveloperIdentityProvider;
import com.amazonaws.regions.Regions;
import com.sellerio.lib.rest.SelleRioRest;
import com.sellerio.lib.rest.api.LoginAmazonResponse;
import com.sellerio.lib.rest.api.exception.NetworkException;
import com.sellerio.lib.rest.api.exception.UnauthorizedException;
import com.sellerio.sdk.utils.Preconditions;

/**
 * Developer-authenticated identity: trades the user id and alias id with the app's backend for a
 * Cognito identity id and token.
 */
public class AmazonLoginIdentityProvider extends AWSAbstractCognitoDeveloperIdentityProvider {

	private final String userId;
	private final String aliasId;
	private final SelleRioRest selleRioRest;

	public AmazonLoginIdentityProvider(String userId, String aliasId, SelleRioRest client) {

		super(null, "YOUR_IDENTITY_POOL_ID", Regions.EU_WEST_1);

		this.userId = Preconditions.checkNotNull(userId);
		this.aliasId = Preconditions.checkNotNull(aliasId);
		this.selleRioRest = Preconditions.checkNotNull(client);
	}

	@Override
	public String refresh() {
		try {
			LoginAmazonResponse response = selleRioRest.loginAmazon(userId, aliasId, "");
			// Both fields must be present. update() stores them before the token is returned.
			String identityId = Preconditions.checkNotNull(response.identityId);
			String token = Preconditions.checkNotNull(response.token);
			update(identityId, token);
			return token;

		} catch (UnauthorizedException | NetworkException e) {
			// refresh() cannot declare these checked exceptions, so they are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * The backend's token is an OpenID token that Cognito itself issued for the identity.
	 */
	@Override
	public String getProviderName() {
		return "cognito-identity.amazonaws.com";
	}

	@Override
	public boolean isAuthenticated() {
		// Always reports authenticated, since construction requires a user id and alias id.
		return true;
	}
}
