/*
 * Plays one pass of the plug-in by hand and prints what Unity would receive. System properties
 * choose the ending: a stop from Unity, a recognizer error code, or a list of comma-separated
 * words.
 */
package com.calsanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Example, not a test: plays Unity's part (and Android's, through Robolectric) for one pass.
 * Run: mvn -q test -Dtest=UnityExample [-Dobject=..] [-Dmethod=..] [-Dwords="a,b" | -Derror=N | -Dstop=true]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run()
	{
		// Routes android.util.Log output to the console, so the plug-in's log lines appear next to
		// the Unity message.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;

		Speech_lib_Starter.StartCheckerService(System.getProperty("object", "SpeechObject"), System.getProperty("method", "OnSpeech"));
		ServiceController<Speech_lib> service = Robolectric.buildService(Speech_lib.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		if(Boolean.getBoolean("stop"))
		{
			Speech_lib_Starter.StopCheckerService();
		}
		else if(System.getProperty("error") != null)
		{
			// The property must be an integer: a SpeechRecognizer error code.
			shadowOf(recognizer).triggerOnError(Integer.getInteger("error"));
		}
		else
		{
			String words = System.getProperty("words", "");
			ArrayList<String> heard = new ArrayList<>();
			// Skipped when no words are given, so the recognizer reports an empty list.
			if(!words.isEmpty())
			{
				// For example, -Dwords="a,b" gives the hypotheses a then b; spaces around commas
				// are kept.
				heard.addAll(Arrays.asList(words.split(",")));
			}
			Bundle results = new Bundle();
			results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
			shadowOf(recognizer).triggerOnResults(results);
		}
		shadowOf(Looper.getMainLooper()).idle();

		// Android destroys a service that stopped itself or was asked to stop.
		if(shadowOf(service.get()).isStoppedBySelf() || shadowOf(activity).getNextStoppedService() != null)
		{
			service.destroy();
		}
	}
}
