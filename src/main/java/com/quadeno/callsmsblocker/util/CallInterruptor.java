package com.quadeno.callsmsblocker.util;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class CallInterruptor {

    private ITelephony mTelephonyService;
    private AudioManager mAudioManager;

    /**
     * getITelephony is hidden, so it is looked up by reflection on the runtime class; any failure
     * leaves both fields null, since the audio manager is fetched last.
     */
    public CallInterruptor(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class tmClass = Class.forName(tm.getClass().getName());
            Method getITelephony = tmClass.getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            mTelephonyService = (ITelephony) getITelephony.invoke(tm);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void block() {
        try {
            mTelephonyService.endCall();
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback when endCall throws, including when the service is null: the ringer is set
            // to silent and then back to its previous mode.
            try {
                int state = mAudioManager.getRingerMode();
                mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                mAudioManager.setRingerMode(state);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }
}
