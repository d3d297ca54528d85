/*
 * A service that announces "you have a new order" by text-to-speech. onCreate builds the engine,
 * and its asynchronous init callback sets English and speaks once. onBind speaks the same phrase
 * again for each bind, and onDestroy shuts the engine down.
 */
package com.vellerix.courier.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

public class ServiceNewOrder extends Service {
	private TextToSpeech tts;
	private String tag = "ServiceNewOrder";

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(tag, "onBind");
		tts.speak("you have a new order",TextToSpeech.QUEUE_ADD, null);

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "onCreate");
		// onInit runs later on the engine's callback, so the field is assigned before the listener
		// ever uses it.
		tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {

			@Override
			public void onInit(int status) {
				Log.i(tag, "TextToSpeech--onInit");
				if (status == android.speech.tts.TextToSpeech.SUCCESS) {
					Log.i(tag,
							"TextToSpeech--status == TextToSpeech.SUCCESS");
					int result = tts.setLanguage(Locale.ENGLISH);
					// A missing or unsupported language is only logged, and speech is still
					// attempted.
					if ((result != TextToSpeech.LANG_AVAILABLE)
							&& (result != TextToSpeech.LANG_COUNTRY_AVAILABLE)) {
						Log.i(tag, "TTS暂时不支持这种语言的朗读");
					}
					tts.speak("you have a new order",TextToSpeech.QUEUE_ADD, null);
				}

			}
		});
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(tag, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(tag, "onDestroy");
		// Releases the speech engine; the field is not reused after this.
		tts.shutdown();
	}
}
