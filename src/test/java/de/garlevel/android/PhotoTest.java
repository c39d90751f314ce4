/*
 * Tests the report photo. The camera is asked to write to a content URI from the app's
 * FileProvider. The picture it delivers is sampled down, turned by its EXIF orientation, saved as
 * a PNG named by the report id, and shown in the editor. ResizeImages is checked on its own. The
 * inputs are real JPEGs made with native graphics and tagged as turned by 90 degrees.
 */
package de.garlevel.android;

import static de.garlevel.android.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
	/**
	 * The first four bytes of the PNG signature, used to check that output was written as PNG.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	/** A JPEG of this size, with the EXIF orientation "turned by 90 degrees". */
	private static File jpeg(File dir, int width, int height) throws Exception {
		File file = new File(dir, "camera.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			// A blank bitmap is enough, since only the size and the orientation tag are checked.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(file.getPath());
		// ExifInterface takes attribute values as text, so the constant is written as its decimal
		// string.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		return file;
	}

	private static BitmapFactory.Options bounds(File file) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), o);
		return o;
	}

	/** The camera writes through the FileProvider; the picture is sampled down, turned, stored as PNG and shown. */
	@Test
	public void cameraPictureIsSampledTurnedStoredAndShown() throws Exception {
		Activity main = main();
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Camera");
		// Registering an activity that handles ACTION_IMAGE_CAPTURE gives the editor a camera to
		// start, since Robolectric's package manager has none of its own.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);

		Meldung meldung = open(new Intent(main, Meldung.class)).get();
		ImageView image = meldung.findViewById(R.id.imageView1);
		image.performClick();

		// Its EXTRA_OUTPUT is the URI the camera must write to.
		ShadowActivity.IntentForResult started = shadowOf(meldung).getNextStartedActivityForResult();
		Uri uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("de.garlevel.android.provider", uri.getAuthority());
		// The test plays the camera: it writes a 1200x800 JPEG through the content resolver into
		// the file behind the URI, then returns RESULT_OK.
		try (OutputStream out = meldung.getContentResolver().openOutputStream(uri)) {
			out.write(Files.readAllBytes(jpeg(meldung.getCacheDir(), 1200, 800).toPath()));
		}
		shadowOf(meldung).receiveResult(started.intent, Activity.RESULT_OK, null);

		int id = Database.getItems(main).get(0).id;
		File photo = photo(main, id);
		assertArrayEquals(PNG, Arrays.copyOf(Files.readAllBytes(photo.toPath()), 4));
		// The numbers fit a halving of 1200x800 to 600x400, followed by the quarter turn to
		// 400x600.
		assertEquals(400, bounds(photo).outWidth);
		assertEquals(600, bounds(photo).outHeight);
		// The shown bitmap has the stored height, so the view displays the processed picture and
		// not the camera file.
		assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	/** ResizeImages writes the image as a 300x300 PNG. */
	@Test
	public void resizeImagesWrites300x300Png() throws Exception {
		File dir = main().getCacheDir();
		File to = new File(dir, "small.png");
		// The 640x480 input is not square, so a 300x300 result shows that the output size is fixed
		// whatever the input's proportions.
		Meldung.ResizeImages(jpeg(dir, 640, 480).getPath(), to.getPath());
		assertArrayEquals(PNG, Arrays.copyOf(Files.readAllBytes(to.toPath()), 4));
		assertEquals(300, bounds(to).outWidth);
		assertEquals(300, bounds(to).outHeight);
	}
}
