/*
 * Stand-in for the 360 game SDK's screen (a sign-in and billing service, not rebuilt here): a
 * plain Activity that the SDK's login, switch-account and pay intents name.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
