/*
 * Switches the device's audio mode to MODE_IN_COMMUNICATION through AudioManager; the mode holds
 * for the whole device until something sets it again.
 */
package com.welbefen.call.utlis;

import android.content.Context;
import android.media.AudioManager;

public class Compatibility {

	/** Puts the audio into call mode for the voice engine. */
	public static void useWitchMode(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}
}
