/*
 * Ends an incoming call: block() asks the TelecomManager to end it and, if that throws, falls back
 * to switching the ringer to silent and straight back.
 */
package com.quadeno.callsmsblocker.util;

import android.content.Context;
import android.media.AudioManager;
import android.telecom.TelecomManager;

public class CallInterruptor {

    private TelecomManager mTelecomManager;
    private AudioManager mAudioManager;

    /**
     * The call is ended through the platform's TelecomManager; any failure leaves both fields null,
     * since the audio manager is fetched last.
     */
    public CallInterruptor(Context context) {
        try {
            mTelecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void block() {
        try {
            // A null mTelecomManager also throws here and lands in the catch, so the ringer
            // fallback runs in that case too.
            mTelecomManager.endCall();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // The current mode is saved first so the ringer can be restored right after
                // silencing; a failure here is only printed.
                int state = mAudioManager.getRingerMode();
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                mAudioManager.setRingerMode(state);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
