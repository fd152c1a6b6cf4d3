/*
 * Runs an Android service that draws a draggable floating button over other apps through
 * WindowManager and, on tap, expands a row of shortcut buttons that open web pages in a browser.
 * Touch handling moves the overlay window, and a five-second Timer posts to a main-thread Handler
 * that collapses the menu and swaps the button to an edge drawable. The website button picks a
 * flow from the SDK's login type: direct auto-login links, a guest-binding dialog chain, or a
 * plain page. Auto-login needs mAccessId and mAccessKey, fetched once through the SDK and cached
 * in fields, then used to encrypt the request token.
 */
package com.quanedex.sdk.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quanedex.sdk.BindUserParams;
import com.quanedex.sdk.BindUserResult;
import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.SDKCallbackListener;
import com.quanedex.sdk.SDKCallbackListenerNullException;
import com.quanedex.sdk.utils.BaseUtils;
import com.quanedex.sdk.utils.CustomDialog;
import com.quanedex.sdk.utils.DesUtils;
import com.quanedex.sdk.utils.DeviceUuidFactory;
import com.quanedex.sdk.utils.EncryptUtils;
import com.quanedex.sdk.utils.InputDialog;
import com.quanedex.sdk.utils.Logger;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.M)
@SuppressWarnings("deprecation")
public class FloatViewService extends Service {

  public static int OVERLAY_PERMISSION_REQ_CODE = 1234;

  private WindowManager mWindowManager;
  private WindowManager.LayoutParams mParams;

  /**
   * Root of the overlay window; the circle button and, while open, the menu layout are its
   * children, and updateViewPosition moves this whole view.
   */
  private RelativeLayout mFloatLayout;                 // 浮動圖標和菜單水平佈局
  /**
   * Shared layout params of the circle button; openRightFloatMenu adds a RIGHT_OF rule to this
   * object, so the rule stays on it after the menu closes.
   */
  private RelativeLayout.LayoutParams circleParams;    // 圓形按钮布局
  /**
   * Menu layout built fresh on each expand and set to null by removeFloatMenuView, so code
   * touching it must check for null.
   */
  private RelativeLayout mFloatMenuLayout;             // 選單水平佈局

  private ImageButton mFloatCircleImgButton;                        // 浮動圖標-圓形
  private Button mBtnWebsite, mBtnGiftpack, mBtnSupport, mBtnFacebook; // 顯示選單中的按钮
  /**
   * Set by the hide message and cleared on touch-up; while true, ACTION_MOVE is ignored and no
   * drag starts.
   */
  private boolean mIsCircleViewHidden = false;         // 判斷圓形按钮是否隐藏
  /**
   * Turned on during ACTION_MOVE once the finger leaves the five-pixel slop box, reset on
   * ACTION_DOWN and ACTION_UP; onClick checks it before toggling the menu.
   */
  private boolean mIsCircleViewMoveMode = false;       // 圓形按钮移动模式
  /**
   * Set on every touch event and cleared on ACTION_UP; the timer task checks it so the button is
   * not hidden while a finger is on it.
   */
  private boolean mIsTouchedOnCircleView = false;      // 判斷是否點击在點击圓形按钮上
  private boolean mIsCircleViewOnRightSide = false;    // 判斷圓形按钮是否在右边
  private boolean mIsMenuExpanded = false;             // 是否展开選單
  /**
   * Filled by getLocationOnScreen during small moves; it holds the circle's left and top screen
   * pixels.
   */
  private int[] mArrLoacation = new int[2];            // 圓形按钮在屏幕中的位置

  // 屏幕寬度
  private int mScreenWidth;
  // 手指按下时, 圓形图标在當前屏幕的坐標
  private float mTouchCircleOnScreenX;
  private float mTouchCircleOnScreenY;
  // 手指按下時，圓形图标在當前view的坐標
  private float mTouchCircleInViewX;
  private float mTouchCircleInViewY;

  private Context mContext;
  private Timer mTimer;
  private TimerTask mTimerTask;
  /**
   * Message code handled by the handler below, sent only from the timer task.
   */
  private static final int HIDE_CIRCLE_BUTTON = 0x01;

