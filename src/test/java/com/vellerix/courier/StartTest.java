/*
 * Starts the app the way the launcher would and saves a picture of its first screen. A new backend
 * replacement starts with each test instance and stops after the test. The launcher activity comes
 * from the package's launch intent and is driven through its lifecycle by Robolectric. Its window
 * is then laid out at 480 by 800 pixels, drawn into a bitmap and written as a PNG. Native graphics
 * mode is what lets the drawing produce real pixels for the file.
 */
package com.vellerix.courier;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start command: the backend replacement runs, Robolectric starts the application and the
 * launcher activity as Android does, and the screen is saved to the file named by -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own backend, which
	 * stop releases afterwards.
	 */
	private final Backend backend = Backend.start();

	@After
	public void stop() {
		backend.stop();
	}

	@Test
	public void startsLauncherAndSavesScreen() throws Exception {
		// The launch intent comes from the manifest's launcher entry; its component names the
		// activity class to build.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so the screen shows what a
		// real start would show.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View root = activity.getWindow().getDecorView();
		// The decor view is measured and laid out to exact sizes by hand, because drawing an
		// unmeasured view would give an empty bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/start.png"));
		// The absolute file is used so that a bare name such as "start.png" still has a parent
		// directory to create.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(file.length() > 0);
	}
}
