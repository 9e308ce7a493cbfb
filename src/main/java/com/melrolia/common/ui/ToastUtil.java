/*
 * Shows short toasts through one shared Toast, so a new message replaces the text of the current
 * one instead of queueing behind it. The Toast is built from the application context, so the
 * static field never holds the caller's activity, and a null context or null text shows nothing.
 */
package com.melrolia.common.ui;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	private static Toast sToast = null;

	public static void showToast(Context context, int textId) {
		if (context != null) {
			if (sToast == null) {
				sToast = Toast.makeText(context.getApplicationContext(),
						textId, Toast.LENGTH_SHORT);
			} else {
				sToast.setDuration(Toast.LENGTH_SHORT);
				sToast.setText(textId);
			}
			sToast.show();
		}
	}

	public static void showToast(Context context, String text) {
		if (context != null && text != null) {
			if (sToast == null) {
				sToast = Toast.makeText(context.getApplicationContext(), text,
						Toast.LENGTH_SHORT);
			} else {
				sToast.setDuration(Toast.LENGTH_SHORT);
				sToast.setText(text);
			}
			sToast.show();
		}
	}
}