  public static final String seed = "QuaneDexSDK";
  /**
   * Bound to the main looper because the TimerTask runs on the Timer's own thread, while views may
   * only be changed on the UI thread; posting here moves the hide work onto that thread.
   */
  private Handler handler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case HIDE_CIRCLE_BUTTON:
          // Hiding always collapses the menu and marks the circle hidden; the two branches differ
          // only in which edge drawable replaces the round one.
          mIsMenuExpanded = false;
          if (mIsCircleViewOnRightSide) {
            mIsCircleViewHidden = true;
            mFloatLayout.removeView(mFloatMenuLayout);
            mFloatCircleImgButton.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_right", "drawable"));
          } else {
            mIsCircleViewHidden = true;
            mFloatLayout.removeView(mFloatMenuLayout);
            mFloatCircleImgButton.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_left", "drawable"));
          }
          break;
      }
    }
  };

  // -------- Facebook ---------
  private String mFacebookUrl;
  /** 官方網站 */
  private String mWebsiteUrl;
  /** Giftpack 網址 */
  private String mGiftpackUrl;
  /** Support */
  private String mSupportUrl;
  /** 帳號ID */
  private String mAccountId;
  // ---------- 加密 Key -------------
  private Boolean mShowWebPayIcon;
  /**
   * Web access id and key are fetched once on the first website click and cached; later clicks
   * skip the network call and go straight to openWebsiteByLoginType.
   */
  private String mAccessId;
  private String mAccessKey;
  private String mAccessToken;
  /**
   * Device identifier sent as the unique id when a guest account is bound; taken from saved
   * preferences, or from DeviceUuidFactory when none is saved.
   */
  private String guestId;
  // ----------------- sharedData ----------------------
  protected SharedPreferences sharedData;
  /**
   * Declared but not assigned anywhere in this class.
   */
  private ProgressDialog progressDialog;
  /**
   * DES helper keyed with seed; used only to encrypt the password before it is written to
   * preferences after a successful bind.
   */
  private DesUtils des;
  // -- used for generate a unique device identifier --
  DeviceUuidFactory uuid;

  /**
   * The overlay is created as soon as the service is created, so starting or binding the service
   * shows the button.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    createFloatView();
  }

  // ---- 創建浮动球和選單 ----
  @SuppressLint("InflateParams")
  private void createFloatView() {
    // ---- 從SharedPreferences讀取資料 ----
    sharedData = getSharedPreferences("QUANEDEX_GAME_INFO", Context.MODE_PRIVATE);
    // Each URL falls back to the SDK's default URL when its key is missing from the game-info
    // preferences.
    mFacebookUrl = sharedData.getString("facebook_url", QuaneDexSDK.getInstance().getDefaultUrl());
    mWebsiteUrl = sharedData.getString("website_url", QuaneDexSDK.getInstance().getDefaultUrl());
    mGiftpackUrl = sharedData.getString("giftpack_url", QuaneDexSDK.getInstance().getDefaultUrl());
    mSupportUrl = sharedData.getString("support_url", QuaneDexSDK.getInstance().getDefaultUrl());
    mShowWebPayIcon = QuaneDexSDK.getInstance().showWebPayIcon();
    // ------------ get gust id ----------------
    uuid = new DeviceUuidFactory(getApplicationContext());
    // sharedData is reassigned here and keeps pointing at the user-info preferences, which is
    // where bindUser later writes the saved login.
    sharedData = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
    // trim() runs on the stored or generated id, so a stored value with surrounding spaces is
    // cleaned before use.
    guestId = sharedData.getString("guestId", uuid.getDeviceUuid().toString()).trim();
    // ------------ initial DesUtils ----------------
    des = new DesUtils(seed);
    mContext = this;
    // 取得WindowManager
    mParams = new WindowManager.LayoutParams();
    // The overlay window type depends on the API level: TYPE_TOAST up to M, TYPE_SYSTEM_ALERT up
    // to N_MR1, and from O TYPE_APPLICATION_OVERLAY, the only overlay type apps may use there.
    mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    // 設定LayoutParams
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
      mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    } else {
      mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }
    mParams.format = PixelFormat.RGBA_8888;
    // FLAG_NOT_FOCUSABLE lets key input and the focus stay with the app underneath while the
    // button still receives touches.
    mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    // With START|TOP gravity, x and y are pixel offsets from the screen's top-left corner, which
    // is what updateViewPosition writes into.
    mParams.gravity = Gravity.START | Gravity.TOP;
    mParams.x = 0;
    // Starts at the left edge, 220 dp down; at density 2.0 that is (int)(220*2+0.5) = 440 px.
    mParams.y = dip2px(mContext, 220);
    mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // 設定螢幕寬度
    mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

    // 浮动球圖標初始化及添加監聽器
    mFloatLayout = new RelativeLayout(mContext);
    RelativeLayout.LayoutParams lpRoot = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    mFloatLayout.setLayoutParams(lpRoot);
    lpRoot.addRule(RelativeLayout.ALIGN_BASELINE);
    mFloatLayout.setId(BaseUtils.generateViewId());

    // 圓形图標按钮參数
    circleParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // 圓形图標按钮
    mFloatCircleImgButton = new ImageButton(mContext);
    mFloatCircleImgButton.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_circle", "drawable"));
    mFloatCircleImgButton.setId(BaseUtils.generateViewId());
    mFloatCircleImgButton.setLayoutParams(circleParams);

    mFloatLayout.addView(mFloatCircleImgButton);

    // Adding the root to WindowManager shows it; from here mFloatLayout must be removed through
    // WindowManager before the service is gone, which onDestroy and removeAllFloatView do.
    mWindowManager.addView(mFloatLayout, mParams);
    // Measures the root at its natural size with no size limits from the parent.
    mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
        View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    // 實现view拖動與OnClick事件區分
    mFloatCircleImgButton.setOnTouchListener(new View.OnTouchListener() {

      @SuppressLint("ClickableViewAccessibility")
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Every event records raw screen coordinates and stops the hide timer; the timer is
        // restarted only on ACTION_UP, so the button stays visible for the whole gesture.
        mIsTouchedOnCircleView = true;
        // --- 獲得當前點击图标的坐標 ---
        mTouchCircleOnScreenX = event.getRawX();
        mTouchCircleOnScreenY = event.getRawY();
        // --- 取消Timer ---
        cancelTimer();
        switch (event.getAction()) {
        // Remembers where inside the button the finger landed so that dragging keeps that same
        // offset under the finger.
        case MotionEvent.ACTION_DOWN:
          // --- 設定非移动模式 ---
          mIsCircleViewMoveMode = false;
          // --- 獲得點击View在當前View的坐標 ---
          mTouchCircleInViewX = event.getX();
          mTouchCircleInViewY = event.getY();
          break;
        // Touch-up clears the hidden and touching flags and, after a drag, commits the final
        // position before the timer starts again.
        case MotionEvent.ACTION_UP:
          mIsCircleViewHidden = false;
          mIsTouchedOnCircleView = false;
          if (mIsCircleViewMoveMode) {
            // ***** 移动模式 *****
            mIsCircleViewMoveMode = false;
            // --- 图标靠左 ---
            if (mTouchCircleOnScreenX <= mScreenWidth) {
              mTouchCircleOnScreenX = 0;
              mIsCircleViewOnRightSide = false;
            }
            // --- 修改图标位置 ---
            updateViewPosition();
          } else {
            //***** 非移动模式 *****
            mFloatCircleImgButton.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_circle", "drawable"));
          }
          // Clearing the in-view offsets means a later updateViewPosition without a new
          // ACTION_DOWN would place the window's corner right at the finger.
          mTouchCircleInViewX = mTouchCircleInViewY = 0;
          // --- 重新啓动Timer ---
          startTimer();
          break;
        case MotionEvent.ACTION_MOVE:
          // A hidden button or an open menu cannot be dragged; the move is dropped but the event
          // still falls through to return false.
          if ( (mIsCircleViewHidden) || (mIsMenuExpanded) ) {
            break;
          }
          // --- 判斷是否為移动模式 ---
          if ((Math.abs((int) (event.getX() - mTouchCircleInViewX)) <= 5) &&
              (Math.abs((int) (event.getY() - mTouchCircleInViewY)) <= 5)) {
            mIsCircleViewMoveMode = false;
            // --- 不是移动模式，则获取控件的位置 ---
            mFloatCircleImgButton.getLocationOnScreen(mArrLoacation);
          } else {
            mIsCircleViewMoveMode = true;
            // --- 如果判断为移动模式 ---
            updateViewPosition();// 修改图标位置
          }
          break;
        default:
          break;
        }
        // Returning false leaves the event unconsumed, so the button's own click handling still
        // runs and the OnClickListener below can fire.
        return false;
      }
    });

    // 选单點击事件监听
    mFloatCircleImgButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Taps only open the menu when the button is on the left side; while expanded, any tap
        // closes it and restarts the hide countdown.
        if (!mIsCircleViewMoveMode) {
          if (!mIsMenuExpanded) {
            // --- 展开选单 ---
            if (!mIsCircleViewOnRightSide) {
              // 左边选单
              openLeftFloatMenu(mIsMenuExpanded);
              // The flag is set after the call because openLeftFloatMenu builds the menu only when
              // it receives false.
              mIsMenuExpanded = true;
            }
          } else {
            // --- 關闭选单 ---
            mIsMenuExpanded = false;
            removeFloatMenuView();
            // --- 重新啓动Timer ---
            startTimer();
          }

        }
      }
    });

    // --- 启动Timer ---
    startTimer();

  }

  // ------- 展开右边選單 ---------
  protected void openRightFloatMenu(boolean mIsMenuExpanded) {
    // The parameter shadows the field; when false, only the empty menu background is attached to
    // the left of the circle, and when true the current menu is removed.
    if (!mIsMenuExpanded) {
      // 設定顯示选单圖標按鈕摆放在左边
      circleParams.addRule(RelativeLayout.RIGHT_OF, mFloatLayout.getId());
      circleParams.setMargins(0, 0, 0, 0); // 距左，上，右，下

      // ----- 浮动菜單參數設定 ------
      RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      // The negative right margin of 20 dp pulls the menu under the circle, which bringToFront
      // then draws on top of.
      menuLayoutParams.setMargins(0, dip2px(mContext, 3), dip2px(mContext, -20),
          dip2px(mContext, 2));
      menuLayoutParams.addRule(RelativeLayout.LEFT_OF, mFloatCircleImgButton.getId());
      // 設定浮动菜單
      mFloatMenuLayout = new RelativeLayout(mContext);
      mFloatMenuLayout.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_bg_float_menu_right", "drawable"));
      mFloatMenuLayout.setId(BaseUtils.generateViewId());
      mFloatMenuLayout.setPadding(0, 0, 0, 0);
      mFloatMenuLayout.setGravity(Gravity.CENTER_VERTICAL);
      mFloatMenuLayout.setLayoutParams(menuLayoutParams);
      // --- add Views to layout ---
      mFloatLayout.addView(mFloatMenuLayout);
      // 重新設置圓形圖標按鈕擺放在最上層
      mFloatCircleImgButton.bringToFront();
    } else {
      // 從顯示窗口中移除menu view
      mFloatLayout.removeView(mFloatMenuLayout);
    }
  }

  // ---------- 展开左边選單 ------------
  protected void openLeftFloatMenu(boolean mIsMenuExpanded) {
    // Builds the menu only when called with false; with true it does nothing, unlike
    // openRightFloatMenu, which removes the menu in that case.
    if (!mIsMenuExpanded) {
      // ----- 浮动菜單參數設定 ------
      RelativeLayout.LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      // A left margin of 25 dp starts the menu background 25 dp in from the root's left edge.
      menuLayoutParams.setMargins(dip2px(mContext, 25), dip2px(mContext, 3), 0,
          dip2px(mContext, 2)); // 左，上，右，下
      // 設定浮动菜單
      mFloatMenuLayout = new RelativeLayout(mContext);
      mFloatMenuLayout.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_bg_float_menu_left", "drawable"));
      mFloatMenuLayout.setId(BaseUtils.generateViewId());
      mFloatMenuLayout.setPadding(0, 0, 0, 0);
      mFloatMenuLayout.setGravity(Gravity.CENTER_VERTICAL);
      mFloatMenuLayout.setLayoutParams(menuLayoutParams);

      // ----- facebook參數設定 -----
      RelativeLayout.LayoutParams fbLayoutParams = new RelativeLayout.LayoutParams(
          dip2px(mContext, 25), dip2px(mContext, 25));
      fbLayoutParams.setMargins(dip2px(mContext, 25), 0, 0, 0);
      // 添加FaceBook按鈕
      mBtnFacebook = new Button(mContext);
      mBtnFacebook.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_fb", "drawable"));
      mBtnFacebook.setId(BaseUtils.generateViewId());
      mBtnFacebook.setLayoutParams(fbLayoutParams);
      mBtnFacebook.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Logger.v(QuaneDexSDK.getInstance().getDebugMode(), "Facebook button is clicked");
          // An empty URL closes the menu and shows a toast; otherwise openWebPage both opens the
          // page and closes the menu.
          if (BaseUtils.isNullOrEmpty(mFacebookUrl)) {
            removeFloatMenuView();
            Toast.makeText(getApplicationContext(),
                getString(BaseUtils.getResourceId(getApplicationContext(), "msg_url_unavailable", "string"))
                , Toast.LENGTH_LONG).show();
          } else {
            openWebPage(mContext, mFacebookUrl);
          }
        }
      });

      // -----  Website參數設定 -----
      RelativeLayout.LayoutParams websiteLayoutParams = new RelativeLayout.LayoutParams(
          dip2px(mContext, 25), dip2px(mContext, 25));
      websiteLayoutParams.setMargins(dip2px(mContext, 65), 0, 0, 0);
      // 添加Website按钮
      mBtnWebsite = new Button(mContext);
      // The drawable depends on the pay-icon flag read at service creation; getFloatPaymentIcon
      // picks between the payment and website icons.
      mBtnWebsite.setBackgroundResource(BaseUtils.getResourceId(mContext, getFloatPaymentIcon(mShowWebPayIcon),
          "drawable"));
      mBtnWebsite.setId(BaseUtils.generateViewId());
      mBtnWebsite.setLayoutParams(websiteLayoutParams);
      mBtnWebsite.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The menu is closed first and the flag is read again from the SDK, so a change since
          // service creation decides the flow even though the icon still shows the older value.
          removeFloatMenuView();
          // 優先判斷是否 show web pay icon
          mShowWebPayIcon = QuaneDexSDK.getInstance().showWebPayIcon();
          if (!mShowWebPayIcon) {
            openWebPage(mContext, QuaneDexSDK.getInstance().getDefaultUrl());
            Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                "ShowWebPayIcon is false, redirect to default website.");
            return;
          }
          // 讀取當前登入用戶類型
          int loginType = QuaneDexSDK.getInstance().getLoginType();
          // 獲得當前登入用戶帳號資訊
          mAccountId = QuaneDexSDK.getInstance().getUserId();
          // if account id is null, then redirect to default URL without auto-login.
          if (BaseUtils.isNullOrEmpty(mAccountId)) {
            openWebPage(mContext, mWebsiteUrl);
            Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                "Account id is null, redirect to default website.");
            return;
          }
          // if accessid or access key is null, then get web acess key and auto-login.
          if (BaseUtils.isNullOrEmpty(mAccessId) || BaseUtils.isNullOrEmpty(mAccessKey)) {
            try {
              // The website opens only from the 1001 branch, after the id and key are stored; the
              // other listed codes only log, and any other code does nothing, so the menu stays
              // closed and no page opens.
              QuaneDexSDK.getInstance().getWebAccessKey(mContext, mAccountId,
                  new SDKCallbackListener<JSONObject>() {
                @Override
                public void callback(int statusCode, JSONObject data) {
                  switch (statusCode) {
                  case 1001:
                    try {
                      // Expects the payload under "data" with "access_id" and "access_key"; a
                      // missing key throws JSONException, which is printed and leaves the cached
                      // values unchanged.
                      JSONObject dataObj = data.getJSONObject("data");
                      mAccessId = dataObj.getString("access_id");
                      mAccessKey = dataObj.getString("access_key");
                      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                          "Action AccessId: " + mAccessId);
                      openWebsiteByLoginType(loginType);
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    break;
                  case 1002:
                    try {
                      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                          "Error: 1002, Cannot get AccessId and AccessKey");
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    break;
                  case 1003:
                    try {
                      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                          "Error: 1003, Cannot get AccessId and AccessKey");
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                    break;
                  }

                }
              });

            } catch (SDKCallbackListenerNullException e) {
              e.printStackTrace();
            }
          } else {
            // Key already cached from an earlier click, so no network request is made.
            openWebsiteByLoginType(loginType);
          }
        }

      });

      // ------ Giftpack參數設定 ------
      RelativeLayout.LayoutParams giftpackLayoutParams = new RelativeLayout.LayoutParams(
          dip2px(mContext, 25), dip2px(mContext, 25));
      giftpackLayoutParams.setMargins(dip2px(mContext, 105), 0, 0, 0);
      // 添加Giftpack按钮
      mBtnGiftpack = new Button(mContext);
      mBtnGiftpack.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_giftpack", "drawable"));
      mBtnGiftpack.setId(BaseUtils.generateViewId());
      mBtnGiftpack.setLayoutParams(giftpackLayoutParams);
      mBtnGiftpack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Same pattern as the Facebook button: toast on an empty URL, otherwise open and close
          // through openWebPage.
          if (BaseUtils.isNullOrEmpty(mGiftpackUrl)) {
            removeFloatMenuView();
            Toast.makeText(getApplicationContext(),
                getString(BaseUtils.getResourceId(getApplicationContext(), "msg_url_unavailable", "string"))
                , Toast.LENGTH_LONG).show();
          } else {
            openWebPage(mContext, mGiftpackUrl);
          }
          Logger.v(QuaneDexSDK.getInstance().getDebugMode(), "Giftpack button is clicked");
        }
      });

      // ------ Support參數設定 ------
      RelativeLayout.LayoutParams supportLayoutParams = new RelativeLayout.LayoutParams(
          dip2px(mContext, 25), dip2px(mContext, 25));
      // The fourth slot, 40 dp right of the giftpack button.
      supportLayoutParams.setMargins(dip2px(mContext, 145), 0, 0, 0);
      // 添加Support按鈕
      mBtnSupport = new Button(mContext);
      mBtnSupport.setBackgroundResource(BaseUtils.getResourceId(mContext, "sdk_btn_float_support", "drawable"));
      mBtnSupport.setId(BaseUtils.generateViewId());
      mBtnSupport.setLayoutParams(supportLayoutParams);
      mBtnSupport.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (BaseUtils.isNullOrEmpty(mSupportUrl)) {
            removeFloatMenuView();
            Toast.makeText(getApplicationContext(),
                getString(BaseUtils.getResourceId(getApplicationContext(), "msg_url_unavailable", "string"))
                , Toast.LENGTH_LONG).show();
          } else {
            openWebPage(mContext, mSupportUrl);
          }
          Logger.v(QuaneDexSDK.getInstance().getDebugMode(), "Support button is clicked.");
        }
      });

      // --- add Facebook, Website, Giftpack, Support onto FloatMenuLayout ---
      mFloatMenuLayout.addView(mBtnFacebook);
      mFloatMenuLayout.addView(mBtnWebsite);
      mFloatMenuLayout.addView(mBtnGiftpack);
      mFloatMenuLayout.addView(mBtnSupport);

      // --- 加入MenuLayout ---
      mFloatLayout.addView(mFloatMenuLayout);
      // ----- 重新設定圓形按鈕擺放在最上層 ----
      mFloatCircleImgButton.bringToFront();
    }

  }

  // ---------- 移除全部窗口 ----------
  protected void removeAllFloatView() {
    cancelTimer();
    // 從顯示窗口中移除menu view
    if (mFloatMenuLayout != null) {

      if (mFloatLayout != null) {
        mFloatLayout.removeView(mFloatMenuLayout);
      }

      mFloatMenuLayout = null;
    }
    // 從顯示窗口中移除float view
    if (mFloatCircleImgButton != null) {

      if (mWindowManager != null) {
        mWindowManager.removeView(mFloatLayout);
      }

      mFloatCircleImgButton = null;
      mFloatLayout = null;
    }
    // After this, window calls such as updateViewPosition would throw NullPointerException, so the
    // service must not receive drag events afterward.
    mWindowManager = null;

  }

  // ------------------- 移除選單View ----------------------
  protected void removeFloatMenuView() {
    // 從顯示窗口中移除menu view
    if (mFloatMenuLayout != null) {
      mFloatLayout.removeView(mFloatMenuLayout);
      mFloatMenuLayout = null;
    }
    mIsMenuExpanded = false;
  }

  // ----------------- 更新 View 的位置 ----------------------
  private void updateViewPosition() {
    // Window corner = finger's raw position minus its offset inside the button; raw (300, 500)
    // with offset (10, 12) moves the window to (290, 488).
    mParams.x = (int) (mTouchCircleOnScreenX - mTouchCircleInViewX);
    mParams.y = (int) (mTouchCircleOnScreenY - mTouchCircleInViewY);
    mWindowManager.updateViewLayout(mFloatLayout, mParams);
  }

  // --------- 開始Timer ----------
  public void startTimer() {
    cancelTimer();
    mTimer = new Timer();
    mTimerTask = new TimerTask() {
      @Override
      public void run() {
        // Runs on the Timer thread; it skips hiding if a touch began before the five seconds ran
        // out and has not ended.
        if (!mIsTouchedOnCircleView) {
          handler.sendEmptyMessage(HIDE_CIRCLE_BUTTON);
        }
      }
    };
    // 5秒後觸發隱藏圓形按鈕
    mTimer.schedule(mTimerTask, 1000 * 5);
  }

  // --------- 停止Timer ----------
  public void cancelTimer() {
    // Cancelling both the Timer and its task stops a pending hide; the Timer thread ends and a new
    // Timer must be created for the next schedule.
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
    if (mTimerTask != null) {
      mTimerTask.cancel();
      mTimerTask = null;
    }
  }

  /**
   * Removes the overlay if it is still attached; after removeAllFloatView the root is null and
   * this step is skipped.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    cancelTimer();
    if (mFloatLayout != null) {
      mWindowManager.removeView(mFloatLayout);
    }
  }

  /**
   * Local binder that returns the running service so a client in the same process can call its
   * public methods directly.
   */
  public class FloatViewBinder extends Binder {
    public FloatViewService getService() {
      return FloatViewService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // A new binder is returned for every bind; each one refers to the same service instance.
    return new FloatViewBinder();
  }

  // ----- 依手机的分辨率從 dip 的單位 轉成为 px ----
  public static int dip2px(Context context, float dpValue) {
    // Rounds to nearest by adding 0.5 before truncating; 25 dp at density 1.5 gives
    // (int)(37.5+0.5) = 38 px.
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dpValue * scale + 0.5f);
  }

  // ----- 依手机的分辨率從 px 的單位 轉成为 dip -----
  public static int px2dip(Context context, float pxValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    // Inverse conversion with the same rounding; 441 px at density 2.0 gives (int)(220.5+0.5) =
    // 221 dp.
    return (int) (pxValue / scale + 0.5f);
  }

  // ---- 開啟網頁 ----
  public void openWebPage(Context ctx, String url) {
    // add HTTP:// protocol if no protocol intents.
    String webpage = url;
    if (!(url.startsWith("http://") || url.startsWith("https://"))) {
      webpage = "http://" + url;
    }
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addCategory(Intent.CATEGORY_BROWSABLE);
    Uri content_uri_browsers = Uri.parse(webpage);
    intent.setData(content_uri_browsers);
    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service context,
    // which has no task of its own.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
    // --- close panel immediately ---
    removeFloatMenuView();
  }

  // ------------------- 依據用戶類型選擇選單的圖示 ----------------------
  private String getFloatPaymentIcon(Boolean showPaymentIcon) {
    // Boolean is unboxed here, so a null argument would throw NullPointerException.
    String result = "sdk_btn_float_website";
    if (showPaymentIcon) {
      result = "sdk_btn_float_payment";
    }
    return result;
  }

  // ------------------- 取得 Web Access Key ----------------------
  private void getWebAccessKey(Context ctx, String accoundId) {
    // Same key request as the website button, but it only caches the id and key on 1001 and opens
    // nothing; other status codes are ignored.
    try {
      QuaneDexSDK.getInstance().getWebAccessKey(ctx, accoundId,
          new SDKCallbackListener<JSONObject>() {
        @Override
        public void callback(int statusCode, JSONObject data) {
          switch (statusCode) {
          case 1001:
            // get access_id and access_key.
            try {
              JSONObject dataObj = data.getJSONObject("data");
              mAccessId = dataObj.getString("access_id");
              mAccessKey = dataObj.getString("access_key");
              Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                  "Loaded AccessId: " + mAccessId);
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          default:
            break;
          }
        }

      });

    } catch (SDKCallbackListenerNullException e) {
      e.printStackTrace();
    }

  }

  // ------------------- 使用Normal User自动登入并轉到用戶中心 ----------------------
  private void openWebsitePaymentPage(String userName, String password) throws Exception {
    // Both payment-page variants build a JSON request, AES-encrypt its text with the cached access
    // key, URL-encode the result and send it as the token with the access id to the autologin
    // page; both fields must already be loaded.
    JSONObject reqObj = new JSONObject();
    try {
      // After auto-login the page returns to the charge page for this game: the pay URL, then
      // "/Charge/Game/", then the game id.
      String returnUrl = QuaneDexSDK.getInstance().getWebPayUrl()
          + "/Charge/Game/" + QuaneDexSDK.getInstance().getGameId();
      reqObj.put("UserName", userName);
      reqObj.put("Password", password);
      // UserType 1 marks this user-name and password request; the token variant below sends 2.
      reqObj.put("UserType", 1);
      reqObj.put("LoginPurpose", 0);
      reqObj.put("ReturnUrl", returnUrl);
      // 加密
      String encodeToken =
          URLEncoder.encode(EncryptUtils.aesEncrypt(reqObj.toString(), mAccessKey), "UTF-8");
      // create a redirection link
      String redirectUrl = QuaneDexSDK.getInstance().getWebPayUrl() + "/Account/autologin?accessid="
          + mAccessId + "&token=" + encodeToken;
      openWebPage(mContext, redirectUrl);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // ------------------- 使用Facebook用戶自动登入并轉到用戶中心 --------------------
  private void openWebsitePaymentPage(String accessToken) throws Exception {
    JSONObject reqObj = new JSONObject();
    try {
      String returnUrl = QuaneDexSDK.getInstance().getWebPayUrl()
          + "/Charge/Game/" + QuaneDexSDK.getInstance().getGameId();
      // Sends the token in place of user name and password; the rest of the request and the link
      // match the credential variant.
      reqObj.put("FacebookToken", accessToken);
      reqObj.put("UserType", 2);
      reqObj.put("LoginPurpose", 0);
      reqObj.put("ReturnUrl", returnUrl);
      // 加密
      String encodeToken =
          URLEncoder.encode(EncryptUtils.aesEncrypt(reqObj.toString(), mAccessKey), "UTF-8");
      // create a redirection link
      String redirectUrl = QuaneDexSDK.getInstance().getWebPayUrl() + "/Account/autologin?accessid="
          + mAccessId + "&token=" + encodeToken;
      Logger.v(QuaneDexSDK.getInstance().getDebugMode(), redirectUrl);
      // Uses the service itself as the context, the same object mContext holds.
      openWebPage(this, redirectUrl);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  // ------------------- "綁定用戶" Dialog ----------------------
  private void openBindUserDialog(Context ctx) {
    // Validation runs on positive click in a fixed order: user name 6 to 20 characters, password 6
    // to 20, then email non-empty, valid, and at most 50; the first failure shows a toast and
    // returns before dismiss is called.
    final InputDialog.Builder builder = new InputDialog.Builder(ctx);
    builder.setCancelable(false);
    builder.setTitle(BaseUtils.getResourceId(ctx, "title_binduser", "string"));
    builder.setPositiveButton(BaseUtils.getResourceId(ctx, "lbl_bind_positivebutton", "string"),
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        InputDialog d = (InputDialog) dialog;
        EditText edtUserName =
            (EditText) d.findViewById(BaseUtils.getResourceId(d.getContext(), "txt_dialog_username", "id"));
        EditText edtPassword =
            (EditText) d.findViewById(BaseUtils.getResourceId(d.getContext(), "txt_dialog_password", "id"));
        EditText edtEmail = (EditText) d.findViewById(BaseUtils.getResourceId(d.getContext(), "txt_dialog_email", "id"));

        // Validate user name
        if (edtUserName.getText().length() < 1) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_no_username_pwd", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (edtUserName.getText().length() < 6) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_username_less6", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (edtUserName.getText().length() > 20) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_username_more20", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        // Check password
        if (edtPassword.getText().length() < 1) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_no_username_pwd", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (edtPassword.getText().length() < 6) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_password_less6", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (edtPassword.getText().length() > 20) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_password_more20", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }

        // Validate email address
        if (edtEmail.getText().length() < 1) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "msg_bind_no_emailaddress", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        // Valid email address
        if (!BaseUtils.isValidEmail(edtEmail.getText())) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "error_invalid_email", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }
        // Verify email address length
        if (edtEmail.getText().length() > 50) {
          Toast.makeText(ctx,
              BaseUtils.getResourceId(d.getContext(), "msg_email_length_invalid", "string"),
              Toast.LENGTH_LONG).show();
          return;
        }

        // The network check happens only after the input passes; offline, a toast is shown and the
        // dialog is still dismissed.
        if (BaseUtils.isNetworkAvailable(getApplicationContext())) {
          // Bind User - set related data;
          BindUserParams bindUserInfo = new BindUserParams();
          bindUserInfo.set_gameId(Integer.toString(QuaneDexSDK.getInstance().getGameId()));
          // Binding converts the guest identified by guestId into an account with the typed
          // credentials.
          bindUserInfo.set_uniqueId(guestId);
          bindUserInfo.set_userName(edtUserName.getText().toString());
          bindUserInfo.set_password(edtPassword.getText().toString());
          bindUserInfo.set_email(edtEmail.getText().toString());

          bindUser(bindUserInfo);
        } else {
          // Bind Error Message - Internet is unavailable!!
          Toast.makeText(getApplicationContext(),
              getString(BaseUtils.getResourceId(getApplicationContext(), "error_no_internet_connection", "string"))
              , Toast.LENGTH_SHORT).show();
        }
        // Reached after a bind request or a network error; the bind result arrives later through
        // the callback.
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(BaseUtils.getResourceId(ctx, "lbl_bind_negativebutton", "string"),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                "Cancel button is clicked within account binding dialog.");
          }
        });
    builder.create().show();
  }
  
  // ------------------- 召叫"綁定用戶"功能 ----------------------
  private void bindUser(final BindUserParams bindUserInfo) {
    try {

      // The result comes back through the callback; 1001 saves the login and opens the payment
      // page, 1002 and 1003 only show toasts.
      QuaneDexSDK.getInstance().bindGuestUser(this.mContext, bindUserInfo,
          new SDKCallbackListener<BindUserResult>() {
        @Override
        public void callback(int statusCode, BindUserResult bindUserResult) {
          String errMsg;
          switch (statusCode) {
          case 1001:
            try {
              // Save bind userInfo
              QuaneDexSDK.getInstance().setLoginType(0);
              QuaneDexSDK.getInstance().setUserName(bindUserInfo.get_userName());
              QuaneDexSDK.getInstance().setPassword(bindUserInfo.get_password());

              // Writes to the user-info preferences selected in createFloatView; commit writes
              // synchronously and the password is stored DES-encrypted.
              SharedPreferences.Editor edit = sharedData.edit();
              edit.putBoolean("isSavedUser", true);
              edit.putBoolean("isAutoLogin", true);
              edit.putString("userName", bindUserInfo.get_userName());
              edit.putString("password", des.encrypt(bindUserInfo.get_password()));
              edit.putInt("loginType", 0);
              edit.commit();
              // Show message
              errMsg = getString(
                  BaseUtils.getResourceId(getApplicationContext(), "msg_binduser_successful", "string"));
              try {
                // bindUser successful and redirection - open game web user page
                Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                    "binding successful and redirect");
                // Opened with the typed plain-text password, not the encrypted one; this needs the
                // access id and key that the website flow loaded before reaching the bind dialog.
                openWebsitePaymentPage(bindUserInfo.get_userName(),
                    bindUserInfo.get_password());
              } catch (Exception e) {
                e.printStackTrace();
              }
              // The success toast is shown after the redirect attempt, whether or not that attempt
              // threw.
              Toast.makeText(mContext.getApplicationContext(),
                  errMsg, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          case 1002:
            // Constructing failed response message
            try {
              // Show message
              errMsg = getString(
                  BaseUtils.getResourceId(getApplicationContext(), "msg_binduser_failure", "string"));
              Toast.makeText(mContext.getApplicationContext(),
                  errMsg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          case 1003:
            try {
              // Show message
              errMsg = getString(
                  BaseUtils.getResourceId(getApplicationContext(), "msg_server_error", "string"));
              Toast.makeText(mContext.getApplicationContext(),
                  errMsg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
              e.printStackTrace();
            }
            break;
          }

        }
      });

    } catch (SDKCallbackListenerNullException e) {
      e.printStackTrace();
    }

  }
  
  // ------------------- Show a pop up window ----------------------
  private void openPopUpWindow() {
    // ------ remove floating view before creating a pop window -----
    removeFloatMenuView();
    final CustomDialog.Builder builder = new CustomDialog.Builder(this);
    builder.setCancelable(false);
    builder.setMessage(BaseUtils.getResourceId(mContext, "lbl_webpay_bind_message", "string"));
    builder.setTitle(BaseUtils.getResourceId(mContext, "lbl_bind_title", "string"));
    builder.setPositiveButton(BaseUtils.getResourceId(mContext, "lbl_bind_positivebutton", "string"),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Confirming leads to the input dialog, which does the actual binding.
            openBindUserDialog(mContext);
          }
        });
    builder.setNegativeButton(BaseUtils.getResourceId(mContext, "lbl_bind_negativebutton", "string"),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Creates a new dialog from the builder and dismisses that; the dialog already on
            // screen is closed by the call above.
            builder.create().dismiss();
            Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
                "Cancel button is clicked within openPopUpWindow.");
          }
        });
    builder.create().show();
  }
  
  // ------- 依据用户登入的型別开启网址功能 (0: 一般用戶, 1: 訪客, 2: Facebook) ---------
  private void openWebsiteByLoginType(int loginType) {
    // Credential users auto-login if both saved values are present, guests are asked to bind
    // first, token users auto-login with their token, and any other type or missing data opens the
    // plain website URL.
    if (loginType == 0) {
      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
          "Website button is clicked by normal user.");
      String userName = QuaneDexSDK.getInstance().getUserName();
      String password = QuaneDexSDK.getInstance().getPassword();
      if (BaseUtils.isNullOrEmpty(userName) || BaseUtils.isNullOrEmpty(password)) {
        openWebPage(mContext, mWebsiteUrl);
        Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
            "username and password are empty, redirect to default website.");
      } else {
        // Normal User, auto login!
        try {
          // Payment-page exceptions, including encryption failures, are caught and printed, so
          // nothing opens and the menu stays closed.
          openWebsitePaymentPage(userName, password);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    } else if (loginType == 1) {
      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
          "Website button is clicked by guest user.");
      // --- open pop up windows ---
      openPopUpWindow();
    } else if (loginType == 2) {
      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
          "Website button is clicked by facebook user.");
      // Kept in mAccessToken so the last token read stays on the service.
      mAccessToken = QuaneDexSDK.getInstance().getFacebookAccessToken();
      if (BaseUtils.isNullOrEmpty(mAccessToken)) {
        openWebPage(mContext, mWebsiteUrl);
        Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
            "Facebook access token is empty, redirect to default website.");
      } else {
        try {
          openWebsitePaymentPage(mAccessToken);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    } else {
      // Any login type other than 0, 1 or 2 falls back to the plain website.
      openWebPage(mContext, mWebsiteUrl);
      Logger.v(QuaneDexSDK.getInstance().getDebugMode(),
          "Website button is clicked by user without login type and redirect to default website.");
    }

  }

}
