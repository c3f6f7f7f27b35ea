/*
 * Static entry points, called from Unity, that start and stop the Speech_lib service from the
 * current Unity activity, posting each request to its UI thread.
 */
package com.calsanix;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class Speech_lib_Starter
{
    private static final String TAG = "Unity Plugin";
    /**
     * These strings are both the extra keys written here and the keys Speech_lib reads in
     * onStartCommand, so changing one side breaks the handoff.
     */
    public static final String Unity_Object = "Unity_Object";
    public static final String Method_Name = "Method_Name";


    public static void StartCheckerService(String unity_Object, String method_name)
    {
        Log.d(TAG, "Start CheckerService");
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(Speech_lib_Starter.TAG, "Service Start Intent. Activity = " + activity.toString());
                Intent serviceIntent = new Intent(activity.getApplicationContext(), Speech_lib.class);
                // Speech_lib stores the callback target and begins recognition only for this
                // action.
                serviceIntent.setAction("Unity_Object_Setter");
                serviceIntent.putExtra(Unity_Object, unity_Object);
                serviceIntent.putExtra(Method_Name,method_name);
                activity.startService(serviceIntent);
            }
        });
    }

    public static void StopCheckerService()
    {
        Log.d(TAG, "Stop CheckerService");
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(Speech_lib_Starter.TAG, "Service Stop Intent. Activity = "+  activity.toString());
                // Stopping the service runs its onDestroy, which destroys the recognizer and
                // unregisters the receiver without sending anything to Unity.
                activity.stopService(new Intent(activity.getApplicationContext(), Speech_lib.class));
            }
        });
    }
}
