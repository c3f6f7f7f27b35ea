/*
 * Runs one speech-recognition pass for a Unity scene and hands the outcome back through
 * UnityPlayer messages. A start command names a target object and method, which are stored in
 * static fields. It then registers a package-private receiver and broadcasts to it, and the
 * receiver builds the SpeechRecognizer and starts listening. The inner listener sends the first
 * recognized phrase, or an error name, to Unity and stops the service. Teardown then destroys the
 * recognizer and unregisters the receiver.
 */
package com.calsanix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class Speech_lib extends Service
{

	public static final String TAG = "Unity Speech_lib.jar";

	/**
	 * Target GameObject name and method for results, set by Unity_Object_Setter and read by
	 * sendStr and errorStr, so they stay null until a start command with the setter action has
	 * run.
	 */
	private static String Unity_Object;
	private static String Method_Name;
	/**
	 * Errors go to this fixed method on the same object, not to Method_Name.
	 */
	private static String Error_Method_Name = "Speech_Error";


	/**
	 * The same action registers the receiver and is sent by MyRecogStart, so the two must match
	 * for recognition to begin.
	 */
	private static final String ACTION_NAME = "Speech_GLS";

	BroadcastReceiver mBroadcastReceiver;


	// speech 초기화
	private static SpeechRecognizer speechRecognizer;


	// 실행시켰을 때 생성되는 제일 첫 번째 메소드
	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate method");
		super.onCreate();
	}


	// startServiece 함수를 받았을 때 수행하는 메소드
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "onStart method");

		Activity activity = UnityPlayer.currentActivity;
		Log.d(Speech_lib.TAG, "Speech_lib onCreate = " + activity.toString());

		// Clears the previous result so that an empty result list in this run reports an empty
		// string rather than an older phrase.
		str = "";

		// A second start while running first releases the previous recognizer and receiver.
		if(mBroadcastReceiver != null)
		{
			stopListening();
		}

		mBroadcastReceiver = new BroadcastReceiver()
		{
			@SuppressLint("NewApi")
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();

				if(action.equals(ACTION_NAME))
				{
					Intent speech_intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					speech_intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
					speech_intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
					// The recognizer is made only when the broadcast arrives and is kept
					// statically so stopListening can destroy it later.
					speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity);
					speechRecognizer.setRecognitionListener(new listener());
					speechRecognizer.startListening(speech_intent);
				}
			}
		};
		// Registration must happen before MyRecogStart below; otherwise its broadcast has no
		// receiver and listening never starts.
		registerBroadcastReceiver();

		// Store the Unity callback target and start recognition
		if(intent.getAction().equals("Unity_Object_Setter"))
		{
			Log.d(Speech_lib.TAG, "Unity_Object_Setter");
			Log.d(Speech_lib.TAG, "Unity_Object = " + intent.getStringExtra("Unity_Object"));
			Log.d(Speech_lib.TAG, "Method_Name = " + intent.getStringExtra("Method_Name"));
			Unity_Object_Setter(intent.getStringExtra("Unity_Object"), intent.getStringExtra("Method_Name"));

			MyRecogStart();
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, so an
		// interrupted recognition is not retried.
		return START_NOT_STICKY;
	}


	@SuppressLint("NewApi")
	@Override
	public void onDestroy()
	{
		// Reached after stopSelf from the listener or stopService from the starter.
		stopListening();

		Log.d(TAG, "onDestory");
		super.onDestroy();
	}


	@SuppressLint("NewApi")
	public void stopListening()
	{
		Log.d(TAG, "stopListening");
		// speechRecognizer is null until the broadcast has created the recognizer.
		if(speechRecognizer != null)
		{
			speechRecognizer.destroy();
		}
		stopBroadcastReceiver();
	}


	private static String str;


	public void MyRecogStart()
	{
		Intent mIntent = new Intent(ACTION_NAME);
		// Limiting the broadcast to this app's package, together with RECEIVER_NOT_EXPORTED on
		// newer versions, keeps it to the receiver registered above.
		mIntent.setPackage(getApplicationContext().getPackageName());
		getApplicationContext().sendBroadcast(mIntent);
	}

	@SuppressLint("NewApi")
	public void registerBroadcastReceiver()
	{
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);

		// API 33 and later require an exported flag when registering at runtime; older versions
		// use the two-argument form.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			getApplicationContext().registerReceiver(mBroadcastReceiver, myIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			getApplicationContext().registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	public void stopBroadcastReceiver()
	{
		getApplicationContext().unregisterReceiver(mBroadcastReceiver);
	}



	public static void Unity_Object_Setter(String unity_Object, String method_name)
	{
		Speech_lib.Unity_Object = unity_Object;
		Speech_lib.Method_Name = method_name;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	public static void sendStr(String str)
	{
		Log.d(Speech_lib.TAG, "Unity send message = " + str);
		// UnitySendMessage calls Method_Name on the GameObject named Unity_Object, with the phrase
		// as its argument.
		UnityPlayer.UnitySendMessage(Unity_Object, Method_Name, str);
	}

	public static void errorStr(String str)
	{
		Log.d(Speech_lib.TAG, "Unity send error message = " + str);
		UnityPlayer.UnitySendMessage(Unity_Object, Error_Method_Name, str);
	}

	public static void actionUnity(){
		Log.e(Speech_lib.TAG, "start actionUnity method");

	}

	private void stopService()
	{
		stopSelf();
	}

	// Reports the recognition result or error to Unity, then stops the service
	@SuppressLint("NewApi")
	class listener implements RecognitionListener
	{
		public void onReadyForSpeech(Bundle params) {}

		public void onBeginningOfSpeech() {}

		public void onRmsChanged(float rmsdB) {}

		public void onBufferReceived(byte[] buffer) {}

		public void onEndOfSpeech() {}

		public void onPartialResults(Bundle partialResults) {}

		public void onEvent(int eventType, Bundle params) {}

		public void onError(int error)
		{
			// Each listed error is reported by its constant name and ends the service; any other
			// code is ignored and does not stop the service.
			switch(error)
			{
				case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
					errorStr("ERROR_NETWORK_TIMEOUT");
					stopService();
					break;
				case SpeechRecognizer.ERROR_NETWORK:
					errorStr("ERROR_NETWORK");
					stopService();
					break;
				case SpeechRecognizer.ERROR_AUDIO:
					errorStr("ERROR_AUDIO");
					stopService();
					break;
				case SpeechRecognizer.ERROR_SERVER:
					errorStr("ERROR_SERVER");
					stopService();
					break;
				case SpeechRecognizer.ERROR_CLIENT:
					errorStr("ERROR_CLIENT");
					stopService();
					break;
				case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
					errorStr("ERROR_SPEECH_TIMEOUT");
					stopService();
					break;
				case SpeechRecognizer.ERROR_NO_MATCH:
					errorStr("ERROR_NO_MATCH");
					stopService();
					break;
				case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
					errorStr("ERROR_RECOGNIZER_BUSY");
					stopService();
					break;
				case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
					errorStr("ERROR_INSUFFICIENT_PERMISSIONS");
					stopService();
					break;
				default:
					break;
			}
		}

		public void onResults(Bundle results)
		{
			ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			// Only the top-ranked hypothesis is sent; with an empty list, str keeps the empty
			// string set in onStartCommand, so Unity receives "".
			if(data.size() > 0)
			{
				str = data.get(0);
			}
			Log.d(TAG, "onResults str = " + str);
			sendStr(str);
			// Stopping here runs onDestroy, so the recognizer and receiver are released after the
			// result is sent.
			stopService();
		}
	}
}
