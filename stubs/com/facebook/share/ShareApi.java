// Stand-in for the Facebook SDK's ShareApi (stubs/): posts content directly with the current
// access token through GraphRequest's in-memory feed. A link is kept as link/picture/description
// fields, a photo share as caption/url of its first photo. Without an access token the callback
// gets onError. Callbacks run on the main looper.
package com.facebook.share;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import org.json.JSONObject;

public final class ShareApi {

    private ShareApi() {
    }

    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        Bundle fields = new Bundle();
        putIfSet(fields, "link", content.getContentUrl());
        putIfSet(fields, "picture", content.getImageUrl());
        putIfSet(fields, "description", content.getContentDescription());
        post(fields, callback);
    }

    public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
        Bundle fields = new Bundle();
        if (!content.getPhotos().isEmpty()) {
            SharePhoto photo = content.getPhotos().get(0);
            putIfSet(fields, "caption", photo.getCaption());
            putIfSet(fields, "url", photo.getImageUrl());
        }
        post(fields, callback);
    }

    private static void post(Bundle fields, FacebookCallback<Sharer.Result> callback) {
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", fields, HttpMethod.POST,
                response -> {
                    JSONObject json = response.getJSONObject();
                    if (json == null) {
                        callback.onError(new FacebookException("The post failed"));
                    } else {
                        callback.onSuccess(new Sharer.Result(json.optString("id")));
                    }
                }).executeAsync();
    }

    private static void putIfSet(Bundle fields, String key, Object value) {
        if (value != null) {
            fields.putString(key, value.toString());
        }
    }
}
