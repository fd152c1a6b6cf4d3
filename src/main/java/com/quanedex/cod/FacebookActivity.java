/*
 * Runs a promotion screen where every action follows the same chain: a Facebook dialog or login
 * starts, its result comes back through onActivityResult into the shared callbackManager, and on
 * success a params object is sent to the QuaneDex SDK. Each params object carries the game id plus
 * the server, role and account ids. The SDK's state code decides whether the server message shows
 * as a long or a short toast. onCreate must run first: it reads the switches, URLs and image names
 * from preferences, wires every view and registers the share callback. A slider of up to three
 * banner images, built from the stored image names, fills the rest of the screen.
 */
package com.quanedex.cod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.internal.LikeButton;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.quanedex.sdk.FacebookInviteParams;
import com.quanedex.sdk.FacebookLikeParams;
import com.quanedex.sdk.FacebookShareParams;
import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.SDKCallbackListener;
import com.quanedex.sdk.SDKCallbackListenerNullException;
import com.quanedex.sdk.SDKResult;
import com.quanedex.sdk.utils.BaseUtils;
import com.quanedex.sdk.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen offering like, share and invite actions for the game's Facebook page. Each completed
 * action is synced to the QuaneDex server with the server, role and account ids from the intent
 * extras. Feature switches and content come from the "QUANEDEX_GAME_INFO" preferences.
 */
public class FacebookActivity extends Activity {

	/**
	 * Request code given to the invite dialog's callback registration, so its result is matched by
	 * this code when callbackManager receives it in onActivityResult.
	 */
	private int FB_REQUEST_CODE = 10000;
	private Button btnClose;
	private ImageView btnShare, btnInvite, btnDesc,btnFbPageUrl;
	/**
	 * Inner button of likeView, found by child position in onCreate; touches on it start the login
	 * and server like sync.
	 */
	private LikeButton btnLike;

	private SliderLayout mDemoSlider;
	/**
	 * Boxed flags set in onCreate and unboxed later, so they must be loaded before any touch or
	 * click. The like sync writes only the preference, so isLiked keeps its onCreate value until
	 * the screen is created again.
	 */
	private Boolean isLiked, isLikeEnabled, isShareEnabled,isInviteEnabled;
	/**
	 * The three ids are copied into every sync params object. sharedUrl and appLinkUrl default to
	 * empty strings when unset, and the share and invite paths reject empty values with a toast.
	 */
	private String sharedUrl,appLinkUrl, _accountId, _serverId, _roleId,_fbPageId,
			likeImageName,shareImageName,inviteImageName;
	protected SharedPreferences sharedData;
	/**
	 * One manager serves the share dialog, every LoginManager registration and the invite dialog.
	 * onActivityResult forwards all results to it, so it must exist before any Facebook dialog
	 * returns.
	 */
	private CallbackManager callbackManager;
	private AppInviteDialog mInvititeDialog;
	private LoginManager loginManager;

	private LikeView likeView;
	private ShareDialog shareDialog;

	private OnClickListener closeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FacebookActivity.this.finish();
		}
	};

//	点击打开Facebook主页url
	private OnClickListener fbPageUrlListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// The page URL comes from a string resource, not from the fb_pageid preference that
			// likeView uses.
			Uri content_url = Uri.parse(getString(BaseUtils.getResourceId(getApplicationContext(),"facebook_page_url", "string")));
			intent.setData(content_url);
			// finish runs before startActivity, so this screen is already closed when the browser
			// opens and is not returned to from it.
			finish();
			startActivity(intent);
		}
	};

//	点击打开FacebookActivityDesc
	private OnClickListener descListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the description screen, which renders the activity_desc preference.
			Intent intent = new Intent(getBaseContext(), FacebookActivityDesc.class);
			startActivity(intent);
  		}
	};
//	分享
	private OnClickListener shareListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"share button clicked");
			if (BaseUtils.isNetworkAvailable(getApplicationContext())) {
				// An empty shared_url preference stops here with a toast, before any share content
				// is built.
				if (BaseUtils.isNullOrEmpty(sharedUrl)) {
					Toast.makeText(FacebookActivity.this, getString(BaseUtils.getResourceId(getApplicationContext(), "msg_shared_content_isempty", "string")), Toast.LENGTH_SHORT).show();
				} else {
					ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(sharedUrl)).build();
					// If the dialog cannot show link content, nothing happens and no message
					// appears.
					if(ShareDialog.canShow(ShareLinkContent.class)){
						ShareDialog.show(FacebookActivity.this,content);
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), getString(BaseUtils.getResourceId(getApplicationContext(), "error_no_internet_connection", "string")),Toast.LENGTH_SHORT).show();
			}
		}
	};

