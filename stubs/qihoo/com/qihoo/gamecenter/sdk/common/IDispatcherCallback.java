/*
 * Stand-in for the 360 game SDK's callback (a sign-in and billing service, not rebuilt here):
 * it hears the result text of the screen that Matrix.invokeActivity started.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {

	void onFinished(String data);
}
