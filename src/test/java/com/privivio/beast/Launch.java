/*
 * Runs the app's launcher activity once under Robolectric, using native graphics so drawing
 * produces real pixels, and reports what it shows. The activity is found through the package
 * manager's launch intent rather than named here, so the manifest alone decides which class is
 * built.
 */
package com.privivio.beast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start. Android is Robolectric here: this does the host's part and no more. It starts the
 * activity that the manifest names as launcher, through the launcher intent, lets the main looper
 * run, prints the URL that the WebView was given and writes the screen to target/screen.png.
 * Left out of the test run; run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launch intent carries only a component name, so the class is loaded by that name and
		// narrowed to Activity, which buildActivity needs; asSubclass throws if the named class is
		// not an Activity.
		Class<? extends Activity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launched, launcher).setup().get();
		// Work posted to the paused main looper during setup runs only once it is idled, so the
		// loaded URL is read after this.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = (WebView) activity.findViewById(R.id.webView1);
		System.out.println(launched.getSimpleName() + " started; its WebView loads " + shadowOf(webView).getLastLoadedUrl());
		View screen = activity.getWindow().getDecorView();
		// The decor view was measured and laid out during setup, and its size sets the bitmap; a
		// zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under Maven is the module root, so
		// target must already exist.
		try(FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen is in target/screen.png");
	}
}
