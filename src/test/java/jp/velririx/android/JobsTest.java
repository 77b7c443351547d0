/*
 * Drives each feature through the real activities under Robolectric, with Host standing up the
 * media-store provider, writing JPEG files and playing the user's taps, picker answers and long
 * presses. Most tests start the main screen, fill its two slots, tap print and read the intent it
 * sends. That intent then goes to DPictureExecActivity, and idleUntil waits while a background
 * thread composes and posts the result to the main looper. Results are read from intent extras,
 * toasts, dialogs, media-store rows and the shadow bitmap description, whose lines record each
 * draw made on a bitmap.
 */
package jp.velririx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of the app, started the way a user starts it. */
public class JobsTest extends Host {

	@Test
	public void startShowsTwoSlotsAndButtonsClosesSplashAndDeletesTempFolder() {
		// saveImageAsTemp, given only a resolver and a bitmap, writes into the app's temp folder;
		// that folder's absence after launch shows that starting the main screen deletes it.
		File temp = new File(BmpUtility.saveImageAsTemp(cr, Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565)).getPath());
		// Resolving the manifest's launcher entry, rather than naming the class, checks that the
		// main screen is what the user actually starts.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jp.velririx.android");
		assertEquals(DPictureMainActivity.class.getName(), launcher.getComponent().getClassName());

		DPictureMainActivity main = Robolectric.buildActivity(DPictureMainActivity.class, launcher).setup().get();

