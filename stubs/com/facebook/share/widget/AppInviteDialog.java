// Stand-in for the Facebook SDK's AppInviteDialog (stubs/): starts Facebook's invite screen
// (action CallbackManager.ACTION_APP_INVITE, the App Link URL in CallbackManager.EXTRA_LINK) with
// CallbackManager.APP_INVITE_REQUEST_CODE, or with the request code given to registerCallback;
// the screen's extras come back as Result.getData().
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

    public static final class Result {
        private final Bundle data;

        private Result(Bundle data) {
            this.data = data;
        }

        public Bundle getData() {
            return data;
        }
    }

    private final Activity activity;
    private int requestCode = CallbackManager.APP_INVITE_REQUEST_CODE;

    public AppInviteDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<Result> callback) {
        registerCallback(callbackManager, callback, CallbackManager.APP_INVITE_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<Result> callback, int requestCode) {
        this.requestCode = requestCode;
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, callback,
                Result::new);
    }

    public void show(AppInviteContent content) {
        Intent intent = new Intent(CallbackManager.ACTION_APP_INVITE);
        intent.putExtra(CallbackManager.EXTRA_LINK, content.getApplinkUrl());
        activity.startActivityForResult(intent, requestCode);
    }
}
