package com.privirix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;

import com.privirix.www.device.ShadowProcessMemoryActivityManager;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// This is cleared before create so that messages from an earlier test never show up in
		// this one.
		UnityPlayer.messages.clear();
		// create() runs onCreate, which startsWithTheSdkAndStopsIt shows makes the activity
		// current and initialises Matrix.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
	}

	/** Runs what the public methods posted, and answers the messages the game heard. */
	private List<String> heard() {
		// Idling runs every task the methods posted. The live static list is returned, not a copy,
		// so a later call also sees earlier messages from the same test.
		shadowOf(Looper.getMainLooper()).idle();
		return UnityPlayer.messages;
	}

	private Intent startedScreen() {
		// This pops the Intent that Matrix.invokeActivity started, which it does before it answers
		// the callback.
		return shadowOf(activity).getNextStartedActivity();
	}

	private ActivityManager activityManager() {
		return RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
	}

	@Test
	public void startsWithTheSdkAndStopsIt() {
		assertSame(activity, UnityPlayer.currentActivity);
		// ctx is expected to be the application, not the activity itself.
		assertSame(RuntimeEnvironment.getApplication(), activity.ctx);
		assertTrue(Matrix.isInitialized());
		controller.destroy();
		assertFalse(Matrix.isInitialized());
	}

	@Test
	public void initSdkReportsOkOnTheMainLooper() {
		activity.initSDK();
		// Nothing is sent before the looper runs, because initSDK only posts its message.
		assertTrue(UnityPlayer.messages.isEmpty());
		assertEquals(Arrays.asList("3rd_sdk.OnInitSdk(ok)"), heard());
	}

	@Test
	public void loginOpensTheLoginScreenAndSendsTheToken() {
		// 257 is the function_code the login screen's Intent carries (checked below). errno 0 with
		// a data.access_token is the only answer that sends anything.
		Matrix.setResult(257, "{\"errno\":0,\"data\":{\"access_token\":\"T\"}}");
		activity.login();
		assertEquals(Arrays.asList("3rd_sdk.OnLoginResult(token=T)"), heard());

		Intent intent = startedScreen();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals(257, extras.getInt("function_code"));
		assertTrue(extras.getBoolean("screen_orientation"));
		assertTrue(extras.getBoolean("login_show_close_icon"));
		assertFalse(extras.getBoolean("support_offline"));
		assertTrue(extras.getBoolean("show_autologin_switch"));
		assertTrue(extras.getBoolean("hide_wellcom"));
		assertFalse(extras.getBoolean("autologin_noui"));
		assertFalse(extras.getBoolean("show_dlg_on_failed_autologin"));
		assertFalse(extras.getBoolean("social_share_debug"));
		assertFalse(extras.containsKey("ui_background_pictrue"));
		assertFalse(extras.containsKey("ui_background_picture_in_assets"));
	}

	@Test
	public void loginSendsNothingWhenCancelledOrWithoutToken() {
		// The four answers cover a refusal, a missing errno, a missing token and text that is not
		// JSON. Each must send nothing, and the answer doubles as the assertion message to name
		// the failing case.
		for (String answer : new String[] {"{\"errno\":-1}", "{\"data\":{\"access_token\":\"T\"}}",
				"{\"errno\":0,\"data\":{}}", "not json"}) {
			Matrix.setResult(257, answer);
			activity.login();
			assertEquals(answer, Collections.emptyList(), heard());
		}
	}

	@Test
	public void reloginOpensTheSwitchScreenAndSendsTheToken() {
		Matrix.setResult(258, "{\"errno\":0,\"data\":{\"access_token\":\"U\"}}");
		activity.relogin();
		assertEquals(Arrays.asList("3rd_sdk.OnLoginResult(token=U)"), heard());

		Intent intent = startedScreen();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(258, intent.getIntExtra("function_code", 0));
		// Unlike login, the switch screen is not given the auto-login switch extra at all.
		assertFalse(intent.hasExtra("show_autologin_switch"));
		assertTrue(intent.getBooleanExtra("hide_wellcom", false));
	}

	@Test
	public void chargeOpensThePayScreenAndEchoesTheOrderWhenPaid() {
		Matrix.setResult(1025, "{\"error_code\":0}");
		activity.charge("order-1", "tok", "user-7", "Hero", "s3", "http://notify", "60 coins", "Game");
		assertEquals(Arrays.asList("3rd_sdk.OnCharge(order-1)"), heard());

		Intent intent = startedScreen();
		assertEquals(ContainerActivity.class.getName(), intent.getComponent().getClassName());
		Bundle extras = intent.getExtras();
		assertEquals(1025, extras.getInt("function_code"));
		assertTrue(extras.getBoolean("screen_orientation"));
		assertEquals("tok", extras.getString("access_token"));
		assertEquals("user-7", extras.getString("qihoo_user_id"));
		// The amount "0", rate "10" and product id "9" are fixed values; none of them comes from
		// charge's arguments.
		assertEquals("0", extras.getString("amount"));
		assertEquals("10", extras.getString("rate"));
		assertEquals("60 coins", extras.getString("product_name"));
		assertEquals("9", extras.getString("product_id"));
		assertEquals("http://notify", extras.getString("notify_uri"));
		assertEquals("Game", extras.getString("app_name"));
		assertEquals("Hero", extras.getString("app_user_name"));
		assertEquals("s3", extras.getString("app_user_id"));
		assertEquals("order-1", extras.getString("app_order_id"));
	}

	@Test
	public void chargeSendsNothingUnlessErrorCodeIsZero() {
		// Payment success is read from error_code, not errno as for login. Only exactly 0 counts,
		// so a non-zero code, a missing key or unparsable text all send nothing.
		for (String answer : new String[] {"{\"error_code\":1}", "{}", "not json"}) {
			Matrix.setResult(1025, answer);
			activity.charge("order-2", "tok", "user-7", "Hero", "s3", "http://notify", "60 coins", "Game");
			assertEquals(answer, Collections.emptyList(), heard());
		}
	}

	@Test
	public void costMemReportsWholeMegabytesOfPrivateDirty() {
		ActivityManager am = activityManager();
		int pid = am.getRunningAppProcesses().get(0).pid;
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		memoryInfo.dalvikPrivateDirty = 100000;
		memoryInfo.nativePrivateDirty = 50000;
		// The values are in kB: 100000 + 50000 + 3600 = 153600 kB, and 153600 / 1024 = 150, so the
		// three private dirty figures are summed and turned into MB.
		memoryInfo.otherPrivateDirty = 3600;
		((ShadowProcessMemoryActivityManager) Shadow.extract(am)).setProcessMemoryInfo(pid, memoryInfo);
		activity.getCostMem();
		assertEquals(Arrays.asList("Scheduler.OnCostMem(150)"), heard());
	}

	@Test
	public void costMemSendsNothingWithoutTheGamesProcess() {
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.privirix.www:remote";
		// The only process listed has a name other than the game's, so getCostMem finds no process
		// to measure and sends nothing.
		shadowOf(activityManager()).setProcesses(Arrays.asList(other));
		activity.getCostMem();
		assertEquals(Collections.emptyList(), heard());
	}

	@Test
	public void freeMemReportsWholeMegabytesOfAvailMem() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		// This is 2 GiB plus 1048575 bytes, one byte short of another MiB. Truncating division by
		// 1048576 gives 2048, which shows that partial megabytes are dropped. The long suffix is
		// needed because 2147483648 is beyond int range.
		memoryInfo.availMem = 2147483648L + 1048575L;
		shadowOf(activityManager()).setMemoryInfo(memoryInfo);
		activity.getFreeMem();
		assertEquals(Arrays.asList("Scheduler.OnFreeMem(2048)"), heard());
	}
}
