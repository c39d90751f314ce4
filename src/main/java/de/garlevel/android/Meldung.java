/*
 * Edits one report record. It loads the record from Database by the id passed in the launching
 * intent, or creates a new one, and shows its address, description and type in the views. It
 * writes the views back into the record whenever save runs, which happens on pause and before
 * taking a photo or sending. A photo is taken with the camera app into a file named after the
 * record id in the app's pictures directory, then downsampled, rotated from EXIF and rewritten as
 * PNG, while the address comes from reverse geocoding a GPS fix. Sending checks connectivity,
 * address, type, photo, e-mail and position in order, then uploads on a background task; on
 * success the status becomes "send", and the state checks then disable or hide the editing
 * controls.
 */
package de.garlevel.android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.garlevel.android.model.MeldungObj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity registers itself as the GPS LocationListener. The shared field meldungObj must be
 * non-null before save, the click handlers or onSaveInstanceState run, which load, called from
 * onResume, arranges by creating a record when none is found.
 */
public class Meldung extends AppCompatActivity implements LocationListener {

	/**
	 * Request code passed to startActivityForResult for the camera and matched again in
	 * onActivityResult.
	 */
	private static final int CAMERA_PIC_REQUEST = 1337;
	/**
	 * Request code for the location permission; onRequestPermissionsResult only reacts to this
	 * value.
	 */
	private static final int REQUEST_PERMISSION_ACCESS_FINE_LOCATION = 11;
	private Bitmap newBitmap;
	private ProgressDialog GPSprogressDialog;
	protected static final int PROGRESS_DIALOG = 0;
	public final boolean isDebug = false;
	private Geocoder geocoder;
	private LocationManager myManager;
	private LocationProvider provider;
	private MeldungObj meldungObj;
	/**
	 * Id of the record to load; -1 means no stored record was selected, so load keeps the current
	 * meldungObj or creates a new one.
	 */
	private int meldungsId = -1;
	/**
	 * Last GPS fix seen; set by checkDistance, retrieveGPSAddress and onLocationChanged and handed
	 * to the upload task, so the sent position is the one checkDistance has just accepted.
	 */
	private Location currentLocation = null;

