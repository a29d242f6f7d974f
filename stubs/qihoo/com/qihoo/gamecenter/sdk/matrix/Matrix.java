/*
 * Stand-in for the 360 game SDK's entry point (a sign-in and billing service, not rebuilt here).
 * invokeActivity starts the SDK's screen with the Intent it is handed and answers the callback
 * with the result text set for that screen's function_code. Unless one is set, the answer is a
 * refusal: a login or switch of account is cancelled and a payment is unpaid. Only a test's own
 * call may set a paid answer.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.HashMap;
import java.util.Map;

public class Matrix {

	private static final String REFUSAL = "{\"errno\":-1,\"error_code\":-1}";

	private static final Map<Integer, String> results = new HashMap<Integer, String>();

	private static boolean initialized;

	public static void init(Activity activity) {
		initialized = true;
	}

	public static void destroy(Context context) {
		initialized = false;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/** Sets the answer for the screen with this function_code; null sets the refusal again. */
	public static void setResult(int functionCode, String data) {
		results.put(functionCode, data);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		context.startActivity(intent);
		String data = results.get(intent.getIntExtra("function_code", 0));
		callback.onFinished(data != null ? data : REFUSAL);
	}
}
