// Stand-in for the Facebook SDK's ShareDialog (stubs/): starts Facebook's share screen (action
// CallbackManager.ACTION_SHARE, request code CallbackManager.SHARE_REQUEST_CODE, the link in
// CallbackManager.EXTRA_LINK); its result reaches the callback any ShareDialog registered on the
// activity's CallbackManager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    /** The activity is not kept: the result comes back through the CallbackManager. */
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public static void show(Activity activity, ShareLinkContent content) {
        Intent intent = new Intent(CallbackManager.ACTION_SHARE);
        if (content.getContentUrl() != null) {
            intent.putExtra(CallbackManager.EXTRA_LINK, content.getContentUrl().toString());
        }
        activity.startActivityForResult(intent, CallbackManager.SHARE_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager,
            FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManager.SHARE_REQUEST_CODE, callback,
                extras -> new Sharer.Result(extras.getString(CallbackManager.EXTRA_POST_ID)));
    }
}
