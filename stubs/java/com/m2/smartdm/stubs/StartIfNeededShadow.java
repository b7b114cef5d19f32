package com.m2.smartdm.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in: on a device Activity.startActivityIfNeeded asks the system to start the other
 * program's activity; the JVM host's system drops that request. Here it goes the way of
 * startActivityForResult, so the started activity is recorded like any other.
 */
@Implements(Activity.class)
public class StartIfNeededShadow extends ShadowActivity {

	@RealObject
	private Activity activity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		activity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}
