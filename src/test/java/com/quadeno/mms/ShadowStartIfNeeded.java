package com.quadeno.mms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric does not start what Activity.startActivityIfNeeded asks for (MainActivity opens the
 * settings with it); this starts it as Android does when it is not the activity on top. Registered
 * for every test and the start command in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowStartIfNeeded extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        activity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}
