/*
 * Builds and shows custom dialogs: an info dialog with one button, and a confirm dialog with left
 * and right buttons. The public overloads only pass null for the arguments they omit and hand off
 * to the two private builders. Both builders use a translucent no-title theme, a bounce animation
 * and a 0.2 dim behind. They set the title only when one is given and always set the message.
 * Every button dismisses the dialog before it runs any caller listener.
 */
package com.tordenor.utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.tordenor.R;

public class AlertUtil {

	private static void createInfoDialog(Context con, String title, String message, View.OnClickListener listener) {
		final Dialog dialog = new Dialog(con, android.R.style.Theme_Translucent_NoTitleBar);
		// The animation is written into the live attributes object, which is fetched again below
		// and passed to setAttributes, so it is applied along with the dim amount.
		dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		// dimAmount has an effect only while FLAG_DIM_BEHIND is set; 0.2 darkens the screen behind
		// only slightly.
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setContentView(R.layout.dialog_info);
		// A null title leaves the layout's own title text in place.
		if (title != null)
			((TextView) dialog.findViewById(R.id.tvTitleText)).setText(title);
		((TextView) dialog.findViewById(R.id.tvMiddleText)).setText(message);
		// Only the info dialog does this; it keeps the window from resizing or panning when a soft
		// keyboard opens.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

		Button btnOk = dialog.findViewById(R.id.btnOk);

		// With no listener the button only dismisses. Otherwise DialogDismisser dismisses first
		// and then calls the listener.
		if (listener == null) {
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
		} else {
			btnOk.setOnClickListener(new DialogDismisser(dialog, listener));
		}
		dialog.show();
	}

	/**
	 * Wraps a caller listener so the dialog closes before that listener runs. The listener
	 * receives the same clicked View, and a null listener turns this into a plain dismiss.
	 */
	public static class DialogDismisser implements View.OnClickListener {
		Dialog dialog;
		View.OnClickListener onClickListener;

		public DialogDismisser(Dialog dialog, View.OnClickListener onClickListener) {
			this.dialog = dialog;
			this.onClickListener = onClickListener;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
			if (onClickListener != null)
				onClickListener.onClick(view);
		}

	}

	/**
	 * Same window setup as the info dialog, but with a two-button layout. Each button's text falls
	 * back to "OK" when null, so the three-argument overload shows two buttons that both read "OK"
	 * and both just dismiss.
	 */
	private static void createConfirmDialog(Context con, String title, String message, String lButtonText,
			View.OnClickListener lButtonListener, String rButtonText, View.OnClickListener rButtonListener) {
		final Dialog dialog = new Dialog(con, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.getWindow().getAttributes().windowAnimations = R.style.bounceDialogAnimation;

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		dialog.setContentView(R.layout.dialog_confirm);
		if (title != null)
			((TextView) dialog.findViewById(R.id.tvTitleText)).setText(title);
		((TextView) dialog.findViewById(R.id.tvMiddleText)).setText(message);
		Button btnLeft = dialog.findViewById(R.id.btnLeft);

		if (lButtonText != null) {
			btnLeft.setText(lButtonText);
		} else {
			btnLeft.setText("OK");
		}

		if (lButtonListener == null) {
			btnLeft.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
		} else {
			btnLeft.setOnClickListener(new DialogDismisser(dialog, lButtonListener));
		}
		Button btnRight = dialog.findViewById(R.id.btnRight);
		if (rButtonText != null)
			btnRight.setText(rButtonText);
		else
			btnRight.setText("OK");

		if (rButtonListener == null) {
			btnRight.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();

				}
			});
		} else
			btnRight.setOnClickListener(new DialogDismisser(dialog, rButtonListener));
		dialog.show();
	}

	/**
	 * The overloads differ only in whether they pass null for the title, the listener, or both.
	 */
	public static void showInfoDialog(Context con, String message) {
		createInfoDialog(con, null, message, null);
	}

	public static void showInfoDialog(Context con, String title, String message) {
		createInfoDialog(con, title, message, null);
	}

	public static void showInfoDialog(Context con, String message, View.OnClickListener listener) {
		createInfoDialog(con, null, message, listener);
	}

	public static void showInfoDialog(Context con, String title, String message, View.OnClickListener listener) {
		createInfoDialog(con, title, message, listener);
	}

	public static void showConfirmDialog(Context con, String title, String message, String lButtonText,
			View.OnClickListener lButtonListener, String rButtonText, View.OnClickListener rButtonListener) {
		createConfirmDialog(con, title, message, lButtonText, lButtonListener, rButtonText, rButtonListener);
	}

	public static void showConfirmDialog(Context con, String title, String message) {
		createConfirmDialog(con, title, message, null, null, null, null);
	}
}
