/*
 * Drives one whole session through MainActivity under Robolectric. It feeds in fixed memory
 * figures and SDK answers so that each message the game would hear is printed in call order once
 * the looper runs.
 */
package com.privirix.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Looper;

import com.privirix.www.device.ShadowProcessMemoryActivityManager;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/**
 * The start: plays the game's C# part. It builds MainActivity, sets the device's figures and a
 * player's signed-in answer, calls each public method as the C# does, lets the main looper run, and
 * the Unity stand-in prints each message the game hears. Not a test:
 * mvn -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

		ActivityManager am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
		ActivityManager.MemoryInfo free = new ActivityManager.MemoryInfo();
		// 1536 MiB are available, so getFreeMem should print Scheduler.OnFreeMem(1536).
		free.availMem = 1536L * 1024 * 1024;
		shadowOf(am).setMemoryInfo(free);
		Debug.MemoryInfo used = new Debug.MemoryInfo();
		// The figure is counted in kB, so 200 × 1024 kB is 200 MB and getCostMem should print
		// Scheduler.OnCostMem(200). The figures are filed under the first running process's pid,
		// which is where getCostMem looks.
		used.dalvikPrivateDirty = 200 * 1024;
		((ShadowProcessMemoryActivityManager) Shadow.extract(am))
				.setProcessMemoryInfo(am.getRunningAppProcesses().get(0).pid, used);

		// The player signs in, and later switches account. The payment stays unpaid.
		Matrix.setResult(257, "{\"errno\":0,\"data\":{\"access_token\":\"player-token\"}}");
		// No answer is set for function_code 1025, so Matrix answers charge with its refusal and
		// charge sends nothing.
		Matrix.setResult(258, "{\"errno\":0,\"data\":{\"access_token\":\"second-token\"}}");

		activity.initSDK();
		activity.login();
		activity.relogin();
		activity.charge("order-1", "player-token", "10001", "Hero", "s1",
				"http://localhost/notify", "60 coins", "privirix");
		activity.getCostMem();
		activity.getFreeMem();
		// The calls above post their messages to the main looper, so nothing prints until it is
		// idled here; this call must come last.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
