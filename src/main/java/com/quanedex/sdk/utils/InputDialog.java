package com.quanedex.sdk.utils;

import android.content.Context;

/**
 * The dialog for binding a guest account: a title, the user name, password and e-mail fields of
 * dialog_input_layout, and two buttons. The positive button hands the dialog itself to its listener
 * and does not dismiss it, so the listener can check the fields and keep it open.
 */
public class InputDialog extends CustomDialog {

	public InputDialog(Context context) {
		super(context);
	}

	public static class Builder extends CustomDialog.Builder {

		public Builder(Context context) {
			super(context, "dialog_input_layout");
		}

		@Override
		protected CustomDialog newDialog(Context context) {
			return new InputDialog(context);
		}
	}
}
