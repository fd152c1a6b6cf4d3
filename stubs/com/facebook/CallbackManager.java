// Stand-in for the Facebook SDK's CallbackManager (stubs/): routes the results of Facebook's
// screens, which come back through Activity.onActivityResult, to the registered callbacks.
//
// Facebook's screens are played by the person running a test; the constants below (implicitly
// public static final) are what a test uses. Each screen is started with
// startActivityForResult and an implicit intent:
//   login   action ACTION_LOGIN,      request code LOGIN_REQUEST_CODE,
//           EXTRA_PERMISSIONS (ArrayList<String>) holds the asked permissions
//   share   action ACTION_SHARE,      request code SHARE_REQUEST_CODE,
//           EXTRA_LINK holds the shared link
//   invite  action ACTION_APP_INVITE, request code APP_INVITE_REQUEST_CODE (or the code given to
//           AppInviteDialog.registerCallback), EXTRA_LINK holds the App Link URL
// The screen answers with a result code and an intent:
//   EXTRA_ERROR_MESSAGE set           -> onError(new FacebookException(message))
//   RESULT_OK                         -> onSuccess with a result made from the extras:
//       login:  EXTRA_ACCESS_TOKEN and EXTRA_USER_ID (both required; the token also becomes
//               AccessToken.getCurrentAccessToken())
//       share:  EXTRA_POST_ID
//       invite: the whole extras Bundle, as AppInviteDialog.Result.getData()
//   any other result code             -> onCancel()
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    String ACTION_LOGIN = "com.facebook.standin.action.LOGIN";
    String ACTION_SHARE = "com.facebook.standin.action.SHARE";
    String ACTION_APP_INVITE = "com.facebook.standin.action.APP_INVITE";

    int LOGIN_REQUEST_CODE = 7001;
    int SHARE_REQUEST_CODE = 7002;
    int APP_INVITE_REQUEST_CODE = 7003;

    String EXTRA_PERMISSIONS = "com.facebook.standin.extra.PERMISSIONS";
    String EXTRA_LINK = "com.facebook.standin.extra.LINK";
    String EXTRA_ACCESS_TOKEN = "com.facebook.standin.extra.ACCESS_TOKEN";
    String EXTRA_USER_ID = "com.facebook.standin.extra.USER_ID";
    String EXTRA_POST_ID = "com.facebook.standin.extra.POST_ID";
    String EXTRA_ERROR_MESSAGE = "com.facebook.standin.extra.ERROR_MESSAGE";

    /** Returns true when a callback was registered for the request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
