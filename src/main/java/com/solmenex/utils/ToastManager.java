/*
 * Reuses one shared Toast for every message, so a new message replaces the text shown instead of
 * queueing another toast.
 */
package com.solmenex.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastManager {

	private static Toast TOAST;
	
	public static void makeToast(Context context, String message){
		if(TOAST ==null){
			TOAST = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		}
		TOAST.setGravity(Gravity.CENTER, 0, 0);
		TOAST.setText(message);
		TOAST.show();
	}
	
}
