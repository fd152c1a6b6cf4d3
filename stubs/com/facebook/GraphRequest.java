// Stand-in for the Facebook SDK's GraphRequest (stubs/): an in-memory Graph API. POST to
// "me/feed" (or "<userId>/feed") stores a post made of the parameters and answers {"id": postId},
// the post id being "<userId>_<counter>"; GET "<postId>" answers the stored post (its id and
// fields). Anything else, or no access token, fails as a request does: the response has no
// JSON object. The callback runs on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, JSONObject> posts = new HashMap<>();
    private static int postCount;

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
            HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        GraphResponse response = new GraphResponse(answer());
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
        }
    }

    private JSONObject answer() {
        if (accessToken == null) {
            return null;
        }
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        try {
            if (httpMethod == HttpMethod.POST
                    && (path.equals("me/feed") || path.equals(accessToken.getUserId() + "/feed"))) {
                String id = accessToken.getUserId() + "_" + (++postCount);
                JSONObject post = new JSONObject().put("id", id);
                for (String key : parameters.keySet()) {
                    post.put(key, parameters.getString(key));
                }
                posts.put(id, post);
                return new JSONObject().put("id", id);
            }
            if (httpMethod == HttpMethod.GET && posts.containsKey(path)) {
                return new JSONObject(posts.get(path).toString());
            }
            return null;
        } catch (JSONException e) {
            return null;
        }
    }
}
