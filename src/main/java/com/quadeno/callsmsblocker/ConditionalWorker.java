/*
 * Contract for a task that is checked with shouldRun, performed with run and recorded with onDone.
 * TimeConditionalWorker stores the time of the last onDone under a preference key chosen by the
 * subclass. It lets the task run once getFrequency milliseconds have passed since that time; with
 * no stored time it reads 0, so the first check passes.
 */
package com.quadeno.callsmsblocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public interface ConditionalWorker {
    boolean shouldRun(Context context);
    boolean run(Context context);
    void onDone(Context context);

    abstract class TimeConditionalWorker implements ConditionalWorker {
        /**
         * 6 * 60 * 60 * 1000 = 21,600,000 ms; the twelve-hour value is twice that.
         */
        protected static final long SIX_HOURS_IN_MILISEC = 6 * 60 * 60 * 1000;
        protected static final long TWELVE_HOURS_IN_MILISEC = 2 * SIX_HOURS_IN_MILISEC;

        protected abstract long getFrequency();
        protected abstract String getLastRunPrefKey();

        public long getLastTimeRun(Context context) {
            SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(context.getApplicationContext());
            return preferences.getLong(getLastRunPrefKey(), 0);
        }

        @Override
        public void onDone(Context context) {
            SharedPreferences preferences = PreferenceManager.
                    getDefaultSharedPreferences(context.getApplicationContext());
            preferences.edit().putLong(getLastRunPrefKey(), System.currentTimeMillis()).commit();
        }

        @Override
        public boolean shouldRun(Context context) {
            return System.currentTimeMillis() - getLastTimeRun(context) >= getFrequency();
        }
    }
}
