// Stand-in for Unity's UnityPlayer, which is not rebuilt here: only the members the plug-in calls.
// It is kept out of Speech_lib.jar, since a Unity game brings the real class.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/** Set by whatever plays Unity's part. */
	public static Activity currentActivity;

	/** Prints what the game object would receive. */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		// Only prints; Unity's real method delivers the message to the named GameObject.
		System.out.println("UnitySendMessage " + gameObject + "." + methodName + " \"" + message + "\"");
	}
}
