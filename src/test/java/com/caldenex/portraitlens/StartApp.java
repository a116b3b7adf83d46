package com.caldenex.portraitlens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, the Android host here (not part of the test suite):
 *   mvn -B test -Dtest=StartApp -Dphoto=/path/to/photo.jpg
 * launches MainActivity as the launcher would, hands the photo to the gallery button's result as
 * a picker would, waits for the app's background work and writes a PNG of the window to target/.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		MainActivity activity = controller.get();
		String photo = System.getProperty("photo", "");
		if (!photo.isEmpty()) {
			TestApp.pickPhoto(activity, new File(photo));
			TestApp.waitFor(() -> TestApp.src(activity).srcImageCreated);
		}
		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File out = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream fos = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("Window written to " + out);
	}
}
