/*
 * Hosts a landscape, title-less game screen whose buttons drive Facebook SDK actions: returning to
 * the login screen with a logout flag, sharing a photo or a link, sending an app invite, and
 * opening FacebookActivity with fixed server and role extras. Each share or like tap first asks
 * the shared LoginManager for publish permission. It registers its callback on a freshly created
 * CallbackManager stored in a field, and on login success that callback starts the share.
 * onActivityResult forwards results to whichever CallbackManager was created last, which is how
 * login and invite outcomes reach their callbacks. Layouts, views and drawables are looked up by
 * name at runtime through Common.getResourceId.
 */
package com.quanedex.cod;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.LikeView;
import com.quanedex.cod.utils.Common;

import java.util.ArrayList;
import java.util.List;

public class GameActivity extends Activity {

    /**
     * Tag for the Log.v calls; some callbacks print through System.out or log under the tag
     * "Result" instead.
     */
    private final String TAG = "QuaneDexSDK";

    public static final String seedValue = "YOUR_SEED_VALUE";

    /**
     * Replaced on every share or like tap, like callbackManager below.
     */
    private LoginManager loginManager;
    /**
     * Replaced on every share, like or invite tap. onActivityResult dispatches to whatever
     * instance is current, so a later tap supersedes the callbacks registered by an earlier one.
     */
    private CallbackManager callbackManager;
    private Button btnGoToLogin;
    private Button btnSharePhoto;
    private Button btnShareLink;
    private Button btnInvite;
    private Button btnUserLike;
    private LikeView likeView;
    /**
     * Recreated on each invite; the field only holds the most recent dialog.
     */
    private AppInviteDialog mInvititeDialog;