//	分享回调
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onCancel() {
			Logger.v(QuaneDexSDK.getInstance().getDebugMode(),"Share cancelled");
			Toast.makeText(FacebookActivity.this,getString(BaseUtils.getResourceId(getApplicationContext(), "msg_share_canceled", "string")), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(FacebookException e) {
			Logger.e(QuaneDexSDK.getInstance().getDebugMode(),"Share failed with error: " + e.getMessage());
			Toast.makeText(FacebookActivity.this, getString(BaseUtils.getResourceId(getApplicationContext(), "msg_share_failure","string")), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess(Sharer.Result result) {
			Logger.v(QuaneDexSDK.getInstance().getDebugMode(),"PostId: " + result.getPostId());
			if (null == callbackManager) {
				callbackManager = CallbackManager.Factory.create();
			}
			List<String> permissionNeeds = Arrays.asList("public_profile","user_friends", "email");
			loginManager = LoginManager.getInstance();
			// The callback is registered just after the login starts. This works because the login
			// result only arrives later, through onActivityResult and callbackManager.
			loginManager.logInWithReadPermissions(FacebookActivity.this, permissionNeeds);
			loginManager.registerCallback(callbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							FacebookShareParams params = new FacebookShareParams();
							params.set_gameId(Integer.toString(QuaneDexSDK.getInstance().getGameId()));
							params.set_serverId(_serverId);
							params.set_roleId(_roleId);
							params.set_accountId(_accountId);
							// The post id comes from the outer share result, which the nested
							// login callback captures.
							params.set_fbPostId(result.getPostId());
							params.set_token(loginResult.getAccessToken().getToken());

							try {
								QuaneDexSDK.getInstance().syncFacebookShare(params, new SDKCallbackListener<SDKResult>(){
									@Override
									public void callback(int state, SDKResult data) {
										String stateMsg = data.get_stateMsg();
										Logger.i(QuaneDexSDK.getInstance().getDebugMode(),stateMsg);
										// State 1001 gets a long toast and every other state a
										// short one; both show the server's message.
										switch (state) {
											case 1001:
												Toast.makeText(FacebookActivity.this, stateMsg, Toast.LENGTH_LONG).show();
												break;
											default:
												Toast.makeText(FacebookActivity.this, stateMsg, Toast.LENGTH_SHORT).show();
												break;
										}
									}
								});
							} catch (SDKCallbackListenerNullException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCancel() {
							Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"Login Cancel for facebook share");
						}

						@Override
						public void onError(FacebookException e) {
							Logger.e(QuaneDexSDK.getInstance().getDebugMode(),"Facebook Error: " + e.getMessage());
							Toast.makeText(FacebookActivity.this,getString(BaseUtils.getResourceId(getApplicationContext(), "msg_share_failure", "string")) + ": "+ e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					});
		}
	};
//	邀请
	private OnClickListener inviteListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openDialogInvite(appLinkUrl);
		}
	};

	/**
	 * Acts only when the finger lifts. The final return false leaves the touch unconsumed, so the
	 * LikeButton still handles it and the Facebook like runs alongside the login and sync.
	 */
	private OnTouchListener likeTouchListener=new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (BaseUtils.isNetworkAvailable(getApplicationContext())) {
					// When isLiked is true, no login or sync starts, but the like button still
					// reacts to the touch.
					if (!isLiked) {
						if (null == callbackManager) {
							callbackManager = CallbackManager.Factory.create();
						}
						List<String> permissionNeeds = Arrays.asList("public_profile","user_friends", "email");
						loginManager = LoginManager.getInstance();
						loginManager.logInWithReadPermissions(FacebookActivity.this, permissionNeeds);
						loginManager.registerCallback(callbackManager,
								new FacebookCallback<LoginResult>() {
									@Override
									public void onSuccess(LoginResult loginResult) {
										FacebookLikeParams params = new FacebookLikeParams();
										params.set_gameId(Integer.toString(QuaneDexSDK.getInstance().getGameId()));
										params.set_serverId(_serverId);
										params.set_roleId(_roleId);
										params.set_accountId(_accountId);
										// The like sync sends the Facebook user id from the login
										// token, where the share sync sends a post id.
										params.set_fbUserId(loginResult.getAccessToken().getUserId());
										params.set_token(loginResult.getAccessToken().getToken());

										try {
											QuaneDexSDK.getInstance().syncFacebookLike(params,new SDKCallbackListener<SDKResult>() {
												@Override
												public void callback(int state,SDKResult data) {
													String stateMsg = data.get_stateMsg();
													Logger.i(QuaneDexSDK.getInstance().getDebugMode(),stateMsg);
													switch (state) {
														case 1001:
															// Only state 1001 stores isLiked, so later launches
															// of this screen skip the login and sync. commit
															// writes synchronously on the callback's thread.
															Editor edit = sharedData.edit();
															edit.putBoolean("isLiked",true);
															edit.commit();
															Toast.makeText(FacebookActivity.this,stateMsg, Toast.LENGTH_LONG).show();
															break;
														default:
															Toast.makeText(FacebookActivity.this, stateMsg, Toast.LENGTH_SHORT).show();
															break;
													}
												}
											});
										} catch (SDKCallbackListenerNullException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void onCancel() {
										Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"Login Cancel");
									}

									@Override
									public void onError(FacebookException e) {
										Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"Facebook Error: " + e.getMessage());
										Toast.makeText(FacebookActivity.this,getString(BaseUtils.getResourceId(getApplicationContext(), "msg_like_failure", "string")) + ": "+ e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								});
					}
				}
			}
			return false;
		}
	};

//  初始化控件
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because the layout inflates a Facebook LikeView that
		// needs an initialized SDK.
		FacebookSdk.sdkInitialize(getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(BaseUtils.getResourceId(getApplication().getApplicationContext(),
								"quanedex_activity_facebook", "layout"));

		// Created before shareDialog registers its callback further down.
		callbackManager = CallbackManager.Factory.create();

		sharedData = getSharedPreferences("QUANEDEX_GAME_INFO",Context.MODE_PRIVATE);
		// The page id falls back to the facebook_page_id string resource when the preference is
		// absent.
		_fbPageId= sharedData.getString("fb_pageid", getString(BaseUtils.getResourceId(getApplicationContext(),"facebook_page_id", "string")));
		// Each feature switch defaults to enabled when its preference is missing.
		isLikeEnabled = sharedData.getBoolean("like_activity",true);
		isShareEnabled = sharedData.getBoolean("share_activity",true);
		isInviteEnabled = sharedData.getBoolean("invite_activity",true);
		isLiked = sharedData.getBoolean("isLiked", false);
		sharedUrl = sharedData.getString("shared_url", "");
		appLinkUrl= sharedData.getString("applinkurl", "");
		likeImageName=sharedData.getString("like_imageName", "");
		shareImageName=sharedData.getString("share_imageName", "");
		inviteImageName=sharedData.getString("invite_imageName", "");
//		Set control
		btnClose = (Button) findViewById(BaseUtils.getResourceId(getApplicationContext(), "btnClose", "id"));
		btnShare = (ImageView) findViewById(BaseUtils.getResourceId(getApplicationContext(), "btnShare", "id"));
		btnInvite = (ImageView) findViewById(BaseUtils.getResourceId(getApplicationContext(), "btnInvite", "id"));
		btnDesc= (ImageView) findViewById(BaseUtils.getResourceId(getApplicationContext(), "btnDesc", "id"));
		btnFbPageUrl=(ImageView)findViewById(BaseUtils.getResourceId(getApplicationContext(),"btnFbPageUrl", "id"));


		btnClose.setOnClickListener(closeListener);
		btnShare.setOnClickListener(shareListener);
		btnInvite.setOnClickListener(inviteListener);
		btnDesc.setOnClickListener(descListener);
		btnFbPageUrl.setOnClickListener(fbPageUrlListener);


		likeView = (LikeView) findViewById(BaseUtils.getResourceId(getApplicationContext(), "likeView", "id"));
		likeView.setBackgroundResource(BaseUtils.getResourceId(getApplicationContext(), "btn_like", "drawable"));
		likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		likeView.setObjectIdAndType(_fbPageId, LikeView.ObjectType.PAGE);
		likeView.setEnabled(isLikeEnabled);

		btnShare.setEnabled(isShareEnabled);
		btnInvite.setEnabled(isInviteEnabled);

		// Reaches the inner LikeButton by position: likeView's first child is a LinearLayout whose
		// first child is the button. A different child layout inside LikeView would make these
		// casts fail.
		btnLike=(LikeButton)((LinearLayout)likeView.getChildAt(0)).getChildAt(0);
		btnLike.setBackgroundResource(BaseUtils.getResourceId(getApplicationContext(), "btn_like", "drawable"));
		btnLike.setOnTouchListener(likeTouchListener);

		// Extras are read with no null check, so the launching intent must carry a bundle; missing
		// keys only give null ids.
		Bundle b = getIntent().getExtras();
		_serverId = b.getString("serverid");
		_roleId = b.getString("roleid");
		_accountId = b.getString("accountid");

		// An empty account id falls back to the SDK's user id.
		if(BaseUtils.isNullOrEmpty(_accountId)){
			_accountId=QuaneDexSDK.getInstance().getUserId();
			Logger.e(QuaneDexSDK.getInstance().getDebugMode(),"Accountid for facebook activity: "+_accountId);
		}

		shareDialog=new ShareDialog(this);
		shareDialog.registerCallback(callbackManager,shareCallback);

		// A missing server or role id shows a toast and finishes the screen after 2 * 1000 = 2000
		// ms. The rest of onCreate still runs in the meantime.
		if (BaseUtils.isNullOrEmpty(_serverId) || BaseUtils.isNullOrEmpty(_roleId)) {
			Toast.makeText(
					FacebookActivity.this,
					getString(BaseUtils.getResourceId(getApplicationContext(),
							"msg_svrid_roleid_isempty", "string")),
					Toast.LENGTH_SHORT).show();
			
			Handler h = new Handler();
			 Runnable r = new Runnable () {
			  @Override
			  public void run() {
			    	 finish();
			     }
			   };
			   h.postDelayed(r, 2 * 1000);
		}


//		=================图片轮播初始化==========
		mDemoSlider = (SliderLayout)findViewById(BaseUtils.getResourceId(getApplicationContext(), "slider", "id"));

		// Keys become slide labels in each view's bundle. HashMap iteration is not insertion
		// order, so the up to three slides may appear in any order.
		HashMap<String,String> url_maps = new HashMap<String, String>();
		if(!BaseUtils.isNullOrEmpty(likeImageName)){
			// The URL is the SDK's Facebook image base with the stored name appended; for example,
			// a base ending in a slash and the name like.png give that base followed by like.png.
			url_maps.put("LIKE IMAGE", QuaneDexSDK.getInstance().getFacebookImageURL()+likeImageName);
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), likeImageName);
		}
		if(!BaseUtils.isNullOrEmpty(shareImageName)){
			url_maps.put("SHARE IMAGE", QuaneDexSDK.getInstance().getFacebookImageURL()+shareImageName);
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), shareImageName);
		}
		if(!BaseUtils.isNullOrEmpty(inviteImageName)){
			url_maps.put("INVITE IMAGE", QuaneDexSDK.getInstance().getFacebookImageURL()+inviteImageName);
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), inviteImageName);
		}

        for(String name : url_maps.keySet()){
            DefaultSliderView textSliderView = new DefaultSliderView(this);
            // initialize a slider view
            textSliderView
                    .image(url_maps.get(name))
                    .setScaleType(BaseSliderView.ScaleType.Fit);

            //add your extra information
            textSliderView.getBundle()
            		.putString("extra",name);

            mDemoSlider.addSlider(textSliderView);
        }
        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomAnimation(new DescriptionAnimation());
        // Slides advance every 4000 ms.
        mDemoSlider.setDuration(4000);


	}

	@Override
	public void onResume() {
		super.onResume();
	}

