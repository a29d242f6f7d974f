/*
 * Bridges a Unity game to the Matrix SDK's login, account-switch and payment screens, and reports
 * results back to Unity through UnityPlayer.UnitySendMessage. Each public entry point posts its
 * work to a Handler on the main looper, so the SDK calls and Unity messages run on the UI thread
 * whatever thread called in. Login, switch and charge each build an Intent for ContainerActivity
 * with a function code, pass it to Matrix.invokeActivity, and parse the JSON string given to the
 * callback. Matrix.init in onCreate and Matrix.destroy in onDestroy bracket SDK use, and the ctx
 * field set in onCreate is needed by both memory queries.
 */
package com.privirix.www;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {

	/**
	 * Application context read in onCreate; it stays null until then, so _getCostMem and
	 * _getFreeMem would throw if run before onCreate.
	 */
	Context ctx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = UnityPlayer.currentActivity.getApplicationContext();
		Matrix.init(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matrix is released only after the activity's own teardown, mirroring the init that
		// follows super.onCreate.
		Matrix.destroy(this);
	}

	public void initSDK() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				_initSDK();
			}
		});
	}

	/**
	 * Makes no SDK call of its own beyond logging; Matrix was already initialised in onCreate, and
	 * Unity's "3rd_sdk" object just receives OnInitSdk with "ok".
	 */
	private void _initSDK() {
		Log.i("360", "*** 初始化SDK开始");
		Log.i("360", "*** 初始化SDK完成");
		UnityPlayer.UnitySendMessage("3rd_sdk", "OnInitSdk", "ok");
	}

	public void login() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("360", "*** 开始登录");
				// Landscape, close icon shown, no offline support, switch button shown, welcome
				// screen hidden, no background images, no silent auto-login, no failure dialog and
				// no share debugging.
				Intent intent = getLoginIntent(true, true, false, true, true,
						null, null, false, false, false);
				Matrix.invokeActivity(MainActivity.this, intent, new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
						// A result whose errno is missing or -1 counts as a cancel and returns
						// early, so Unity gets no message at all for a cancelled login.
						if (isCancelLogin(data)) {
							Log.d("360", "*** 取消登录：" + data);
							return;
						}
						Log.d("360", "*** 登录完成");
						// The token is null when the result cannot be parsed; then, or when it is
						// empty, nothing is sent. A token "abc" is sent as "token=abc".
						String accessToken = parseAccessTokenFromLoginResult(data);
						if (!TextUtils.isEmpty(accessToken)) {
							Log.d("360", "*** 登录成功");
							UnityPlayer.UnitySendMessage("3rd_sdk", "OnLoginResult", "token=" + accessToken);
						}
					}
				});
			}
		});
	}

	public void relogin() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("360", "*** 开始切换帐号");
				// Landscape, close icon shown, no offline support, welcome screen hidden, no
				// background images and no share debugging. The callback below handles the result
				// exactly as login does, so Unity sees the same OnLoginResult either way.
				Intent intent = getSwitchAccountIntent(true, true, false, true,
                    null, null, false);
				Matrix.invokeActivity(MainActivity.this, intent, new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
						if (isCancelLogin(data)) {
							Log.d("360", "*** 取消登录：" + data);
							return;
						}
						Log.d("360", "*** 登录完成");
						String accessToken = parseAccessTokenFromLoginResult(data);
						if (!TextUtils.isEmpty(accessToken)) {
							Log.d("360", "*** 登录成功");
							UnityPlayer.UnitySendMessage("3rd_sdk", "OnLoginResult", "token=" + accessToken);
						}
					}
				});
			}
		});
	}

	/**
	 * uuid becomes the app order id and is echoed to Unity on success; id is the SDK user id,
	 * serverId is sent as app_user_id, and coin is the product name.
	 */
	public void charge(final String uuid, final String token, final String id,
			final String charName, final String serverId, final String url, final String coin,
			final String appName) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				Log.d("360", "*** 开始充值，流水号：" + uuid);

				// The pay info object only carries values into the bundle below; amount "0", rate
				// "10" and product id "9" are fixed here, and the rest come from the arguments.
				QihooPayInfo payInfo = new QihooPayInfo();
				payInfo.setAccessToken(token);
				payInfo.setQihooUserId(id);
				payInfo.setMoneyAmount("0");
				payInfo.setExchangeRate("10");
				payInfo.setProductName(coin);
				payInfo.setProductId("9");
				payInfo.setNotifyUri(url);
				payInfo.setAppName(appName);
				payInfo.setAppUserName(charName);
				payInfo.setAppUserId(serverId);
				payInfo.setAppOrderId(uuid);

				Log.i("360", "开始充值");
				Bundle bundle = new Bundle();
				// 设置屏幕为横屏
				bundle.putBoolean("screen_orientation", true);
				// 用户的access token
				bundle.putString("access_token", payInfo.getAccessToken());
				// 奇虎360账号的ID
				bundle.putString("qihoo_user_id", payInfo.getQihooUserId());
				// 充值的金额
				bundle.putString("amount", payInfo.getMoneyAmount());
				// 兑换比例
				bundle.putString("rate", payInfo.getExchangeRate());
				// 商品的显示名称
				bundle.putString("product_name", payInfo.getProductName());
				// 商品ID
				bundle.putString("product_id", payInfo.getProductId());
				// 应用服务器的回调地址
				bundle.putString("notify_uri", payInfo.getNotifyUri());
				// 应用的名称
				bundle.putString("app_name", payInfo.getAppName());


					bundle.putString("app_user_name", payInfo.getAppUserName());
					bundle.putString("app_user_id", payInfo.getAppUserId());

				bundle.putString("app_order_id", payInfo.getAppOrderId());
				// 功能代码，充值，固定填写1025
				bundle.putInt("function_code", 1025);

				// Unlike the login intents, the payment extras are copied in from a Bundle in a
				// single putExtras call.
				Intent intent = new Intent(MainActivity.this, ContainerActivity.class);
				intent.putExtras(bundle);

				Matrix.invokeActivity(MainActivity.this, intent, new IDispatcherCallback() {
					@Override
					public void onFinished(String data) {
						Log.d("360", "充值结束：" + data);
						// Only error_code 0 sends OnCharge with uuid, letting Unity match its
						// order; any other code sends nothing, and so does a missing error_code or
						// malformed JSON, which ends up in the catch below.
						try {
							JSONObject json = new JSONObject(data);
							int errorCode = json.getInt("error_code");

							if (errorCode == 0) {
								UnityPlayer.UnitySendMessage("3rd_sdk", "OnCharge", uuid);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * 解析登录结果，从中获取access_token。
	 */
	private String parseAccessTokenFromLoginResult(String loginRes) {
		// Expects {"data":{"access_token":...}}; any exception, such as a missing key or non-JSON
		// input, is logged and leaves the result null.
		String accessToken = null;
		try {
			JSONObject jsonRes = new JSONObject(loginRes);
			JSONObject data = jsonRes.getJSONObject("data");
			accessToken = data.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	public void getCostMem() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				_getCostMem();
			}
		});
	}

	/**
	 * Finds this app's process by comparing each running process name with the package name, and
	 * uses the first match.
	 */
	private void _getCostMem() {
		Log.i("privirix", "*** 开始获取应用耗费的内存");
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return;
		}
		List<ActivityManager.RunningAppProcessInfo> runningProcess = am.getRunningAppProcesses();
		if (runningProcess == null) {
			return;
		}
		for (ActivityManager.RunningAppProcessInfo p : runningProcess) {
			if (p.processName.equals(ctx.getPackageName())) {
				// Querying a single pid yields a one-element array, so index 0 below is that
				// process.
				int[] pids = new int[1];
				pids[0] = p.pid;
				Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);
				// Private dirty memory is in kilobytes, so integer division gives whole megabytes:
				// 153600 kB is sent as "150".
				int memSize = memoryInfo[0].getTotalPrivateDirty() / 1024;
				UnityPlayer.UnitySendMessage("Scheduler", "OnCostMem", "" + memSize);
				// Stops after the first match; when no process matches, Unity receives no
				// OnCostMem.
				return;
			}
		}
	}

	public void getFreeMem() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				_getFreeMem();
			}
		});
	}

	private void _getFreeMem() {
		Log.i("privirix", "*** 开始获取剩余的内存");
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return;
		}
		// getMemoryInfo fills this object in place.
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		// availMem is in bytes, divided twice by 1024 into whole megabytes: 2147483648 bytes is
		// sent as "2048".
		UnityPlayer.UnitySendMessage("Scheduler", "OnFreeMem",
				"" + (memoryInfo.availMem / 1024L / 1024L));
	}

	/**
	 * 启动sdk内置的登录界面。
	 *
	 * @param isLandScape               true为横屏，false为竖屏。
	 * @param showCloseIcon             true表示显示登录界面右上角关闭图标，false表示不显示。
	 * @param isSupportOffLine          true表示需要离线支持，false为不需要。
	 * @param showSwitchButton          true显示自动登录下的账户选择按钮，false会隐藏“更换账户”按钮。
	 * @param hideAutoLoginWellcom      true表示隐藏自动登录“欢迎界面”，false表示显示自动登录欢迎界面。
	 * @param bgPictruePath             登录背景图全路径，为空时不设置。
	 * @param bgAssetsPicturePath       apk assets目录下登录背景图名称，为空时不设置。
	 * @param autoLoginHideUI           是否静默登录，即自动登录时不出现登录界面。
	 * @param showDlgOnFailedAutoLogin  自动登录失败时是否显示对话框。
	 * @param isDebugSocialShare        设置分享是否为调试效果。true为调试效果。false为非调试效果和用户看到的效果一样。
	 */

	protected Intent getLoginIntent(boolean isLandScape,
									boolean showCloseIcon, boolean isSupportOffLine,
									boolean showSwitchButton, boolean hideAutoLoginWellcom, String bgPictruePath,
									String bgAssetsPicturePath, boolean autoLoginHideUI,
									boolean showDlgOnFailedAutoLogin, boolean isDebugSocialShare) {
		// Function code 257 selects the login screen; the switch-account intent uses 258 on the
		// same ContainerActivity.
		Intent intent = new Intent(this, ContainerActivity.class);
		
		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code", 257);

		// 以下可选参数使用 intent.putExtra 设置
		intent.putExtra("login_show_close_icon", showCloseIcon);
		intent.putExtra("support_offline", isSupportOffLine);
		intent.putExtra("show_autologin_switch",
				showSwitchButton);
		intent.putExtra("hide_wellcom",
				hideAutoLoginWellcom);
		// Null or empty image paths are left out entirely rather than stored as empty extras.
		if (bgPictruePath != null && bgPictruePath.length() > 0) {
			intent.putExtra("ui_background_pictrue", bgPictruePath);
	}
		if (bgAssetsPicturePath != null && bgAssetsPicturePath.length() > 0) {
			intent.putExtra("ui_background_picture_in_assets",
					bgAssetsPicturePath);
		}

		intent.putExtra("autologin_noui", autoLoginHideUI);
		intent.putExtra("show_dlg_on_failed_autologin",
				showDlgOnFailedAutoLogin);
		intent.putExtra("social_share_debug", isDebugSocialShare);

		return intent;
	}

	/**
	 * 启动360账号平台的SDK切换登录界面。
	 *
	 * @param isLandScape       true为横屏；false为竖屏。
	 * @param showCloseIcon     true表示登录界面需要显示关闭按钮，false为不显示。
	 * @param isSupportOffLine  true表示需要离线支持，false为不需要。
	 * @param hideAutoLoginWellcom true表示隐藏自动登录“欢迎界面”，false表示显示自动登录欢迎界面。
	 * @param bgPictruePath        登录背景图全路径，为空时不设置。
	 * @param bgAssetsPicturePath  apk assets目录下登录背景图名称，为空时不设置。
	 * @param isDebugSocialShare        设置分享是否为调试效果。true为调试效果。false为非调试效果和用户看到的效果一样。
	 */

	protected Intent getSwitchAccountIntent(boolean isLandScape,
                                            boolean showCloseIcon, boolean  isSupportOffLine, boolean hideAutoLoginWellcom, String bgPictruePath,
                                            String bgAssetsPicturePath, boolean isDebugSocialShare) {
		// Carries fewer options than the login intent: no switch-button, silent-login or
		// failure-dialog extras.
		Intent intent = new Intent(this, ContainerActivity.class);

		intent.putExtra("screen_orientation", isLandScape);
		intent.putExtra("function_code",
				258);

		// 以下可选参数使用 intent.putExtra 设置
		intent.putExtra("login_show_close_icon", showCloseIcon);
		intent.putExtra("support_offline", isSupportOffLine);
		intent.putExtra("hide_wellcom", hideAutoLoginWellcom);

		if (bgPictruePath != null && bgPictruePath.length() > 0) {
			intent.putExtra("ui_background_pictrue", bgPictruePath);
		}
		if (bgAssetsPicturePath != null && bgAssetsPicturePath.length() > 0) {
			intent.putExtra("ui_background_picture_in_assets", bgAssetsPicturePath);
		}

		intent.putExtra("social_share_debug", isDebugSocialShare);
		return intent;
	}

	private boolean isCancelLogin(String data) {
		try {
			JSONObject json = new JSONObject(data);
			// optInt yields -1 when errno is absent or not a number, so {} counts as a cancel
			// while {"errno":0} does not. Input that is not JSON lands in the empty catch and
			// returns false, and the caller's token parse then fails quietly.
			int errno = json.optInt("errno", -1);
			if (-1 == errno) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
}
