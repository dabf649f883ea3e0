package com.sellerio.stubserver;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.util.Date;

/**
 * Stand-in for Amazon Cognito's identity service, which issues the temporary keys for the file
 * storage. A session asks the app's backend for the identity (the identity provider's refresh,
 * REST loginAmazon) and then takes local keys instead of calling Cognito; {@link StubServer}'s
 * storage does not check signatures.
 */
public class LocalCognitoCredentialsProvider extends CognitoCredentialsProvider {

    public LocalCognitoCredentialsProvider(AWSAbstractCognitoIdentityProvider identityProvider) {
        super(identityProvider, Regions.EU_WEST_1);
    }

    @Override
    protected void startSession() {
        String token = getIdentityProvider().refresh();
        this.token = token;
        sessionCredentials = new BasicSessionCredentials("LOCALACCESSKEY", "local-secret", token);
        sessionCredentialsExpiration = new Date(System.currentTimeMillis() + getSessionDuration() * 1000L);
    }
}
