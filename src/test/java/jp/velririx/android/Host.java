package jp.velririx.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

/** What the host does for the tests: the media store, picture files, the user's taps and picks. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

	ContentResolver cr;

	@Before
	public void setUpHost() {
		Robolectric.setupContentProvider(MediaStoreStub.class, "media");
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		// As on a device, data that is no picture decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	static File jpeg(int width, int height) throws Exception {
		File file = File.createTempFile("pic", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Records the file in the media store, as the device's media scanner does. */
	Uri scanned(File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Installs the editor app, known by its process name, as a user installs it. */
	static void installEditor() {
		PackageInfo editor = new PackageInfo();
		editor.packageName = DPictureMainActivity.EDITOR_NAME;
		editor.applicationInfo = new ApplicationInfo();
		editor.applicationInfo.packageName = editor.packageName;
		editor.applicationInfo.processName = editor.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(editor);
	}

	static DPictureMainActivity startMain() {
		return Robolectric.buildActivity(DPictureMainActivity.class).setup().get();
	}

	/** Taps the slot and answers the picker with the URI; returns the picker's intent. */
	static Intent pick(DPictureMainActivity main, int slotId, Uri picture) {
		main.findViewById(slotId).performClick();
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
		return picker;
	}

	static Bitmap shown(Activity activity, int viewId) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(viewId)).getDrawable()).getBitmap();
	}

	static String description(Bitmap bitmap) {
		return shadowOf(bitmap).getDescription();
	}

	/** Long-presses the view; returns the context menu dialog, or null when none opens. */
	static AlertDialog longPress(View view) {
		return view.performLongClick() ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	/** Runs the main looper until the condition holds; a background thread posts to it. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Starts the print screen with the intent and waits until it shows the composite. */
	static DPictureExecActivity compose(Intent printIntent) throws InterruptedException {
		DPictureExecActivity exec = Robolectric.buildActivity(DPictureExecActivity.class, printIntent).setup().get();
		ImageView view = exec.findViewById(R.id.imageView1);
		idleUntil(() -> view.getDrawable() != null);
		return exec;
	}

	/** Fills both slots and taps print; returns the print screen's intent. */
	Intent printIntent(DPictureMainActivity main, File first, File second) {
		pick(main, R.id.imageView1, Uri.fromFile(first));
		pick(main, R.id.imageView2, scanned(second));
		main.findViewById(R.id.imageButton_print).performClick();
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}
}
