package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the answer of Facebook's sign-in screen (LoginActivity, which signs in on Facebook's
 * servers and so does not run here): the result it hands back when the user has signed in.
 */
public class LoginScreenAnswer {

    public static Intent signedIn(Intent loginScreen, String token) {
        AuthorizationClient.AuthorizationRequest request =
                (AuthorizationClient.AuthorizationRequest) loginScreen.getSerializableExtra("request");
        AccessToken accessToken = AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.WEB_VIEW, request.getPermissions());
        return new Intent().putExtra(LoginActivity.RESULT_KEY, AuthorizationClient.Result.createTokenResult(request, accessToken));
    }
}
