package com.m2.smartdm.stubs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.m2.smartdm.SmartDMActivity;
import com.m2.smartdm.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's host: starts the app the way Android would, from the launcher activity of the
 * manifest with SmartDMApplication as the application, and does the device's and the user's part
 * (time passing, granted permissions). Run as the start command (README); tests launch the app
 * through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/** Lets time pass on the main thread, running what falls due. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the activity that the app asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startNext(Activity from) {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			next = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
			return Robolectric.buildActivity(type, next).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the launcher activity and waits out the splash. */
	public static ActivityController<SplashActivity> launchSplash() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup();
	}

	/** From the launcher to the main screen, with no security code stored. */
	public static SmartDMActivity launch() {
		ActivityController<SplashActivity> splash = launchSplash();
		idle(2000);
		ActivityController<SmartDMActivity> main = startNext(splash.get());
		idle(200);
		return main.get();
	}

	public static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void start() throws Exception {
		SmartDMActivity main = launch();
		screenshot(main, new File("target/dictate-tab.png"));
		main.mTabHost.getTabWidget().getChildAt(1).performClick();
		idle(200);
		screenshot(main, new File("target/recordings-tab.png"));
		assertTrue(new File("target/recordings-tab.png").length() > 0);
	}
}
