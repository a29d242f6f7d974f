/*
 * Stand-in for the device's memory service: Robolectric answers ActivityManager's
 * getProcessMemoryInfo with null. This shadow answers it with a Debug.MemoryInfo for each pid, the
 * figures that a caller set for that pid, or none (all zero) for a pid without figures. Registered
 * in robolectric.properties; the rest of ActivityManager stays Robolectric's own.
 */
package com.privirix.www.device;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {

	private final Map<Integer, Debug.MemoryInfo> memoryInfos = new HashMap<Integer, Debug.MemoryInfo>();

	public void setProcessMemoryInfo(int pid, Debug.MemoryInfo memoryInfo) {
		memoryInfos.put(pid, memoryInfo);
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			Debug.MemoryInfo memoryInfo = memoryInfos.get(pids[i]);
			result[i] = memoryInfo != null ? memoryInfo : new Debug.MemoryInfo();
		}
		return result;
	}
}