    /**
     * Opens FacebookActivity with "serverid" and "roleid" string extras, both fixed literals here.
     */
    private OnClickListener userLikeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(GameActivity.this, FacebookActivity.class);
            Bundle b = new Bundle();
            b.putString("serverid", "1");
            b.putString("roleid", "27_mol_xuanyou_ios_1");
            i.putExtras(b);
            startActivity(i);
        }
    };

    private OnClickListener likeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A new CallbackManager per tap means callbacks registered on earlier instances no
            // longer receive results.
            callbackManager = CallbackManager.Factory.create();
            List<String> permissionNeeds = new ArrayList<String>();
            permissionNeeds.add("publish_actions");
            loginManager = LoginManager.getInstance();
            // Login is launched before registerCallback. The result still reaches the callback
            // because it arrives later through onActivityResult, after this click handler has
            // returned.
            loginManager.logInWithPublishPermissions(GameActivity.this, permissionNeeds);
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // Success only logs the app and user ids of the granted token; no like is
                    // posted here.
                    Log.v(TAG, "Like>>getApplicationId: " + loginResult.getAccessToken().getApplicationId());
                    Log.v(TAG, "Like>>getUserId: " + loginResult.getAccessToken().getUserId());
                }

                @Override
                public void onCancel() {
                    System.out.println("FB Like onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    System.out.println("FB Like onError: " + error);
                }
            });
        }
    };

    private OnClickListener goToLoginListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            // The boolean extra "logout" is set to true. This activity is not finished, so it
            // stays on the back stack beneath LoginActivity.
            intent.putExtra("logout", true);
            intent.setClass(GameActivity.this, LoginActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener sharePhotoListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            callbackManager = CallbackManager.Factory.create();
            List<String> permissionNeeds = new ArrayList<String>();
            permissionNeeds.add("publish_actions");
            loginManager = LoginManager.getInstance();
            loginManager.logInWithPublishPermissions(GameActivity.this, permissionNeeds);
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(final LoginResult loginResult) {
                    Log.v(TAG, "getApplicationId: " + loginResult.getAccessToken().getApplicationId());
                    Log.v(TAG, "getUserId: " + loginResult.getAccessToken().getUserId());

                    // The photo is shared only after login succeeds, so ShareApi posts with the
                    // freshly granted token. Cancel or error just prints and nothing is shared.
                    sharePhotoToFacebook();
                }

                @Override
                public void onCancel() {
                    System.out.println("FB Share onCancel");
                }

                @Override
                public void onError(FacebookException exception) {
                    System.out.println("FB Share onError");
                }
            });
        }
    };

    private OnClickListener shareLinkListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            callbackManager = CallbackManager.Factory.create();
            List<String> permissionNeeds = new ArrayList<String>();
            permissionNeeds.add("publish_actions");
            loginManager = LoginManager.getInstance();
            loginManager.logInWithPublishPermissions(GameActivity.this, permissionNeeds);
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                @Override
                public void onSuccess(final LoginResult loginResult) {
                    Log.v(TAG, "getApplicationId: " + loginResult.getAccessToken().getApplicationId());
                    Log.v(TAG, "getUserId: " + loginResult.getAccessToken().getUserId());

                    // Same ordering as the photo share: the link is posted only from login
                    // success.
                    shareLinkToFacebook();
                }

                @Override
                public void onCancel() {
                    System.out.println("FB Share onCancel");
                }

                @Override
                public void onError(FacebookException error) {
                    System.out.println("FB Share onError: " + error.getMessage());
                }

            });
        }
    };

    private OnClickListener inviteListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passing this activity means the invite callbacks finish the game screen on every
            // outcome.
            openDialogInvite(GameActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before setContentView so the LikeView in the layout can be
        // created.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // initView must run before setContentView, because requestWindowFeature throws once
        // content has been added.
        initView();
        setContentView(Common.getResourceId(getApplication().getApplicationContext(), "quanedex_activity_game", "layout", getPackageName()));
        // Button fields must be filled before setEventListener uses them. An id that resolves to
        // no view leaves a null field, and setEventListener would then throw a
        // NullPointerException.
        findViewsById();
        setEventListener();
        likeView = (LikeView) findViewById(Common.getResourceId(getApplicationContext(), "like_view", "id",
                getPackageName()));
        likeView.setLikeViewStyle(LikeView.Style.STANDARD);
        likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        // Targets a public Facebook page by its URL, as a PAGE object.
        likeView.setObjectIdAndType(
                "https://www.facebook.com/FacebookDevelopers",
                LikeView.ObjectType.PAGE);

        // Tapping the LikeView also runs likeListener's publish-permission login.
        likeView.setOnClickListener(likeListener);
    }

    private void sharePhotoToFacebook() {
        // The bitmap comes from the drawable named "btn_fb_desc". decodeResource returns null if
        // that resource cannot be decoded.
        Bitmap image = BitmapFactory.decodeResource(getResources(), Common.getResourceId(getApplicationContext(), "btn_fb_desc", "drawable", getPackageName()));

        // The photo carries both the local bitmap and an image URL, plus a caption.
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .setCaption("We all feel special when we come home and we’re greeted by our dog with his tail wagging!")
                .setImageUrl(Uri.parse("http://www.google.com"))
                .build();

        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();

        // ShareApi posts straight away without a dialog, using the current access token, and
        // reports each outcome with a short toast.
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
                Toast.makeText(GameActivity.this, "FB Share Canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException ex) {
                Toast.makeText(GameActivity.this, "FB Share Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(GameActivity.this, "FB Share Successful", Toast.LENGTH_SHORT).show();

                Log.v(TAG, "PostId: " + result.getPostId());
                // The new post is fetched back by its id with the current token, and the response
                // JSON (null when the fetch fails) is only logged.
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + result.getPostId(), null, HttpMethod.GET, new GraphRequest.Callback() {

                    @Override
                    public void onCompleted(GraphResponse response) {
                        Log.v(TAG, String.valueOf(response.getJSONObject()));
                    }
                });
                // executeAsync returns at once; the response arrives later in onCompleted.
                request.executeAsync();
            }
        });
    }

    private void shareLinkToFacebook() {
        // The link share has a content URL, a remote preview image and a description, but no
        // bitmap.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://www.google.com"))
                .setImageUrl(Uri.parse("https://fbcdn-dragon-a.akamaihd.net/hphotos-ak-xpf1/t39.2178-6/11057187_452840318213330_337249962_n.jpg"))
                .setContentDescription("We all feel special when we come home and we’re greeted by our dog with his tail wagging!")
                .build();

        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {

            @Override
            public void onCancel() {
                Toast.makeText(GameActivity.this, "FB Share Canceled", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException ex) {
                Toast.makeText(GameActivity.this, "FB Share Error", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Sharer.Result result) {
                Toast.makeText(GameActivity.this, "FB Share Successful", Toast.LENGTH_SHORT).show();
                // Only the post id is logged here, with no follow-up fetch as in the photo share.
                Log.v(TAG, result.getPostId());

            }
        });
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        // The title bar is removed outright. The fullscreen flag is set only below Jelly Bean (API
        // 16).
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Sensor landscape lets the device flip between both landscape directions. It is requested
        // only from Gingerbread (API 9), where that constant exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void findViewsById() {
        // Each id is resolved by its resource name; btnGoToLogin is bound to the view named
        // "btnLogout".
        btnGoToLogin = (Button) findViewById(Common.getResourceId(getApplicationContext(), "btnLogout", "id", getPackageName()));
        btnSharePhoto = (Button) findViewById(Common.getResourceId(getApplicationContext(), "btnSharePhoto", "id", getPackageName()));
        btnShareLink = (Button) findViewById(Common.getResourceId(getApplicationContext(), "btnShareLink", "id", getPackageName()));
        btnInvite = (Button) findViewById(Common.getResourceId(getApplicationContext(), "btnInvite", "id", getPackageName()));
        btnUserLike = (Button) findViewById(Common.getResourceId(getApplicationContext(), "btnUserLike", "id", getPackageName()));
    }

    private void setEventListener() {
        btnGoToLogin.setOnClickListener(goToLoginListener);
        btnSharePhoto.setOnClickListener(sharePhotoListener);
        btnShareLink.setOnClickListener(shareLinkListener);
        btnInvite.setOnClickListener(inviteListener);
        btnUserLike.setOnClickListener(userLikeListener);
    }

    // Facebook functions
    public void openDialogInvite(Activity activity) {
        // App link URL placed in the invite content.
        String appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        // The manager is replaced even when canShow returns false, so any pending login callback
        // stops receiving results.
        callbackManager = CallbackManager.Factory.create();

        // When the dialog cannot be shown, the method does nothing else and gives the user no
        // feedback.
        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .build();

            mInvititeDialog = new AppInviteDialog(activity);
            // Every outcome shows a toast and then finishes this activity, so the game screen
            // closes after an invite whether it was sent, cancelled or failed.
            mInvititeDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                @Override
                public void onSuccess(AppInviteDialog.Result result) {
                    Log.v(TAG, "Success Result1: " + result.getData());
                    // "didComplete" is read from the result bundle; getBoolean yields false when
                    // the key is absent.
                    Log.v(TAG, "Success Result2: " + result.getData().getBoolean("didComplete"));
                    Toast.makeText(activity, "Invitation Sent Successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onCancel() {
                    Log.d("Result", "FB Invite Cancelled");
                    Toast.makeText(activity, "Cancelled", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.d("Result", "FB Invite Error: " + e.getMessage());
                    Toast.makeText(activity, "FB Invite Error", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            mInvititeDialog.show(content);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the only route by which login and invite results reach the callbacks registered
        // above. They go to the CallbackManager held in the field at this moment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
