// Stand-in for the Facebook SDK's LoginManager (stubs/): starts Facebook's login screen (action
// CallbackManager.ACTION_LOGIN, request code CallbackManager.LOGIN_REQUEST_CODE, permissions in
// CallbackManager.EXTRA_PERMISSIONS); its result reaches the callback registered on the
// activity's CallbackManager. A successful login sets the current access token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /**
     * Unlike the SDK, which throws FacebookException when a read permission is passed here, this
     * stub accepts any permissions and runs the same login as the read variant.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManager.LOGIN_REQUEST_CODE, callback, LoginManager::toLoginResult);
    }

    /**
     * Only the access token is cleared; the SDK also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(CallbackManager.ACTION_LOGIN);
        intent.putStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS,
                new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE);
    }

    private static LoginResult toLoginResult(Bundle extras) {
        String token = extras.getString(CallbackManager.EXTRA_ACCESS_TOKEN);
        String userId = extras.getString(CallbackManager.EXTRA_USER_ID);
        if (token == null || userId == null) {
            throw new FacebookException("Login screen returned no access token or user id");
        }
        AccessToken accessToken = new AccessToken(token, userId);
        AccessToken.setCurrentAccessToken(accessToken);
        return new LoginResult(accessToken);
    }
}
