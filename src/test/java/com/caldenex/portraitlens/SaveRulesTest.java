package com.caldenex.portraitlens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under saving: the save list, the sizes its entries give, stored favourites, failed saves. */
@RunWith(RobolectricTestRunner.class)
public class SaveRulesTest {

	private static File picturesDir(MainActivity a) {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), a.applicationName);
	}

	/** Saves with save list entry pos and returns the size of the file it wrote. */
	private static int[] save(MainActivity a, DstFragment dst, int pos) {
		for (File f : picturesDir(a).listFiles())
			f.delete();
		ShadowToast.reset();
		dst.spinnerSave.setSelection(pos);
		TestApp.waitFor(() -> !TestApp.busy() && ShadowToast.shownToastCount() == 1);
		assertEquals("Portrait saved", ShadowToast.getTextOfLatestToast());
		File[] files = picturesDir(a).listFiles((d, n) -> !n.startsWith("~"));
		assertEquals(1, files.length);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(files[0].getPath(), o);
		return new int[] { o.outWidth, o.outHeight };
	}

	@Test
	public void saveListFollowsTheMiniatureAndEachEntryItsSize() throws Exception {
		MainActivity a = TestApp.start(false);
		a.speedOptimization = false;

		// a 1280x720 miniature of a photo twice its size: screen, 2 MP, 3 MP (capped below 3.7)
		a.displayWidth = 1280;
		a.displayHeight = 720;
		DstFragment dst = TestApp.portrait(a, TestApp.photo(2560, 1440));
		assertEquals(2, a.scaleOrigin);
		assertEquals(Arrays.asList("Save screen image", "2 MP", "3 MP"), a.save_string);
		assertEquals(Arrays.asList(0, 2, 3), a.save_int);
		assertEquals(3, dst.spinnerSave.getCount());
		// 3 MP is held to SavedImage's 3,000,000 pixels
		int[] size = save(a, dst, 2);
		assertEquals(3000000, size[0] * size[1], 6000);
		assertEquals(16 / 9.0, size[0] / (double) size[1], 0.01);

		// an 800x600 miniature of a 1600x1200 photo: screen, 1 MP, original
		a = TestApp.start(false);
		a.speedOptimization = false;
		a.displayWidth = 800;
		a.displayHeight = 600;
		dst = TestApp.portrait(a, TestApp.photo(1600, 1200));
		assertEquals(Arrays.asList("Save screen image", "1 MP", "Save original size"), a.save_string);
		assertEquals(Arrays.asList(0, 1, 99), a.save_int);
		size = save(a, dst, 1);
		assertEquals(1048576, size[0] * size[1], 3000);
		assertArrayEquals(new int[] { 1600, 1200 }, save(a, dst, 2));
	}

	/** Every field of the setting, in declaration order. */
	private static Object[] fields(FiltersSetting fs) throws Exception {
		Field[] f = FiltersSetting.class.getDeclaredFields();
		Object[] values = new Object[f.length];
		for (int i = 0; i < f.length; i++) {
			f[i].setAccessible(true);
			values[i] = f[i].get(fs);
		}
		return values;
	}

	@Test
	public void favouritesHaveDefaultsAndStoreUnderTheirSlot() throws Exception {
		MainActivity a = TestApp.start(false);
		DstFragment dst = TestApp.dst(a);

		// the five defaults: scale, grip, blur obj/bkg, saturation obj/bkg, brightness bkg
		String[] titles = { "Auto level", "Blurred background", "Tone", "Colour", "Empty" };
		int[][] sets = { { 50, 25, 50, 40, 50, 45, 50 }, { 48, 27, 55, 35, 55, 40, 50 }, { 46, 29, 60, 25, 58, 30, 45 },
				{ 48, 27, 50, 60, 55, 0, 50 }, { 48, 27, 55, 35, 55, 40, 50 } };
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], dst.spinnerFavorite.getItemAtPosition(i));
			dst.spinnerFavorite.setSelection(i);
			FiltersSetting fs = dst.filtersSet;
			assertArrayEquals(titles[i], sets[i], new int[] { fs.getScale(), fs.getGrip(), fs.getBlurObj(), fs.getBlurBkg(),
					fs.getSaturObj(), fs.getSaturBkg(), fs.getBrightnessBkg() });
		}

		// a set stored under slot 3 comes back whole from slot 3 only
		FiltersSetting fs = new FiltersSetting();
		Field[] f = FiltersSetting.class.getDeclaredFields();
		for (int i = 0; i < f.length; i++) {
			f[i].setAccessible(true);
			if (f[i].getType() == boolean.class)
				f[i].set(fs, true);
			else
				f[i].set(fs, 200 + i);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		SharedPreferences.Editor edit = prefs.edit();
		fs.saveToPrefs(edit, 3);
		assertTrue(edit.commit());
		FiltersSetting back = new FiltersSetting();
		back.loadFromPrefs(prefs, 3);
		assertArrayEquals(fields(fs), fields(back));
		back = new FiltersSetting();
		back.loadFromPrefs(prefs, 2);
		assertArrayEquals(fields(new FiltersSetting()), fields(back));
	}

	@Test
	public void aSaveThatCannotReadOrWriteSaysItFailed() throws Exception {
		MainActivity a = TestApp.start(false);
		File photo = TestApp.photo(400, 300);
		DstFragment dst = TestApp.portrait(a, photo);
		// the photo is gone by the time the save reads it
		assertTrue(photo.delete());
		dst.spinnerSave.setSelection(1);
		TestApp.waitFor(() -> !TestApp.busy() && ShadowToast.shownToastCount() > 0);
		assertEquals("Could not save the portrait", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();

		// the app's Pictures folder can't be made: a file holds its name
		File dir = picturesDir(a);
		for (File f : dir.listFiles())
			f.delete();
		assertTrue(dir.delete());
		assertTrue(dir.createNewFile());

		dst.spinnerSave.setSelection(1);
		TestApp.waitFor(() -> !TestApp.busy() && ShadowToast.shownToastCount() > 0);
		assertEquals("Could not save the portrait", ShadowToast.getTextOfLatestToast());
		assertTrue(dir.delete());
	}
}
