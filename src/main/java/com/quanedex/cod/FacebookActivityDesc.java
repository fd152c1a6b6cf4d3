/*
 * Shows the activity description, stored as HTML in the QUANEDEX_GAME_INFO preferences, in a
 * transparent WebView, with a close button that finishes the screen.
 */
package com.quanedex.cod;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.utils.BaseUtils;
import com.quanedex.sdk.utils.Logger;

public class FacebookActivityDesc extends Activity{

	
	private Button btnClose;
	private WebView webViewDesc;
	
	
	protected SharedPreferences sharedData;
	
	private OnClickListener closeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			FacebookActivityDesc.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(BaseUtils.getResourceId(getApplication().getApplicationContext(), "quanedex_activity_fb_desc", "layout"));
		
		btnClose=(Button)findViewById(BaseUtils.getResourceId(getApplicationContext(), "btnClose", "id"));
		
		btnClose.setOnClickListener(closeListener);
		
		sharedData=getSharedPreferences("QUANEDEX_GAME_INFO", Context.MODE_PRIVATE);

		// An absent activity_desc gives an empty string, so the WebView shows a blank page.
		String desc=sharedData.getString("activity_desc", "");
		
		Logger.i(QuaneDexSDK.getInstance().getDebugMode(),desc);
		
		webViewDesc=(WebView)findViewById(BaseUtils.getResourceId(getApplicationContext(), "webViewDesc", "id"));
		WebSettings webSettings=webViewDesc.getSettings();
		// Scripts inside the stored HTML are not run.
		webSettings.setJavaScriptEnabled(false);
		// A transparent page lets the layout background show behind it.
		webViewDesc.setBackgroundColor(Color.TRANSPARENT);

		// With a null base URL, relative links in the stored HTML have no base to resolve against.
		webViewDesc.loadDataWithBaseURL(null, desc, "text/html", "UTF-8", null);
	}
}