//	===========邀请好友函数=====================
	public void openDialogInvite(String appLinkUrl) {
        // A new invite dialog is made on every call, even before the network check, so each invite
        // registers its own callback on a fresh dialog.
        mInvititeDialog=new AppInviteDialog(this);
		if (BaseUtils.isNetworkAvailable(getApplicationContext())) {
			if (BaseUtils.isNullOrEmpty(appLinkUrl)) {
				Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"邀请内容App Link Url不能为空");
				Toast.makeText(FacebookActivity.this,getString(BaseUtils.getResourceId(getApplicationContext(),"msg_invite_content_isempty", "string")), Toast.LENGTH_SHORT).show();
			} else {

				if (null == callbackManager) {
					callbackManager = CallbackManager.Factory.create();
				}

				List<String> permissionNeeds = Arrays.asList("public_profile","email", "user_friends");
				loginManager = LoginManager.getInstance();
				// An invite needs a login first; the dialog opens only from the login's success.
				loginManager.logInWithReadPermissions(FacebookActivity.this, permissionNeeds);
				loginManager.registerCallback(callbackManager,
						new FacebookCallback<LoginResult>() {

							@Override
							public void onSuccess(final LoginResult loginResult) {
                                // If the invite dialog cannot show, the login success ends with no
                                // message.
                                if(AppInviteDialog.canShow()){
                                    AppInviteContent content= new AppInviteContent.Builder()
                                            .setApplinkUrl(appLinkUrl)
                                            .build();

                                    mInvititeDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                                        @Override
                                        public void onSuccess(AppInviteDialog.Result result) {
                                            // Logs the user id of the current global token, while
                                            // the params below use the token from loginResult.
                                            Logger.i(QuaneDexSDK.getInstance().getDebugMode(),AccessToken.getCurrentAccessToken().getUserId());

                                            FacebookInviteParams params = new FacebookInviteParams();
                                            params.set_gameId(Integer.toString(QuaneDexSDK.getInstance().getGameId()));
                                            params.set_serverId(_serverId);
                                            params.set_roleId(_roleId);
                                            params.set_accountId(_accountId);
                                            params.set_fbUserId(loginResult.getAccessToken().getUserId());
                                            params.set_token(loginResult.getAccessToken().getToken());
                                            // Set to 1 because this runs only after the invite
                                            // dialog reports success.
                                            params.set_fbInvited(1);

                                            try {
                                                QuaneDexSDK.getInstance().syncFacebookInvite(params, new SDKCallbackListener<SDKResult>(){
                                                    @Override
                                                    public void callback(int state, SDKResult data) {

                                                        String stateMsg = data.get_stateMsg();
                                                        Logger.i(QuaneDexSDK.getInstance().getDebugMode(),stateMsg);

                                                        switch (state) {
                                                            // Only state 1001 records the af_invite event with
                                                            // AppsFlyer before the long toast.
                                                            case 1001:
                                                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                                                eventValue.put("af_description", "Invited");
                                                                AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_invite", eventValue);

                                                                Toast.makeText(FacebookActivity.this, stateMsg, Toast.LENGTH_LONG).show();
                                                                break;
                                                            default:
                                                                Toast.makeText(FacebookActivity.this, stateMsg, Toast.LENGTH_SHORT).show();
                                                                break;
                                                        }
                                                    }
                                                });
                                            } catch (SDKCallbackListenerNullException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onCancel() {
                                            Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"用户邀请取消");
                                            // Cancelling the invite dialog or an error in it
                                            // closes this whole screen, while the share and like
                                            // paths only toast or log.
                                            finish();
                                        }

                                        @Override
                                        public void onError(FacebookException e) {
                                            Logger.e(QuaneDexSDK.getInstance().getDebugMode(),"FB invite error: " + e.getMessage());
                                            finish();
                                        }
                                    },FB_REQUEST_CODE);
                                    mInvititeDialog.show(content);
                                }
							}

							@Override
							public void onCancel() {
								Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"邀请登录取消");

							}

							@Override
							public void onError(FacebookException e) {
								Logger.i(QuaneDexSDK.getInstance().getDebugMode(),"邀请登录错误");

							}
						});
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(BaseUtils.getResourceId(getApplicationContext(), "error_no_internet_connection", "string")),Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to callbackManager, which dispatches by request code to the share,
        // login or invite callbacks. Without this line none of those callbacks would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