		assertFalse(temp.getParentFile().exists());
		// All four controls must be on screen once setup finishes.
		for (int id : new int[] {R.id.imageView1, R.id.imageView2, R.id.imageButton_load, R.id.imageButton_print}) {
			assertTrue(main.findViewById(id).isShown());
		}
		// After setup the splash is the latest dialog, and the ll_apptitle view identifies it.
		AlertDialog splash = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(splash.findViewById(R.id.ll_apptitle));
		// Still showing at 1900 ms and gone by 2000 ms, so the splash closes within that last 100
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(splash.isShowing());
	}

	@Test
	public void pickShowsTheMediaStorePictureDownSampledToTheSlot() throws Exception {
		DPictureMainActivity main = startMain();
		ImageView slot = main.findViewById(R.id.imageView2);

		// The 1600 by 1200 JPEG is recorded in the media store, so the slot loads it through a
		// content URI.
		Intent picker = pick(main, R.id.imageView2, scanned(jpeg(1600, 1200)));

		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals("image/*", picker.getType());
		// Integer division, as in a whole down-sample factor: for a 400 by 300 slot, sample is
		// max(4, 4) = 4 and the shown bitmap is 400 by 300. Requiring sample above 1 makes sure
		// the picture was really reduced, not decoded at full size.
		int sample = Math.max(1600 / slot.getWidth(), 1200 / slot.getHeight());
		assertTrue(sample > 1);
		assertEquals(1600 / sample, shown(main, R.id.imageView2).getWidth());
		assertEquals(1200 / sample, shown(main, R.id.imageView2).getHeight());
	}

	@Test
	public void loadPutsRandomMediaStorePicturesIntoBothSlots() throws Exception {
		// Two stored pictures, one of each orientation, so either slot can receive either URI.
		Uri landscape = scanned(jpeg(400, 300));
		Uri portrait = scanned(jpeg(300, 400));
		DPictureMainActivity main = startMain();
		// The slot's starting bitmap; the wait below ends once the background load replaces it.
		Bitmap before = shown(main, R.id.imageView2);

		main.findViewById(R.id.imageButton_load).performClick();

		// While load chooses pictures at random, it shows a progress dialog with the
		// sel_pict_random message.
		assertEquals(main.getString(R.string.sel_pict_random),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// The load runs off the main thread and posts its result, so the looper has to be run
		// until slot two changes.
		idleUntil(() -> shown(main, R.id.imageView2) != before);
		main.findViewById(R.id.imageButton_print).performClick();
		Intent print = shadowOf(main).getNextStartedActivityForResult().intent;
		// Each slot must hold one of the two stored URIs; the same URI in both slots also passes.
		for (String extra : new String[] {"PHOTO_URI1", "PHOTO_URI2"}) {
			Uri uri = print.getParcelableExtra(extra);
			assertTrue(uri + "", uri.equals(landscape) || uri.equals(portrait));
		}
		// Slot one must no longer be drawn from drawable/p1, so load replaced it as well.
		assertFalse(description(shown(main, R.id.imageView1)).contains("drawable/p1"));
	}

	@Test
	public void flipMirrorsTheSlotAndPrintPassesTheFlag() throws Exception {
		DPictureMainActivity main = startMain();
		pick(main, R.id.imageView1, Uri.fromFile(jpeg(400, 300)));
		// Slot two was never filled, so a long press on it opens no context menu.
		assertNull(longPress(main.findViewById(R.id.imageView2)));

		AlertDialog menu = longPress(main.findViewById(R.id.imageView1));
		assertEquals(main.getString(R.string.context_menu_title), shadowOf(menu).getTitle());
		// Without installEditor the menu holds only the two flip items: horizontal at 0, vertical
		// at 1.
		assertEquals(2, menu.getListView().getCount());
		assertEquals(main.getString(R.string.context_menu_vertical), menu.getListView().getItemAtPosition(1).toString());
		shadowOf(menu).clickOnItem(0);

		// Item 0 mirrors horizontally, so the slot is redrawn with an x scale of -1.
		assertTrue(description(shown(main, R.id.imageView1)).contains("scale -1.0 1.0"));
		pick(main, R.id.imageView2, Uri.fromFile(jpeg(400, 300)));
		main.findViewById(R.id.imageButton_print).performClick();
		Intent print = shadowOf(main).getNextStartedActivityForResult().intent;
		// Each default is the opposite of the expected value, so a missing extra fails the check.
		assertTrue(print.getBooleanExtra("PHOTO_HORIZONTAL1", false));
		assertFalse(print.getBooleanExtra("PHOTO_VERTICAL1", true));
	}

	@Test
	public void editSendsTheSlotToTheEditorAndShowsWhatItReturns() throws Exception {
		// With the editor installed the context menu gains a third item, edit, at position 2.
		installEditor();
		DPictureMainActivity main = startMain();
		Uri picture = scanned(jpeg(400, 300));
		pick(main, R.id.imageView2, picture);

		AlertDialog menu = longPress(main.findViewById(R.id.imageView2));
		assertEquals(main.getString(R.string.context_menu_edit), menu.getListView().getItemAtPosition(2).toString());
		shadowOf(menu).clickOnItem(2);

		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// The edit intent carries the slot's own media-store URI and an image type, so the editor
		// opens that picture.
		assertEquals(picture, edit.getData());
		assertEquals("image/*", edit.getType());
		Uri edited = scanned(jpeg(300, 400));
		// The editor answers with a different, portrait picture; once the slot shows it, height
		// exceeds width.
		shadowOf(main).receiveResult(edit, Activity.RESULT_OK, new Intent().setData(edited));
		assertTrue(shown(main, R.id.imageView2).getHeight() > shown(main, R.id.imageView2).getWidth());
	}

	@Test
	public void printComposesBothPicturesTurnedFlippedAndFramed() throws Exception {
		DPictureMainActivity main = startMain();
		// Slot one gets a 1600 by 1200 landscape from a file URI; slot two gets a 600 by 800
		// portrait from the store, then item 0 mirrors it.
		pick(main, R.id.imageView1, Uri.fromFile(jpeg(1600, 1200)));
		pick(main, R.id.imageView2, scanned(jpeg(600, 800)));
		shadowOf(longPress(main.findViewById(R.id.imageView2))).clickOnItem(0);
		main.findViewById(R.id.imageButton_print).performClick();
		Intent print = shadowOf(main).getNextStartedActivityForResult().intent;

		DPictureExecActivity exec = compose(print);
		assertEquals(exec.getString(R.string.exe_pict_processing),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		// With default options the composite is 800 by 600.
		Bitmap composite = shown(exec, R.id.imageView1);
		assertEquals(800, composite.getWidth());
		assertEquals(600, composite.getHeight());
		String[] draws = description(composite).split("\n");
		// The landscape picture is stretched over the whole canvas.
		assertTrue(draws[1], draws[1].contains("at (0,0) with height=600 and width=800"));
		assertTrue(draws[3], draws[3].contains("scale -1.0 1.0"));
		// A mixed pair turns the portrait; it is drawn at its unturned size, centred: x = (800 -
		// 600) / 2 = 100, y = (600 - 800) / 2 = -100, with the x scale of -1 from the flip.
		assertTrue(draws[3], draws[3].contains("at (100,-100) with height=800 and width=600"));
		// The default frame, frame_paper_y, is drawn after both pictures.
		assertTrue(draws[4], draws[4].contains("drawable/frame_paper_y"));

		// A file with a .jpg name holding bytes that are no picture; Host makes such data decode
		// to null.
		File broken = jpeg(40, 30);
		Files.write(broken.toPath(), "no picture".getBytes());
		// putExtra changes the same print intent, so only the first URI differs from the run
		// above.
		DPictureExecActivity failed = Robolectric.buildActivity(DPictureExecActivity.class,
				print.putExtra("PHOTO_URI1", Uri.fromFile(broken))).setup().get();
		// Faced with an undecodable picture, the print screen toasts cannot_open_picture and
		// finishes itself.
		idleUntil(failed::isFinishing);
		assertEquals(failed.getString(R.string.cannot_open_picture), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesTheJpegAndRecordsItInTheMediaStoreOnce() throws Exception {
		DPictureMainActivity main = startMain();
		DPictureExecActivity exec = compose(printIntent(main, jpeg(400, 300), jpeg(400, 300)));

		exec.findViewById(R.id.imageButton_save).performClick();

		assertEquals(exec.getString(R.string.exe_save_finish), ShadowToast.getTextOfLatestToast());
		String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME};
		// The last row of the store is the one the save just inserted.
		Cursor rows = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		assertTrue(rows.moveToLast());
		File saved = new File(rows.getString(1));
		// The file lands under DCIM/Camera, named DP_ followed by eight digits, an underscore and
		// six digits.
		assertTrue(saved.getPath().matches(".*/DCIM/Camera/DP_\\d{8}_\\d{6}\\.jpg"));
		// DISPLAY_NAME and MIME_TYPE are filled in for the row, not only DATA.
		assertEquals(saved.getName(), rows.getString(3));
		assertEquals("image/jpeg", rows.getString(2));
		assertTrue(saved.length() > 0);
		Uri row = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getString(0));
		// Opening the row's content URI shows that the provider can serve the saved file.
		cr.openInputStream(row).close();

		// Saving the same composite a second time only toasts exe_save_already.
		exec.findViewById(R.id.imageButton_save).performClick();
		assertEquals(exec.getString(R.string.exe_save_already), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSavesFirstWithAutosaveOrSharesATempFileWithout() throws Exception {
		DPictureMainActivity main = startMain();
		Intent print = printIntent(main, jpeg(400, 300), jpeg(400, 300));
		DPictureExecActivity exec = compose(print);
		// Autosave is on by default, so share first saves the composite: the stream is a content
		// URI with authority media, and the toast is exe_save_share.
		exec.findViewById(R.id.imageButton_share).performClick();
		Intent share = shadowOf(exec).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(exec.getString(R.string.exe_save_share), ShadowToast.getTextOfLatestToast());
		Uri saved = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("media", saved.getAuthority());

		// With autosave off, composing again from the same intent yields a fresh print screen that
		// has saved nothing.
		PreferenceManager.getDefaultSharedPreferences(exec).edit().putBoolean("autosave", false).commit();
		exec = compose(print);
		exec.findViewById(R.id.imageButton_share).performClick();
		share = shadowOf(exec).getNextStartedActivityForResult().intent;
		Uri temp = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// Without autosave the stream is a temp file, tmp_ plus digits, under data/.dPicture.
		assertTrue(temp.getPath().matches(".*/data/\\.dPicture/tmp_\\d{8}_\\d{6}\\.jpg"));
		assertTrue(new File(temp.getPath()).exists());
		// Once the share activity returns, sharing again writes a new temp file, so its URI
		// differs.
		shadowOf(exec).receiveResult(share, Activity.RESULT_OK, null);
		exec.findViewById(R.id.imageButton_share).performClick();
		assertNotEquals(temp, shadowOf(exec).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void optionsShowSummariesResetAndMakeThePrintScreenRecompose() throws Exception {
		DPictureExecActivity exec = compose(printIntent(startMain(), jpeg(400, 300), jpeg(400, 300)));
		exec.findViewById(R.id.imageButton_share).performClick();
		// This URI is kept so that, after the options change, a different URI shows the composite
		// was made again.
		Uri shared = shadowOf(exec).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM);
		Menu menu = new RoboMenu(exec);
		// RoboMenu collects the items the activity adds; item 0 opens the options screen.
		exec.onCreateOptionsMenu(menu);
		assertEquals(exec.getString(R.string.Option), menu.getItem(0).getTitle());
		shadowOf(exec).clickMenuItem(menu.getItem(0).getItemId());
		Intent options = shadowOf(exec).getNextStartedActivityForResult().intent;
		// The options screen starts from the very intent the print screen sent, so its result can
		// be fed back to it.
		OptionMenuActivity option = Robolectric.buildActivity(OptionMenuActivity.class, options).setup().get();
		ListView list = option.getListView();
		// Rows by position: 0 size, 1 scale, 2 frame type, 3 autosave, 4 first slider, 5 second
		// slider. Clicking row 3 turns autosave off.
		shadowOf(list).performItemClick(3);
		assertEquals(" " + option.getString(R.string.pre_share_autosave_off),
				((Preference) list.getItemAtPosition(3)).getSummary());
		// Menu.FIRST is reset: every summary returns to its default, and the stored autosave and
		// seekbar2 values follow.
		shadowOf(option).clickMenuItem(Menu.FIRST);
		String[] reset = {" 800x600", " Fit", " Paper", " " + option.getString(R.string.pre_share_autosave_on), " 200", " 120"};
		for (int i = 0; i < reset.length; i++) {
			assertEquals(reset[i], ((Preference) list.getItemAtPosition(i)).getSummary());
		}
		assertTrue(PreferenceManager.getDefaultSharedPreferences(option).getBoolean("autosave", false));
		assertEquals(120, PreferenceManager.getDefaultSharedPreferences(option).getInt("seekbar2", 0));

		shadowOf(list).performItemClick(0);
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 2 of the size list is 640x480.
		shadowOf(sizes).clickOnItem(2);
		// The list posts its dismiss to the dialog's window, which Robolectric never attaches: run it here.
		sizes.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(" 640x480", ((Preference) list.getItemAtPosition(0)).getSummary());
		// Back finishes the options screen with RESULT_OK and an OPTION_CHANGE flag, because a
		// preference changed.
		option.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(option.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(option).getResultCode());
		assertTrue(shadowOf(option).getResultIntent().getBooleanExtra("OPTION_CHANGE", false));
		// Once the print screen gets that result it composes again, and the composite width
		// becomes 640.
		shadowOf(exec).receiveResult(options, Activity.RESULT_OK, shadowOf(option).getResultIntent());
		idleUntil(() -> shown(exec, R.id.imageView1).getWidth() == 640);
		exec.findViewById(R.id.imageButton_share).performClick();
		assertNotEquals(shared, shadowOf(exec).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The configuration after turning the device; the manifest declares that both screens handle it. */
	private static Configuration turned(Activity activity, int orientation) {
		// Copying the current configuration keeps every other setting, so only the orientation
		// changes.
		Configuration turned = new Configuration(activity.getResources().getConfiguration());
		turned.orientation = orientation;
		return turned;
	}

	@Test
	public void alphaSliderShowsStoredValueAndStoresOnlyOnOk() {
		OptionMenuActivity option = Robolectric.buildActivity(OptionMenuActivity.class).setup().get();
		// Row 5 opens the slider dialog for seekbar2.
		shadowOf(option.getListView()).performItemClick(5);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = dialog.findViewById(R.id.SeekBar01);
		TextView value = dialog.findViewById(R.id.seekvalue);
		// The range runs from 0 to 255, the bar starts at the stored default 120, and the text
		// follows the bar.
		assertEquals(255, bar.getMax());
		assertEquals(120, bar.getProgress());
		assertEquals("120", value.getText().toString());

		bar.setProgress(30);
		assertEquals("30", value.getText().toString());
		// AlertDialog delivers button clicks as a message on the main looper; idle runs it before
		// the preference is read.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(option).getInt("seekbar2", 0));

		shadowOf(option.getListView()).performItemClick(5);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.SeekBar01)).setProgress(90);
		// Cancel throws away the move to 90, so the stored value stays 30.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, PreferenceManager.getDefaultSharedPreferences(option).getInt("seekbar2", 0));
	}

	@Test
	public void aboutShowsTheManifestVersionOnBothScreens() throws Exception {
		DPictureMainActivity main = startMain();
		DPictureExecActivity exec = compose(printIntent(main, jpeg(400, 300), jpeg(400, 300)));
		// Both screens offer About at menu position 1, and each shows the manifest's version name.
		for (Activity screen : new Activity[] {main, exec}) {
			Menu menu = new RoboMenu(screen);
			screen.onCreateOptionsMenu(menu);
			assertEquals(screen.getString(R.string.About), menu.getItem(1).getTitle());
			shadowOf(screen).clickMenuItem(menu.getItem(1).getItemId());
			TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.appver);
			assertEquals("Version 1.0", version.getText().toString());
		}
	}

	@Test
	public void rotationRedrawsSlotsAndCompositeWithoutComposingAgain() throws Exception {
		// Keeping the controller lets a configuration change be sent to the running activity.
		ActivityController<DPictureMainActivity> mainController = Robolectric.buildActivity(DPictureMainActivity.class).setup();
		DPictureMainActivity main = mainController.get();
		Intent print = printIntent(main, jpeg(400, 300), jpeg(300, 400));
		Bitmap first = shown(main, R.id.imageView1);
		Bitmap second = shown(main, R.id.imageView2);
		ImageView oldView = main.findViewById(R.id.imageView1);
		// Both screens handle rotation themselves: the instance stays, the layout is rebuilt with
		// a new ImageView, and the same bitmaps are put back.
		mainController.configurationChange(turned(main, Configuration.ORIENTATION_LANDSCAPE));
		assertSame(main, mainController.get());
		assertNotSame(oldView, main.findViewById(R.id.imageView1));
		assertSame(first, shown(main, R.id.imageView1));
		assertSame(second, shown(main, R.id.imageView2));

		ActivityController<DPictureExecActivity> execController =
				Robolectric.buildActivity(DPictureExecActivity.class, print).setup();
		DPictureExecActivity exec = execController.get();
		// Wait for the first composition before capturing its bitmap and its progress dialog.
		idleUntil(() -> ((ImageView) exec.findViewById(R.id.imageView1)).getDrawable() != null);
		Bitmap composite = shown(exec, R.id.imageView1);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// After rotating, the same composite bitmap and the same latest dialog remain, so no
		// second composition was started.
		execController.configurationChange(turned(exec, Configuration.ORIENTATION_LANDSCAPE));
		assertSame(exec, execController.get());
		assertSame(composite, shown(exec, R.id.imageView1));
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
