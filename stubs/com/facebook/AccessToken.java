// Stand-in for the Facebook SDK's AccessToken (stubs/): the token and user id a login screen
// returned, plus the app id (see FacebookSdk). The current token is set by a successful login
// and cleared by LoginManager.logOut().
package com.facebook;

public class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final String applicationId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
        this.applicationId = FacebookSdk.getApplicationId();
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getApplicationId() {
        return applicationId;
    }
}
