// Stand-in for the Facebook SDK's CallbackManagerImpl (stubs/): keeps one callback per request
// code and dispatches screen results to it as described in CallbackManager.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManagerImpl implements CallbackManager {

    private final Map<Integer, Registration<?>> registrations = new HashMap<>();

    /**
     * Registers callback for requestCode, replacing any earlier one. toResult turns the extras of
     * a successful screen into the result; it may throw FacebookException to report an error.
     */
    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback,
            Function<Bundle, T> toResult) {
        registrations.put(requestCode, new Registration<>(callback, toResult));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = registrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
        registration.dispatch(resultCode, extras);
        return true;
    }

    private static class Registration<T> {
        private final FacebookCallback<T> callback;
        private final Function<Bundle, T> toResult;

        Registration(FacebookCallback<T> callback, Function<Bundle, T> toResult) {
            this.callback = callback;
            this.toResult = toResult;
        }

        void dispatch(int resultCode, Bundle extras) {
            String error = extras.getString(EXTRA_ERROR_MESSAGE);
            if (error != null) {
                callback.onError(new FacebookException(error));
            } else if (resultCode == Activity.RESULT_OK) {
                T result;
                try {
                    result = toResult.apply(extras);
                } catch (FacebookException e) {
                    callback.onError(e);
                    return;
                }
                callback.onSuccess(result);
            } else {
                callback.onCancel();
            }
        }
    }
}
