/*
 * Drives the speech plug-in through Robolectric the way a Unity game and Android would together.
 * Speech_lib_Starter asks the current activity for a service, and the test builds Speech_lib from
 * the captured intent and starts it. The fake recognizer then reports results or errors. Messages
 * to Unity are read back from System.out, which setUp sends into a buffer. The tests check the
 * text that reaches Unity, whether the service stops itself, and that the recognizer and the
 * "Speech_GLS" receiver are released on destroy.
 */
package com.calsanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** The plug-in's jobs as a Unity game calls them, with Robolectric in Android's part. */
@RunWith(RobolectricTestRunner.class)
public class SpeechLibTest
{
	/**
	 * Collects all printed output during a test; the UnityPlayer stub prints each UnitySendMessage
	 * call, so the assertions compare this text.
	 */
	private final ByteArrayOutputStream unity = new ByteArrayOutputStream();
	/**
	 * Kept so tearDown can restore the real stdout; without that, later output would keep landing
	 * in this test's buffer.
	 */
	private final PrintStream stdout = System.out;
	private Activity activity;

	@Before
	public void setUp() throws Exception
	{
		// A fresh app process: no recognizer from an earlier test.
		Field recognizer = Speech_lib.class.getDeclaredField("speechRecognizer");
		// setAccessible lets the test write the field whatever its access modifier.
		recognizer.setAccessible(true);
		// The null target works because the field is static, which is also why its value would
		// otherwise outlive a test.
		recognizer.set(null, null);
		// Autoflush is on, so each println is in the buffer as soon as it returns.
		System.setOut(new PrintStream(unity, true));
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Speech_lib_Starter starts and stops the service through this activity, so it must be set
		// before any pass.
		UnityPlayer.currentActivity = activity;
	}

	@After
	public void tearDown()
	{
		System.setOut(stdout);
	}

	/** Starts one pass as Unity and Android do, up to the recognizer listening. */
	private ServiceController<Speech_lib> startPass()
	{
		// Unity's side: names the game object and method that should receive the recognized text.
		Speech_lib_Starter.StartCheckerService("SpeechObject", "OnSpeech");
		// Robolectric only records started services, so the intent is taken from the activity's
		// shadow and the service is built by hand.
		Intent intent = shadowOf(activity).getNextStartedService();
		ServiceController<Speech_lib> service = Robolectric.buildService(Speech_lib.class, intent).create();
		// Not sticky: a restart after the system kills the service would bring a null intent.
		assertEquals(Service.START_NOT_STICKY, service.get().onStartCommand(intent, 0, 1));
		// Runs the queued main-thread work; only after this does the latest recognizer exist and
		// listen.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/**
	 * Fakes one finished recognition whose hypotheses keep the given order; with no words the list
	 * is empty rather than absent.
	 */
	private void hear(String... words)
	{
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		// Idles so any work the callback posted to the main thread has run before the caller reads
		// the buffer.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstHypothesisReachesUnityAndServiceStops()
	{
		ServiceController<Speech_lib> service = startPass();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent().getAction());
		hear("open the door", "open the doors");

		// Only the first hypothesis is sent, so "open the doors" is dropped; trim removes the line
		// end that println adds.
		assertEquals("UnitySendMessage SpeechObject.OnSpeech \"open the door\"", unity.toString().trim());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void emptyResultListSendsEmptyStringNotThePreviousResult()
	{
		ServiceController<Speech_lib> first = startPass();
		hear("jump");
		first.destroy();
		// Drops the first pass's message so only the second pass is compared.
		unity.reset();

		startPass();
		// An empty list must give "" and not the earlier "jump".
		hear();

		assertEquals("UnitySendMessage SpeechObject.OnSpeech \"\"", unity.toString().trim());
	}

	@Test
	public void listedErrorGoesToSpeechErrorAndServiceStops()
	{
		ServiceController<Speech_lib> service = startPass();
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		shadowOf(Looper.getMainLooper()).idle();

		// Errors go to a fixed method, Speech_Error, on the same object rather than to OnSpeech,
		// with the constant's name as the text.
		assertEquals("UnitySendMessage SpeechObject.Speech_Error \"ERROR_NO_MATCH\"", unity.toString().trim());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void unlistedErrorIsIgnoredAndServiceKeepsRunning()
	{
		ServiceController<Speech_lib> service = startPass();
		// This code is not among the errors passed on: nothing is sent and the service stays up
		// for a later callback.
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("", unity.toString());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void stopFromUnityDestroysRecognizerAndReceiver()
	{
		ServiceController<Speech_lib> service = startPass();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

		// Robolectric only records the stop request, so the test checks the record and then
		// destroys the service itself.
		Speech_lib_Starter.StopCheckerService();
		assertEquals(Speech_lib.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		service.destroy();

		assertTrue(shadowOf(recognizer).isDestroyed());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("Speech_GLS")));
		// A stop from Unity sends no message.
		assertEquals("", unity.toString());
	}

	@Test
	public void secondStartReleasesThePreviousRecognizerAndReceiver()
	{
		ServiceController<Speech_lib> service = startPass();
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Speech_lib_Starter.StartCheckerService("SpeechObject", "OnSpeech");
		// The same service instance gets a second onStartCommand, with start id 2.
		service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		// The restart has destroyed the first recognizer.
		assertTrue(shadowOf(first).isDestroyed());
		service.destroy();

		// Only one receiver registration must remain after the restart, or this check after
		// destroy would fail.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("Speech_GLS")));
	}

	@Test
	public void stopBeforeTheRecognizerExistsStillReleasesTheReceiver()
	{
		Speech_lib_Starter.StartCheckerService("SpeechObject", "OnSpeech");
		Intent intent = shadowOf(activity).getNextStartedService();
		ServiceController<Speech_lib> service = Robolectric.buildService(Speech_lib.class, intent).create();
		// Called directly, so the broadcast that creates the recognizer is still pending.
		service.get().onStartCommand(intent, 0, 1);
		// Destroyed before the looper runs, so no recognizer exists yet, and onDestroy must still
		// unregister the receiver.
		service.destroy();

		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("Speech_GLS")));
	}
}