	/**
	 * A record counts as closed only when its status equals "send" exactly; a null status or any
	 * other value leaves it editable. onPostExecute sets this status after a successful upload.
	 */
	private boolean isClosed() {
		if (meldungObj.status != null) {
			if (meldungObj.status.compareTo("send") == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Copies the address view, the editable description and the type button's label into the
	 * record and stores it; the record returned by Database.updateItem replaces the field, so
	 * later reads see the stored state. The button label serves as the type because
	 * onContextItemSelected writes the chosen menu title onto the button.
	 */
	private void save() {
		TextView tvDescEdit = (TextView) findViewById(R.id.tvDescEdit);
		TextView tvAdress = (TextView) findViewById(R.id.tvAdress);
		Button btnTypArt = (Button) findViewById(R.id.btnTypArt);

		meldungObj.address = tvAdress.getText().toString();
		meldungObj.text = tvDescEdit.getText().toString();
		meldungObj.title = btnTypArt.getText().toString();
		meldungObj = Database.updateItem(this, meldungObj);

		saveBitmap(newBitmap);
	}

	/**
	 * Writes the bitmap as PNG into the root of external storage under the record's file name and
	 * registers it with the media store, only when the field newBitmap is set, the storage state
	 * is known and the root is writable; an IOException is logged and the method returns normally.
	 */
	private void saveBitmap(Bitmap bmp) {
		FileOutputStream outStream = null;
		String state = Environment.getExternalStorageState();
		if (newBitmap != null && state != null) {
			// Schreibt die Daten einmal aus dem Memory auf die SD Karte
			// Wenn es dort nicht sichtbar ist, sind die Schreibzugriffseinstellungen nicht gesetzt.
			// oder der Ort ins das geschrieben wird ist falsch

			try {
				checkDirectoryExists();


				final File root = Environment.getExternalStorageDirectory();
				final File saveImage = new File(root, getFileName());
				if (root.canWrite()) {
					outStream = new FileOutputStream(saveImage);
					bmp.compress(Bitmap.CompressFormat.PNG, 90, outStream);
					outStream.close();
					MediaStore.Images.Media.insertImage(getContentResolver(), saveImage.getAbsolutePath(), saveImage.getName(), saveImage.getName());
				}
			} catch (IOException e) {
				Log.e("TAG", "Could not write file " + e.getMessage());
			}
		}
	}

	/**
	 * Creates a "MeldeApp" folder under the external storage root; mkdirs returns false without
	 * error when it already exists, so repeated calls change nothing.
	 */
	private void checkDirectoryExists() {
		final File root = Environment.getExternalStorageDirectory();
		final File appDir = new File(root, "/MeldeApp");
		appDir.mkdirs();
	}

	/**
	 * Fills the views from the record. With meldungsId above -1 the record is read from Database;
	 * otherwise the image view gets the placeholder and meldungObj keeps whatever it already held,
	 * so repeated calls from onResume do not create a second record. An exception in this first
	 * part only shows a toast, and the method still goes on to the image and GUI state steps.
	 */
	private void load(boolean addImage) {

		Log.e("TAG", "LOAD MELDUNG");
		try {
			if (meldungsId > -1) {
				meldungObj = Database.getMeldung(this, meldungsId);
			} else {
				final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
				Bitmap bitDefault = BitmapFactory.decodeResource(getBaseContext().getResources(), R.drawable.ig_dummy);
				imageView.setImageBitmap(bitDefault);
			}
			if (meldungObj == null) {
				// No stored record was found, so a new one is created. Any image file left under
				// the new id in the pictures directory is deleted, so an old picture is not attached to it.
				meldungObj = Database.addItem(this, new MeldungObj(-1, MeldungObj.DEFAULT_TITLE));
				checkDirectoryExists();
				final File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				File saveImage = new File(path, getFileName());
				if (saveImage.exists()) {
					saveImage.delete();
				}
			}

			final TextView tvAddress = ((TextView) findViewById(R.id.tvAdress));
			final Button btnTypArt = ((Button) findViewById(R.id.btnTypArt));
			// Read-only description shown for closed records; the scrolling movement method lets
			// long text scroll inside the fixed view.
			final TextView tvDesc = ((TextView) findViewById(R.id.tvDesc));
			tvDesc.setMovementMethod(ScrollingMovementMethod.getInstance());
			tvDesc.setTextColor(Color.BLACK);
			tvAddress.setText(meldungObj.address);
			tvDesc.setText(meldungObj.text);
			btnTypArt.setText(meldungObj.title);
			// Editable copy of the description; save reads the text from this view, not from
			// tvDesc.
			TextView tvDescEdit = (TextView) findViewById(R.id.tvDescEdit);
			tvDescEdit.setText(meldungObj.text);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(), "Fehler beim Laden aufgetreten:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			Log.e("Meldung", e.getLocalizedMessage());
		}

		// The photo file has the same name that retrieveCameraImage hands to the camera, so a
		// picture taken for this record is found here; without a file the placeholder drawable is
		// shown.
		if (addImage) {
			// load image
			try {
				final File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				final File saveImage = new File(path, Meldung.getFileName(meldungObj));
				if (saveImage.exists()) {
					final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
					FileInputStream in = new FileInputStream(saveImage);
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					imageView.setImageBitmap(bitmap);
				} else {
					// Setup dummy
					final Resources res = getResources();
					final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
					imageView.setImageDrawable(res.getDrawable(R.drawable.ig_dummy));
				}
			} catch (IOException e) {
				Log.e("Meldung", e.getLocalizedMessage());
				e.printStackTrace();
			}
		}

		// Runs after both try blocks, so the controls are refreshed even when loading reported an
		// error.
		checkGUIState();
	}

	/**
	 * Applies the closed or open state to every control; called at the end of load and after an
	 * upload result, each check reading isClosed afresh.
	 */
	private void checkGUIState() {

		// Check Meldungstyp
		checkBtnMeldeArt();

		// Check Senden Button
		checkSendButton();

		// Check GPS Button
		checkAddressButton();

		// Check Text
		checkTextArea();

		// Check Address
		checkAddress();
	}

	private void checkAddress() {
		final TextView tvAddress = (TextView) findViewById(R.id.tvAdress);
        tvAddress.setVisibility(View.VISIBLE);
	}

	private void checkBtnMeldeArt() {
		// Check Meldungstyp
		final Button btnTypArt = (Button) findViewById(R.id.btnTypArt);
		btnTypArt.setEnabled(!isClosed());
	}

	private void checkTextArea() {
		final TextView tvDesc = (TextView) findViewById(R.id.tvDesc);
		final TextView tvDescEdit = (TextView) findViewById(R.id.tvDescEdit);
		if (isClosed()) {
			tvDesc.setVisibility(View.VISIBLE);
			tvDescEdit.setVisibility(View.GONE);
		} else {
			tvDesc.setVisibility(View.GONE);
			tvDescEdit.setVisibility(View.VISIBLE);
		}
	}

	private void checkAddressButton() {
		// Check GPS Button
		final Button bntLocation = (Button) findViewById(R.id.bntLocation);
		if (isClosed()) {
			bntLocation.setVisibility(View.GONE);
		} else {
			bntLocation.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For a closed record the send button turns into a disabled status label with the form id
	 * parsed from the server reply, e.g. "Status: Gesendet, ID 345".
	 */
	private void checkSendButton() {
		// Check Senden Button
		final Button button2 = ((Button) findViewById(R.id.button2));
		if (isClosed()) {
			button2.setText("Status: Gesendet, ID " + meldungObj.formId);
		} else {
			button2.setText("Senden");
		}
		button2.setEnabled(!isClosed());
	}


	/**
	 * Saving here keeps edits when the user leaves or the activity is destroyed, and removing
	 * location updates stops the GPS listener while the activity is not in front.
	 */
	@Override
	protected void onPause() {
		save();
		stopListening();
		super.onPause();
	}

	@Override
	protected void onResume() {

		// When the launching intent carries extras, its "MeldungID" replaces the id restored in
		// onCreate, and an absent key gives -1.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			meldungsId = extras.getInt("MeldungID", -1);
		}
		// load runs on every resume, including after returning from the camera, so the views
		// reflect the stored record and the newly written photo.
		load(true);
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A new report keeps its stored id when the activity is recreated, for example on rotation.
		outState.putInt("MeldungID", meldungObj.id);
	}

	/**
	 * Reads the restored id, preloads the record when the intent extras give an id of 0 or more,
	 * inflates the layout and wires the four controls; each click handler does nothing for a
	 * closed record. Any exception during setup is logged and shown as a toast instead of ending
	 * the activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			meldungsId = savedInstanceState.getInt("MeldungID", -1);
		}
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				int id = extras.getInt("MeldungID", -1);
				if (id > -1) {
					meldungObj = Database.getMeldung(this, id);
				}
			}
			setContentView(R.layout.meldung);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			final ImageView imageView = (ImageView) findViewById(R.id.imageView1);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isClosed()) return;

					retrieveCameraImage();
				}
			});

			final Button btnTypArt = (Button) findViewById(R.id.btnTypArt);
			btnTypArt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isClosed()) return;

					openContextMenu(view);
				}
			});

			Button btn = (Button) findViewById(R.id.button2);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isClosed()) return;

					startSendDialog();
				}
			});


			Button bntLocation = (Button) findViewById(R.id.bntLocation);
			bntLocation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (isClosed()) return;

					retrieveGPSAddress();
				}
			});
			// Registering the type button lets openContextMenu in its click handler show the type
			// list built in onCreateContextMenu.
			registerForContextMenu(btnTypArt);

			// Must run before any GPS or send action, because those read myManager, provider and
			// geocoder set there.
			checkLocation();

		} catch (Exception err) {
			Log.e("Meldung", "Error onCreate " + err.getLocalizedMessage(), err);
			err.printStackTrace();

			Toast.makeText(this, "Es ist ein Fehler aufgetreten " + err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Saves first so the checks read the text the user just typed. The checks run in a fixed order
	 * and stop at the first failure with a toast: data connection, address longer than 10
	 * characters, a type other than the default title, an existing photo file, a valid stored
	 * e-mail and a position inside the allowed area. Only when all pass is the upload task
	 * started.
	 */
	private void startSendDialog() {
		save();
		if (!isOnline()) {
			Log.e("Meldung", "Err- Keine Datenverbindung! (startSendDialog)");
			Toast.makeText(this, "Meldung kann nicht gesendet werden. Besteht eine Datenverbindung?", Toast.LENGTH_LONG).show();
			return;
		} else {
			// Check address is set
			if ((meldungObj.address != null) && (meldungObj.address.length() > 10)) {
				// Check Meldungstyp
				if (MeldungObj.DEFAULT_TITLE.compareTo(meldungObj.title) == 0) {
					Toast.makeText(this, "Bitte wählen Sie einen Meldungstyp.", Toast.LENGTH_SHORT).show();
				}
				// Check image exists
				else {
					String mail = Database.getValue(this, "mail");
					File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
					File saveImage = new File(path, Meldung.getFileName(meldungObj));


					if (!saveImage.exists()) {
						Toast.makeText(this, "Bitte fügen Sie ein Bild hinzu.", Toast.LENGTH_LONG).show();
					} else if (!MultipartSender.isEmailValid(mail)) {
						Toast.makeText(this, "Bitte geben Sie eine gültige E-Mail Adresse an.", Toast.LENGTH_LONG).show();
					} else if (!checkDistance()) {
						// Check distance is in Wolfsburg
						Toast.makeText(this, "Sie befinden sich außerhalb des Stadtgebietes. Dieses App funktioniert nur im Bereich der Stadt Wolfsburg.", Toast.LENGTH_LONG).show();
					} else {
						// The location passed here is the fix that checkDistance has just read and
						// accepted, so the upload carries the position that passed the area check.
						ProgressThread progressThread = new ProgressThread(currentLocation);
						progressThread.execute();
					}
				}
			} else {
				Toast.makeText(this, "Ihre Standort Adresse ist nicht korrekt.", Toast.LENGTH_SHORT).show();
			}
		}
		// Reload
		meldungsId = meldungObj.id;
		load(true);
	}

	/**
	 * Reads the last known GPS fix, stores it in currentLocation and accepts it only inside a
	 * fixed longitude and latitude box, bounds included. No fix, a fix outside the box or a
	 * missing permission all return false, so in the last case the caller's out-of-area toast
	 * appears together with the permission dialog.
	 */
	private boolean checkDistance() {

		int permissionCheck = ContextCompat.checkSelfPermission(Meldung.this,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			showExplanation("Permission Needed", "Rationale", Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
			return false;
		}
		// Use last known location, if exists
		Location location = myManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		currentLocation = location;
		if (location != null) {
			double dx = location.getLongitude();
			double dy = location.getLatitude();

			Log.i("Meldung", "dx:" + dx);
			Log.i("Meldung", "dy:" + dy);

			// Longitude is checked against the first pair of bounds and latitude against the
			// second; a fix at longitude 10.7, latitude 52.4 passes, while latitude 52.5 fails.
			if (dx >= 10.6456316 && dx <= 10.9090662 && dy >= 52.3138888 && dy <= 52.4963762) {
				Log.i("Meldung", "Distance ok");
				return true;
			}
		}

		Log.i("Meldung", "Distance is wrong");
		return false;
	}

	/**
	 * Shows a progress dialog, registers for GPS updates and immediately geocodes the last known
	 * fix if there is one; onLocationChanged then closes the dialog and unregisters. A 9.5 second
	 * timer covers the case in which no fix arrives.
	 */
	private void retrieveGPSAddress() {
		if (!isOnline()) {
			Log.e("Meldung", "Err- Keine Datenverbindung! (retrieveGPS)");
			Toast.makeText(this, "Adresse kann nicht empfangen werden. Besteht eine Datenverbindung?", Toast.LENGTH_LONG).show();
		} else {

			int permissionCheck = ContextCompat.checkSelfPermission(Meldung.this,
					Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				showExplanation("Permission Needed", "Rationale", Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
				return;
			}

			GPSprogressDialog = new ProgressDialog(this);
			GPSprogressDialog.setMessage("Aktuelle Position wird ermittelt.");
			GPSprogressDialog.show();

			// Listen for position update
			startListening();


			// Use last known location, if exists
			Location location = myManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			currentLocation = location;
			if (location != null) {
				System.out.println("Provider " + provider + " has been selected.");
				onLocationChanged(location);
			}

			// When the timer ends and the dialog is still showing, no location was delivered; the
			// dialog is closed and the last known fix is read once more. The GPS warning appears
			// only if there is still no fix and the address field holds fewer than 4 characters,
			// so an address entered earlier suppresses it.
			new CountDownTimer(9500, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					//Called every second
				}

				@Override
				public void onFinish() {
					//Called when finished

					try {
						if (GPSprogressDialog.isShowing()) {
							GPSprogressDialog.dismiss();

							int permissionCheck = ContextCompat.checkSelfPermission(Meldung.this,
									Manifest.permission.ACCESS_FINE_LOCATION);

							if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
								showExplanation("Permission Needed", "Rationale", Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
								return;
							}
							currentLocation = myManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if (currentLocation == null) {
								TextView addressView = (TextView) findViewById(R.id.tvAdress);
								if (addressView.getText() == null || addressView.getText().length() < 4) {
									Toast.makeText(Meldung.this, "GPS konnte nicht initialisiert werden. Ist GPS aktivert ?", Toast.LENGTH_LONG).show();
								}
							}
						}
					} catch (Exception err) {
						err.printStackTrace();
					}
				}

			}.start();

		}
	}


	/**
	 * Builds a content URI through FileProvider for the record's photo file in the app pictures
	 * directory; the authority string must match a provider declared for the app, or getUriForFile
	 * throws IllegalArgumentException.
	 */
	private Uri createImageUri() throws IOException {

		String fileName = getFileName(meldungObj);
		final File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		final File saveImage = new File(path + File.separator + fileName);
		return FileProvider.getUriForFile(Objects.requireNonNull(getApplicationContext()), "de.garlevel.android.provider", saveImage);
	}


	/**
	 * Decodes in two passes: the first reads only the image size, the second decodes with the
	 * sample size from calculateInSampleSize for a 512 by 512 target, then EXIF rotation is
	 * applied. Each pass opens a new stream because the size read consumes the first one.
	 */
	public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri selectedImage)
			throws IOException {
		int MAX_HEIGHT = 512;
		int MAX_WIDTH = 512;

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream allocates no pixels and only fills outWidth
		// and outHeight, which calculateInSampleSize reads.
		options.inJustDecodeBounds = true;
		InputStream imageStream = context.getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(imageStream, null, options);
		imageStream.close();

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, MAX_WIDTH, MAX_HEIGHT);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		imageStream = context.getContentResolver().openInputStream(selectedImage);
		Bitmap img = BitmapFactory.decodeStream(imageStream, null, options);
		imageStream.close();

		img = rotateImageIfRequired(context, img, selectedImage);
		return img;
	}

	/**
	 * Starts from the smaller of the rounded height and width ratios, then raises the factor until
	 * the sampled pixel count is at most twice the requested area. For 4000 by 3000 against 512 by
	 * 512 the ratios are 8 and 6, giving 6; 12000000 / 36 = 333333 is below 524288, so 6 is
	 * returned. For 1024 by 600 the ratios are 2 and 1, giving 1; 614400 exceeds 524288, so the
	 * loop raises it to 2. An image no larger than the request on both sides gets 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);

			inSampleSize = Math.min(heightRatio, widthRatio);

			final float totalPixels = width * height;

			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize ++;
			}
		}
		return inSampleSize;
	}

	/**
	 * Reads the EXIF orientation, from the stream on SDK above 23 and from the URI's path
	 * otherwise, which works for the file URIs used in onActivityResult. Only the 90, 180 and 270
	 * degree tags cause a rotation; normal, missing and mirrored orientations return the bitmap
	 * unchanged.
	 */
	private static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {
		InputStream is = context.getContentResolver().openInputStream(selectedImage);
		ExifInterface ei;
		if (Build.VERSION.SDK_INT > 23)
			ei = new ExifInterface(is);
		else
			ei = new ExifInterface(selectedImage.getPath());

		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		is.close();

		Log.e("TAG", "rotateImageIfRequired " + orientation);
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return rotateImage(img, 90);
			case ExifInterface.ORIENTATION_ROTATE_180:
				return rotateImage(img, 180);
			case ExifInterface.ORIENTATION_ROTATE_270:
				return rotateImage(img, 270);
			default:
				return img;
		}
	}

	/**
	 * The source bitmap is recycled, so callers must use only the returned bitmap afterwards.
	 */
	private static Bitmap rotateImage(Bitmap img, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
		img.recycle();
		return rotatedImg;
	}

	Uri uri;
	/**
	 * Content URI of the last camera output file, set in retrieveCameraImage and used in
	 * onActivityResult as a path fallback when the result intent carries no data URI.
	 */
	Uri lastURI = null;

	/**
	 * Saves first, then asks the camera app to write its full-size picture straight into the
	 * record's photo file through EXTRA_OUTPUT; the read and write grant flags let the camera app
	 * use that FileProvider URI. Nothing happens when no camera activity resolves, and a failed
	 * URI or launch only shows a toast.
	 */
	private void retrieveCameraImage() {
		Log.e("TAG", "retrieveCameraImage");
		save();

		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		cameraIntent.putExtra("MeldungID", meldungObj.id);

		// EXTRA_SIZE_LIMIT asks for at most 1024 * 1024 = 1048576 bytes; whether that is honoured
		// depends on the camera app.
		cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 1024);
		// Ensure that there's a camera activity to handle the intent
		if (cameraIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			Uri photoUri = null;
			try {
				photoUri = createImageUri();
			} catch (IOException ex) {
				// Error occurred while creating the File

				Toast.makeText(this, "Konnte Temporäre Datei nicht erstellen " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();

			}
			// Continue only if the File was successfully created
			if (photoUri != null) {
				lastURI = photoUri;

				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				cameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				try {
					startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(this, "Es konnte die Kamera nicht geöffnet werden " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returns the record's file name inside the app's external files root when the external
	 * storage root is writable; otherwise it shows the intended path in a toast and returns null,
	 * so callers must handle null.
	 */
	private File getImageDestinationPath() {

		checkDirectoryExists();
		final File root = Environment.getExternalStorageDirectory();
		final File appDir = getExternalFilesDir(null);
		final File saveImage = new File(appDir, getFileName());
		if (root.canWrite()) {
			return saveImage;
		} else {
			Toast.makeText(this, "Es konnte kein Bild gespeichert werden nach (Schreibrechte?)" + saveImage.getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * Looks up the location service, the GPS provider and a Geocoder once; provider stays null
	 * when the device has no GPS provider, which makes isOnline return false and startListening
	 * show the enable-GPS toast.
	 */
	private void checkLocation() {
		try {
			myManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			provider = myManager.getProvider(LocationManager.GPS_PROVIDER);
			geocoder = new Geocoder(this);
		} catch (Exception e) {
			Log.e("Meldung", e.getLocalizedMessage());
			Toast.makeText(this, "GPS init Fehler:" + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}

	/**
	 * Copies the chosen menu title onto the type button; it reaches the record only when save runs
	 * next.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final Button btnTypArt = ((Button) findViewById(R.id.btnTypArt));
		btnTypArt.setText(item.getTitle());
		return super.onContextItemSelected(item);
	}


	/**
	 * All six entries share group 0, the button's view id and order 0, so they differ only by
	 * their titles, which onContextItemSelected uses.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("Auswahlliste");
		menu.add(0, v.getId(), 0, "Straßenschaden");
		menu.add(0, v.getId(), 0, "defekte Laterne");
		menu.add(0, v.getId(), 0, "defekte Ampel");
		menu.add(0, v.getId(), 0, "Vandalismus");
		menu.add(0, v.getId(), 0, "Sonstiges");
		menu.add(0, v.getId(), 0, "Testmeldung");
	}

	/**
	 * Decodes the source file, scales it to exactly 300 by 300 pixels without keeping the aspect
	 * ratio or filtering, and writes it as PNG to sTo. Only the write step is wrapped in a catch
	 * that prints the error; failures before it reach the caller.
	 */
	public static void ResizeImages(String sPath, String sTo) throws IOException {

		Bitmap bitmap = BitmapFactory.decodeFile(sPath);
		bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
		byte[] byteArrayImage = baos.toByteArray();

		try {
			File folder = new File(sTo);
			FileOutputStream fos = new FileOutputStream(folder);
			fos.write(byteArrayImage);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Handles only a successful camera result. Both branches end the same way: if the record's
	 * photo file exists it is downsampled, rotated and rewritten in place as PNG, then load shows
	 * it. The second branch first derives a path for a toast from the data URI or lastURI.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);

		if (reqCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK) {
			if (data != null) {
				Log.e("TAG", "onActivityResult CAMERA_PIC_REQUEST I");
				// Setting meldungsId makes the following load read the record from Database by its
				// id instead of keeping the current object.
				meldungsId = meldungObj.id;

				final File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				// Create a png file stream
				File saveImage = new File(path, Meldung.getFileName(meldungObj));

				if (saveImage.exists()) {

					Bitmap bitmap = null;
					try {
						bitmap = handleSamplingAndRotationBitmap(Meldung.this, Uri.fromFile(saveImage));

						FileOutputStream outS = null;
						try {
							outS = new FileOutputStream(saveImage.getAbsoluteFile());
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outS);
						} finally {
							if (null != outS) {
								outS.close();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				load(true);
			} else {
				Log.e("TAG", "onActivityResult CAMERA_PIC_REQUEST II");

				String imgPath = "";
				if (data != null && data.getData() != null) {
					imgPath = getRealPathFromURI(Meldung.this, data.getData());
					Toast.makeText(Meldung.this, "Image path " + imgPath, Toast.LENGTH_LONG).show();
				} else if (lastURI != null) {
					imgPath = lastURI.getPath();
					Toast.makeText(Meldung.this, "Image path " + imgPath, Toast.LENGTH_LONG).show();
				}

				Toast.makeText(Meldung.this, "Image path " + imgPath, Toast.LENGTH_LONG).show();

				meldungsId = meldungObj.id;

				final File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

				// Create a png file stream
				File saveImage = new File(path, Meldung.getFileName(meldungObj));

				if (saveImage.exists()) {

					Bitmap bitmap = null;
					try {
						bitmap = handleSamplingAndRotationBitmap(Meldung.this, Uri.fromFile(saveImage));

						FileOutputStream outS = null;
						try {
							outS = new FileOutputStream(saveImage.getAbsoluteFile());
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, outS);
						} finally {
							if (null != outS) {
								outS.close();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				load(true);
			}
		}
	}

	/**
	 * Queries the media DATA column for the URI and returns its value from the first row; the
	 * cursor is closed in every case.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Derives the photo file name from the record id, e.g. id 7 gives "Meldung7.png"; load, the
	 * send check, the camera URI and onActivityResult all use this name, so they refer to the same
	 * file.
	 */
	public static String getFileName(MeldungObj obj) {
		return "Meldung" + obj.id + ".png"; // Meldung ID
	}

	private String getFileName() {
		return getFileName(meldungObj);
	}


	/**
	 * Only shows whether the location permission was granted; the action that asked for it is not
	 * repeated, so the user must tap it again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_PERMISSION_ACCESS_FINE_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission Granted
				Toast.makeText(Meldung.this, "Permission Granted!", Toast.LENGTH_SHORT).show();
			} else {
				// Permission Denied
				Toast.makeText(Meldung.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The permission request starts only from the dialog's OK button; closing the dialog any other
	 * way requests nothing.
	 */
	private void showExplanation(String title, String message, final String permission, final int permissionRequestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				requestPermission(permission, permissionRequestCode);
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	private void requestPermission(String permissionName, int permissionRequestCode) {
		ActivityCompat.requestPermissions(this, new String[]{permissionName}, permissionRequestCode);
	}

	/**
	 * Needs a GPS provider and the fine location permission. An exception shows a toast and closes
	 * the progress dialog, which retrieveGPSAddress creates beforehand.
	 */
	private void startListening() {
		try {


			if (provider == null) {
				Toast.makeText(getBaseContext(), "Bitte aktivieren Sie das GPS!", Toast.LENGTH_LONG).show();
				return;
			}
			int permissionCheck = ContextCompat.checkSelfPermission(Meldung.this,
					Manifest.permission.ACCESS_FINE_LOCATION);

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				showExplanation("Permission Needed", "Rationale", Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSION_ACCESS_FINE_LOCATION);
				return;
			}


			// Updates come at most every 400 ms and after at least 1 m of movement, delivered to
			// onLocationChanged of this activity.
			myManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 400, 1, this);

		} catch (Exception err) {
			Toast.makeText(getBaseContext(), "Fehler bei der GPS Initialisierung aufgetreten: " + err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			GPSprogressDialog.dismiss();
		}
	}

	private void stopListening() {
		if (myManager != null)
			myManager.removeUpdates(this);
	}


	/**
	 * Requires both an active connected or connecting network and a non-null GPS provider, so a
	 * device without GPS is treated as offline for sending and address lookup.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()
				&& provider != null) {
			return true;
		}
		return false;
	}

	/**
	 * Reverse-geocodes up to 2 addresses and joins their first lines, each followed by a newline,
	 * into the address view; an empty result or a geocoder IOException leaves the view empty.
	 * Stopping updates afterwards makes each lookup a one-shot.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// The dialog is dismissed here for both real updates and the direct call with the last known
		// location.
		GPSprogressDialog.dismiss();

		currentLocation = location;
		String locationString = "";
		try {
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 2);
			for (Address address : addresses) {
				locationString += address.getAddressLine(0) + "\n";
			}
			if (addresses.size() == 0) {
				Toast.makeText(this, "(" + provider + ") GPS Position konnte nicht ermittelt werden.", Toast.LENGTH_LONG).show();
			}
		} catch (IOException err) {
			Toast.makeText(this, "Die Adresse konnte nicht ermittelt werden." + err.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			err.printStackTrace();
		}

		final TextView tvAddress = ((TextView) findViewById(R.id.tvAdress));
		tvAddress.setText(locationString);
		stopListening();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Toast.makeText(this, "Disenabled new provider " + provider, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Toast.makeText(this, "Enabled new provider " + provider, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Upload task: the constructor runs on the UI thread and shows a dialog, doInBackground sends
	 * the record, and onPostExecute, back on the UI thread, interprets the reply and updates the
	 * record and controls.
	 */
	public class ProgressThread extends AsyncTask<Void, Void, String> {

		private boolean isSuccess = false;
		private String resultMessage;
		private ProgressDialog progressDialog;
		private final Location location;

		public ProgressThread(Location location) {
			this.location = location;
			isSuccess = false;
			// Stores the app version name under the key "id" in Database before sending.
			Database.setValue(Meldung.this, "id", getResources().getString(R.string.app_versionName));
			progressDialog = new ProgressDialog(Meldung.this);
			// Set progress dialog message
			progressDialog.setMessage("wird gesendet ...");
			progressDialog.show();
		}

		public String getResult() {
			return resultMessage;
		}

		/**
		 * A reply starting with "Error" counts as failure. Any other non-null reply is scanned for
		 * integers, optionally negative, and the last one becomes the form id, e.g. "OK 12 345"
		 * gives 345; then status "send" is saved, which closes the record. A number too large for
		 * int throws before isSuccess is set, so the reply is reported as an error and the status
		 * stays unchanged.
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				if (result != null) {
					if (result.startsWith("Error")) {
						isSuccess = false;
					} else {
						Pattern p = Pattern.compile("-?\\d+");
						Matcher m = p.matcher(result);
						while (m.find()) {
							meldungObj.formId = Integer.parseInt(m.group());
						}

						isSuccess = true;
						meldungObj.status = "send";
						save();
					}
				} else {
					isSuccess = false;
					resultMessage = result;
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
			checkGUIState();
			progressDialog.dismiss();
			try {
				if (isSuccess) {
					Toast.makeText(getBaseContext(), "Übermittlung war erfolgreich", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), "Es ist ein Fehler aufgetreten: " + result, Toast.LENGTH_LONG).show();
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
		}

		/**
		 * Runs on a background thread; MultipartSender receives the activity, the shared record
		 * and the location accepted by checkDistance.
		 */
		@Override
		protected String doInBackground(Void... aurl) {

			resultMessage = MultipartSender.send(Meldung.this, Meldung.this.meldungObj, this.location);
			return resultMessage;
		}
	}
}
