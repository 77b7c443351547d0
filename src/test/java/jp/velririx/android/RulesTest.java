/*
 * Checks the smaller rules the jobs rest on: BmpUtility's orientation and rotation tests, flip
 * flags, fallbacks for undecodable pictures, an empty store, a missing editor and cancelled
 * results, the composite's layout numbers for several size, scale and frame options, temp-file
 * handling, and the option screen's summaries and change flag. Preferences are written with
 * prefs() before a screen starts. printOf builds a print intent that holds only the two URIs, so
 * the print screen can be checked without the main screen.
 */
package jp.velririx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Host {

	/**
	 * The app's default preferences, which the option screen writes and which decide how the print
	 * screen composes.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Holds only the two URIs and no flip extras.
	 */
	private static Intent printOf(Uri first, Uri second) {
		return new Intent().putExtra("PHOTO_URI1", first).putExtra("PHOTO_URI2", second);
	}

	@Test
	public void orientationCountsASquareAsLandscapeAndOnlyAMixedPairTurns() {
		// checkOrientation returns 1 when width is at least height, so a square counts as
		// landscape, and 0 for a portrait.
		assertEquals(1, BmpUtility.checkOrientation(300, 300));
		assertEquals(1, BmpUtility.checkOrientation(400, 300));
		assertEquals(0, BmpUtility.checkOrientation(300, 400));
		// checkRotation is true only for one 0 and one 1; two equal values, or a value other than
		// 0 or 1, give false.
		assertTrue(BmpUtility.checkRotation(0, 1));
		assertTrue(BmpUtility.checkRotation(1, 0));
		assertFalse(BmpUtility.checkRotation(0, 0));
		assertFalse(BmpUtility.checkRotation(1, 1));
		assertFalse(BmpUtility.checkRotation(2, 0));
	}

	@Test
	public void flipsToggleTheirFlagsAndANewPictureClearsThem() throws Exception {
		DPictureMainActivity main = startMain();
		pick(main, R.id.imageView1, Uri.fromFile(jpeg(400, 300)));
		pick(main, R.id.imageView2, Uri.fromFile(jpeg(400, 300)));
		// Item 1 flips vertically, giving a y scale of -1.
		shadowOf(longPress(main.findViewById(R.id.imageView1))).clickOnItem(1);
		assertTrue(description(shown(main, R.id.imageView1)).contains("scale 1.0 -1.0"));
		// Two horizontal flips cancel out, so only the vertical flag is left.
		shadowOf(longPress(main.findViewById(R.id.imageView1))).clickOnItem(0);
		shadowOf(longPress(main.findViewById(R.id.imageView1))).clickOnItem(0);
		main.findViewById(R.id.imageButton_print).performClick();
		Intent print = shadowOf(main).getNextStartedActivityForResult().intent;
		assertTrue(print.getBooleanExtra("PHOTO_VERTICAL1", false));
		assertFalse(print.getBooleanExtra("PHOTO_HORIZONTAL1", true));

		// A new picture in slot one clears its flip flags.
		pick(main, R.id.imageView1, Uri.fromFile(jpeg(400, 300)));
		main.findViewById(R.id.imageButton_print).performClick();
		print = shadowOf(main).getNextStartedActivityForResult().intent;
		assertFalse(print.getBooleanExtra("PHOTO_VERTICAL1", true));
	}

	@Test
	public void aPictureThatCannotBeDecodedShowsThePlaceholderAndACancelledPickKeepsTheSlot() throws Exception {
		DPictureMainActivity main = startMain();
		File broken = jpeg(40, 30);
		Files.write(broken.toPath(), "no picture".getBytes());
		pick(main, R.id.imageView1, Uri.fromFile(broken));
		// Idle runs whatever the failed load posted before the toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.cannot_open_picture), ShadowToast.getTextOfLatestToast());
		// The slot falls back to the couldnotopen drawable.
		assertTrue(description(shown(main, R.id.imageView1)).contains("drawable/couldnotopen"));

		Bitmap placeholder = shown(main, R.id.imageView1);
		main.findViewById(R.id.imageView1).performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		// A cancelled pick leaves the very same bitmap object in place.
		shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertSame(placeholder, shown(main, R.id.imageView1));
	}

	@Test
	public void loadOnAnEmptyMediaStoreAndPrintWithAnEmptySlotOnlyToast() throws Exception {
		DPictureMainActivity main = startMain();
		// No picture has been scanned into the store here, so load finds nothing and toasts
		// image_not_found.
		main.findViewById(R.id.imageButton_load).performClick();
		idleUntil(() -> main.getString(R.string.image_not_found).equals(ShadowToast.getTextOfLatestToast()));

		pick(main, R.id.imageView1, Uri.fromFile(jpeg(400, 300)));
		main.findViewById(R.id.imageButton_print).performClick();
		// With slot two empty, print starts no activity and only toasts exe_print_before.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		assertEquals(main.getString(R.string.exe_print_before), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editToastsWhenNothingTakesTheEditAndACancelledEditKeepsTheSlot() throws Exception {
		installEditor();
		DPictureMainActivity main = startMain();
		pick(main, R.id.imageView1, Uri.fromFile(jpeg(400, 300)));
		Bitmap before = shown(main, R.id.imageView1);
		// With checkActivities on, starting an intent that no activity resolves fails, and the app
		// answers with install_app_before.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		shadowOf(longPress(main.findViewById(R.id.imageView1))).clickOnItem(2);
		assertEquals(main.getString(R.string.install_app_before), ShadowToast.getTextOfLatestToast());

		// With the check off, the edit intent is recorded as started, so a cancelled result can be
		// fed back.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		shadowOf(longPress(main.findViewById(R.id.imageView1))).clickOnItem(2);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(edit, Activity.RESULT_CANCELED, null);
		assertSame(before, shown(main, R.id.imageView1));
	}

	@Test
	public void twoPortraitsSwapTheCanvasAndFilmWhiteGoesTopAndBottom() throws Exception {
		// size 1, scale 2 (Keep aspect) and frame type 3; two portraits swap the canvas to 768 by
		// 1024.
		prefs().edit().putString("size", "1").putString("scale", "2").putString("frametype", "3").commit();
		DPictureExecActivity exec = compose(printOf(Uri.fromFile(jpeg(300, 400)), scanned(jpeg(600, 800))));
		Bitmap composite = shown(exec, R.id.imageView1);
		assertEquals(768, composite.getWidth());
		assertEquals(1024, composite.getHeight());
		String[] draws = description(composite).split("\\n");
		assertTrue(draws[1], draws[1].contains("at (0,0) with height=1024 and width=768"));
		assertTrue(draws[3], draws[3].contains("frame_film_top_white"));
		assertTrue(draws[4], draws[4].contains("frame_film_bottom_white"));
		// The bottom film strip is 77 high and sits at 1024 - 77 = 947.
		assertTrue(draws[4], draws[4].endsWith("at (0,947) with height=77 and width=768"));
	}

	@Test
	public void keepAspectCentresATurnedPictureAndFilmBlackGoesLeftAndRight() throws Exception {
		// size 3 gives 640 by 480, scale 2 keeps aspect, frame type 4 is film black, and the 300
		// by 500 portrait turns against the landscape.
		prefs().edit().putString("size", "3").putString("scale", "2").putString("frametype", "4").commit();
		DPictureExecActivity exec = compose(printOf(Uri.fromFile(jpeg(400, 300)), scanned(jpeg(300, 500))));
		String[] draws = description(shown(exec, R.id.imageView1)).split("\\n");
		assertTrue(draws[0], draws[0].contains("640 x 480"));
		// Once turned, the picture is 500 by 300; it is scaled by min(640/500, 480/300) = 1.28 to
		// 640 by 384, then drawn unturned, 384 wide and 640 high, centred on (320,240): x = 320 -
		// 192 = 128, y = 240 - 320 = -80.
		assertTrue(draws[2], draws[2].contains("at (128,-80) with height=640 and width=384"));
		assertTrue(draws[3], draws[3].contains("frame_film_left_black"));
		assertTrue(draws[4], draws[4].contains("frame_film_right_black"));
		// The right strip is 64 wide and sits at 640 - 64 = 576.
		assertTrue(draws[4], draws[4].endsWith("at (576,0) with height=480 and width=64"));
	}

	@Test
	public void emptyOrUnknownSizeFallsBackTo800x600AndFrameNoneDrawsNoFrame() throws Exception {
		// Both an empty size and an unknown size value fall back to the default.
		for (String size : new String[] {"", "9"}) {
			prefs().edit().putString("size", size).putString("frametype", "1").commit();
			DPictureExecActivity exec = compose(printOf(Uri.fromFile(jpeg(400, 300)), Uri.fromFile(jpeg(400, 300))));
			String description = description(shown(exec, R.id.imageView1));
			assertTrue(description, description.startsWith("Bitmap (800 x 600)"));
			// Frame type 1 adds no draw, leaving the header plus the two pictures: three lines.
			assertEquals(3, description.split("\\n").length);
		}
	}

	@Test
	public void shareAfterSaveSharesTheSavedPictureWithoutSavingAgain() throws Exception {
		DPictureExecActivity exec = compose(printOf(Uri.fromFile(jpeg(400, 300)), Uri.fromFile(jpeg(400, 300))));
		exec.findViewById(R.id.imageButton_save).performClick();
		exec.findViewById(R.id.imageButton_share).performClick();
		Uri shared = shadowOf(exec).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM);
		// The save inserted the first row, id 1; share reuses that URI, and the toast stays
		// exe_save_finish rather than exe_save_share.
		assertEquals("content://media/external/images/media/1", shared.toString());
		assertEquals(exec.getString(R.string.exe_save_finish), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tempFilesRefuseAnExistingNameAndDeleteTempFileEmptiesNestedFolders() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tmp");
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		// The first write of a.jpg into the folder succeeds.
		assertNotNull(BmpUtility.saveImageAsTemp(cr, "a", 0, dir.getPath(), "a.jpg", bitmap));
		// The same name again returns null instead of overwriting; a null bitmap also gives null.
		assertNull(BmpUtility.saveImageAsTemp(cr, "a", 0, dir.getPath(), "a.jpg", bitmap));
		assertNull(BmpUtility.saveImageAsTemp(cr, "b", 0, dir.getPath(), "b.jpg", null));

		File nested = new File(dir, "x/y");
		assertTrue(nested.mkdirs());
		assertTrue(new File(nested, "z.jpg").createNewFile());
		// deleteTempFile removes the nested folders and the file inside them, then the folder
		// itself, and returns true.
		assertTrue(BmpUtility.deleteTempFile(dir));
		assertFalse(dir.exists());
	}

	@Test
	public void optionSummariesShowStoredValuesAndAnEmptySizeShowsTheDefault() {
		// An empty size still shows " 800x600"; scale 2 and frametype 4 show their names; seekbar1
		// shows 10 while seekbar2 keeps its default 120.
		prefs().edit().putString("size", "").putString("scale", "2").putString("frametype", "4")
				.putBoolean("autosave", false).putInt("seekbar1", 10).commit();
		OptionMenuActivity option = Robolectric.buildActivity(OptionMenuActivity.class).setup().get();
		ListView list = option.getListView();
		String[] summaries = {" 800x600", " Keep aspect", " Film black",
				" " + option.getString(R.string.pre_share_autosave_off), " 10", " 120"};
		for (int i = 0; i < summaries.length; i++) {
			assertEquals(summaries[i], ((Preference) list.getItemAtPosition(i)).getSummary());
		}
	}

	@Test
	public void autosaveAloneIsNoChangeAndTheFirstSliderDefaultsTo200() {
		OptionMenuActivity option = Robolectric.buildActivity(OptionMenuActivity.class).setup().get();
		// Row 4 opens the first slider, which starts at 200 when no value is stored.
		shadowOf(option.getListView()).performItemClick(4);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(200, ((SeekBar) dialog.findViewById(R.id.SeekBar01)).getProgress());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Toggling only autosave and then pressing back reports no option change; the default of
		// true makes a missing extra fail.
		shadowOf(option.getListView()).performItemClick(3);
		option.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(shadowOf(option).getResultIntent().getBooleanExtra("OPTION_CHANGE", true));
	}
}
