/*
 * Builds and immediately shows non-cancelable AlertDialogs in several shapes: a plain message or a
 * caller view, with or without a title, and with one or two buttons. Button labels and the view
 * background come from the static resource ids OK_TEXT, CANCEL_TEXT and DIALOG_BACKGROUND_COLOR. A
 * value of 0 means unset and falls back to the literal labels or to the platform white. Every
 * overload runs validate, builds the dialog, then shows it inside a try, so a failing show is
 * logged and the dialog dismissed, yet the dialog is still returned.
 */
package com.zenribex.library.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AlertDialogFactory {

	private static final String OK     = "OK";
	private static final String CANCEL = "Cancel";

	/**
	 * String resource ids set by the app; leaving 0 keeps getOKText and getCancelText on the
	 * built-in English labels.
	 */
	public static int OK_TEXT               = 0;
	public static int CANCEL_TEXT           = 0;
	/**
	 * Holds a color resource id, not a color value: setColor resolves it through
	 * Resources.getColor.
	 */
	public static int DIALOG_BACKGROUND_COLOR   = 0;

	public static AlertDialog getDialog(Context context, String msg) {
		validate();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// The message is a custom TextView rather than setMessage, so it can be centered, sized at
		// 17sp, padded by 10 pixels on each side and given the configured background.
		TextView message = new TextView(context);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setText(msg);
		setColor(message);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		message.setPadding(10, 10, 10, 10);

		builder.setView(message);
		// Back key and outside taps do not dismiss it, so the user has to press a button.
		builder.setCancelable(false);
		builder.setPositiveButton(getOKText(context), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		// show can throw, for example when the Activity window is no longer valid; the error is
		// logged and the dialog dismissed instead of propagating.
		try {
			alert.show();
		} catch (Exception e) {
			Log.e("alert_dialog", e.getMessage(), e);
			alert.dismiss();
		}

		return alert;
	}

	private static void validate() {
		// Only logs a warning; a missing id still works through the fallbacks below.
		if(OK_TEXT == 0 || CANCEL_TEXT == 0 || DIALOG_BACKGROUND_COLOR == 0) {
			Log.w("ALERTDIALOGFACTORY", "FILL UP OK_TEXT CANCEL_TEXT DIALOG_BACKGROUND COLOR");
		}
	}

	public static AlertDialog getDialog(Context context,
										View view,
										final DialogInterface.OnClickListener okClickListener,
										final boolean showCancelButton) {
		validate();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view);
		setColor(view);

		builder.setCancelable(false);

		// The cancel button just dismisses; no caller callback is attached to it.
		if(showCancelButton) {
			builder.setNegativeButton(getCancelText(context), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		builder.setPositiveButton(getOKText(context), okClickListener);

		AlertDialog alert = builder.create();

		try {
			alert.show();
		} catch (Exception e) {
			Log.e("alert_dialog", e.getMessage(), e);
			alert.dismiss();
		}

		return alert;
	}

	public static AlertDialog getDialog(Context context,
										String title,
										View view,
										DialogInterface.OnClickListener okClickListener,
										final boolean showCancelButton) {
		validate();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);
		builder.setView(view);
		setColor(view);

		builder.setCancelable(false);

		if(showCancelButton) {
			builder.setNegativeButton(getCancelText(context), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		builder.setPositiveButton(getOKText(context), okClickListener);

		AlertDialog alert = builder.create();

		try {
			alert.show();
		} catch (Exception e) {
			Log.e("alert_dialog", e.getMessage(), e);
			alert.dismiss();
		}

		return alert;
	}

	/**
	 * Same message layout as the first overload, but the OK action is the caller's listener.
	 */
	public static AlertDialog getDialog(Context context, String msg,
			DialogInterface.OnClickListener listener) {
		validate();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		TextView message = new TextView(context);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setText(msg);
		setColor(message);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		message.setPadding(10, 10, 10, 10);

		builder.setView(message);
		builder.setCancelable(false);
		builder.setPositiveButton(getOKText(context), listener);

		AlertDialog alert = builder.create();

		try {
			alert.show();
		} catch (Exception e) {
			Log.e("alert_dialog", e.getMessage(), e);
			alert.dismiss();
		}

		return alert;
	}

	/**
	 * Two-button message dialog; each button runs the caller's listener.
	 */
	public static AlertDialog getDialog(Context context, String msg,
			OnClickListener okClickListener,
			OnClickListener cancelClickListener) {
		validate();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		TextView message = new TextView(context);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setText(msg);
		setColor(message);
		message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		message.setPadding(10, 10, 10, 10);

		builder.setView(message);
		builder.setCancelable(false);
		builder.setPositiveButton(getOKText(context),
				okClickListener);
		builder.setNegativeButton(getCancelText(context),
				cancelClickListener);

		AlertDialog alert = builder.create();

		try {
			alert.show();
		} catch (Exception e) {
			Log.e("alert_dialog", e.getMessage(), e);
			alert.dismiss();
		}
		return alert;
	}

    private static CharSequence getOKText(Context context) {
        return OK_TEXT!=0? context.getString(OK_TEXT):OK;
    }

    private static CharSequence getCancelText(Context context) {
        return CANCEL_TEXT!=0? context.getString(CANCEL_TEXT):CANCEL;
    }

	public static AlertDialog getDialog(Context context, View view,
			OnClickListener okClickListener,
			OnClickListener cancelClickListener) {
		validate();

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		setColor(view);
		// Unlike the other view overloads, this one pads the caller's view, overwriting any
		// padding it already had.
		view.setPadding(10, 10, 10, 10);
		builder.setView(view);

		builder.setCancelable(false);
		builder.setPositiveButton(getOKText(context), okClickListener);
		builder.setNegativeButton(getCancelText(context), cancelClickListener);

		AlertDialog alert = builder.create();

		try {
			alert.show();
		} catch (Exception e) {
			Log.e("alert_dialog", e.getMessage(), e);
			alert.dismiss();
		}

		return alert;
	}

	/**
	 * Applied to message TextViews and caller views alike, replacing whatever background they had.
	 */
	private static void setColor(View view) {
		view.setBackgroundColor(view.getContext().getResources()
				.getColor(getBackgroundColor()));
	}

	/**
	 * Returns a resource id either way, e.g. 0 yields android.R.color.white.
	 */
	private static int getBackgroundColor() {
		return DIALOG_BACKGROUND_COLOR != 0?DIALOG_BACKGROUND_COLOR:android.R.color.white;
    }
}
