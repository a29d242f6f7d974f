/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here). It keeps the current
 * activity, and in place of handing each message to a GameObject of the game's C# it prints the
 * message on its own line and keeps it, in order, for tests and the example to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

	public static Activity currentActivity;

	/** Each message as "gameObject.method(text)", in the order sent. */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String text) {
		String message = gameObject + "." + method + "(" + text + ")";
		messages.add(message);
		System.out.println(message);
	}
}
