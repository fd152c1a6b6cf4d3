/*
 * Builds a dialog with no title bar from a layout found by name at runtime, and fills the title,
 * an optional message and up to two buttons through view ids that are also found by name. The
 * Builder only stores resource ids and listeners. create makes the dialog, inflates and fills it,
 * and returns it without showing it. A subclass passes another layout to the protected constructor
 * and returns its own dialog type from newDialog, as InputDialog does.
 */
package com.quanedex.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog with a title, a message and two buttons, from the dialog_normal_layout layout. The
 * buttons hand the dialog to their listeners and leave dismissing to them.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private final String layout;
		/**
		 * The title, message and button texts are string resource ids, and 0 means unset. create
		 * always sets the title, so setTitle must be given a real id.
		 */
		private int title;
		private int message;
		/**
		 * The dialog can be cancelled with back unless setCancelable(false) is called.
		 */
		private boolean cancelable = true;
		private int positiveButtonText;
		private int negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonListener;
		private DialogInterface.OnClickListener negativeButtonListener;

		public Builder(Context context) {
			this(context, "dialog_normal_layout");
		}

		protected Builder(Context context, String layout) {
			this.context = context;
			this.layout = layout;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(int message) {
			this.message = message;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			positiveButtonText = text;
			positiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			negativeButtonText = text;
			negativeButtonListener = listener;
			return this;
		}

		/**
		 * Hook that lets a subclass builder return its own dialog type while reusing create.
		 */
		protected CustomDialog newDialog(Context context) {
			return new CustomDialog(context);
		}

		public CustomDialog create() {
			final CustomDialog dialog = newDialog(context);
			// Must come before setContentView; Android throws if a window feature is requested
			// after content has been set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Shown from a service there is no activity window: use the overlay type of the float view.
			if (!(context instanceof Activity)) {
				// For example, API 23 (M) gets TYPE_TOAST, API 24 and 25 get TYPE_SYSTEM_ALERT,
				// and API 26 and later get TYPE_APPLICATION_OVERLAY.
				dialog.getWindow().setType(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M
						? WindowManager.LayoutParams.TYPE_TOAST : Build.VERSION.SDK_INT < Build.VERSION_CODES.O
						? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
			}
			dialog.setContentView(BaseUtils.getResourceId(context, layout, "layout"));
			dialog.setCancelable(cancelable);
			((TextView) dialog.findViewById(BaseUtils.getResourceId(context, "sdk_dialog_title", "id"))).setText(title);
			// With no message id the layout's message view keeps whatever text the layout gives
			// it.
			if (message != 0) {
				((TextView) dialog.findViewById(BaseUtils.getResourceId(context, "sdk_dialog_message", "id"))).setText(message);
			}
			// Each button is looked up by id name in the layout, so every layout used here must
			// define both button ids.
			setButton(dialog, "sdk_dialog_positiveButton", positiveButtonText, positiveButtonListener, DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, "sdk_dialog_negativeButton", negativeButtonText, negativeButtonListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void setButton(final Dialog dialog, String id, int text, final DialogInterface.OnClickListener listener, final int which) {
			Button button = (Button) dialog.findViewById(BaseUtils.getResourceId(context, id, "id"));
			// A button with no listener is hidden even if a text id was given.
			if (listener == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click does not dismiss the dialog. The listener receives the dialog and
					// the button constant, for example BUTTON_POSITIVE (-1), and closes the dialog
					// itself if it needs to.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
