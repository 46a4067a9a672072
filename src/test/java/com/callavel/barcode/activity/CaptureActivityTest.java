/*
 * Robolectric tests of CaptureActivity. They start it from intents, fire the preview surface's
 * creation, hand the shadowed camera grey NV21 frames with or without a generated QR code, and
 * answer gallery picks through the Media provider. They also send light-sensor readings and drive
 * pause and resume. Decoding runs on a separate thread, so results are awaited by polling while
 * idling the main looper.
 */
package com.callavel.barcode.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obsessive.zbar.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private static final String TORCH = Camera.Parameters.FLASH_MODE_TORCH;
	/**
	 * Static because Media is created by Robolectric, not by the test, and reads this path on each
	 * query.
	 */
	private static String picturePath;

	private ActivityController<CaptureActivity> controller;
	private CaptureActivity activity;

	/** The gallery's media store: every uri is a picture at picturePath, or has no row when it is null. */
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Answers any query with a one-row cursor whose "_data" column holds picturePath; a null
		 * path gives a null cursor, so the test can check the activity's handling of a query with
		 * no cursor.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (picturePath == null) {
				return null;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {picturePath});
			return cursor;
		}
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		// Gives every media data source a 150 ms duration and no preparation delay, so any player
		// the activity prepares works under the shadow.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
	}

	private void start(Intent intent) {
		// setup() runs the activity through create, start and resume; the fake surface holder
		// never creates its surface itself, so createSurface must follow before any frame can be
		// scanned.
		controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		activity = controller.get();
		createSurface();
	}

	private FrameLayout previewArea() {
		return activity.findViewById(R.id.capture_preview);
	}

	private void createSurface() {
		SurfaceView preview = (SurfaceView) previewArea().getChildAt(0);
		// Calling every registered callback reaches CameraPreview.surfaceCreated, which attaches
		// the preview and starts the activity's decode handler.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
	}

	private Camera camera() {
		return activity.getCameraManager().getCamera();
	}

	private String flashMode() {
		return camera().getParameters().getFlashMode();
	}

	/** A white grey image with the text's QR code in the middle, or none when text is null. */
	private static byte[] grey(String text, int width, int height) throws Exception {
		byte[] grey = new byte[width * height];
		Arrays.fill(grey, (byte) 0xff);
		if (text != null) {
			// Example for 640x480: side 320, so the code covers x 160 to 479 and y 80 to 399 in a
			// white field; black modules are 0.
			int side = Math.min(width, height) * 2 / 3;
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					if (code.get(x, y)) {
						grey[(y + (height - side) / 2) * width + x + (width - side) / 2] = 0;
					}
				}
			}
		}
		return grey;
	}

	/** An NV21 frame of the shadowed camera's 640x480 preview. */
	private static byte[] frame(String text) throws Exception {
		// 640 * 480 * 3 / 2 is 460800 bytes; copyOf pads the chroma half with zeros, and only the
		// leading Y plane is scanned.
		return Arrays.copyOf(grey(text, 640, 480), 640 * 480 * 3 / 2);
	}

	private static String picture(String text, int width, int height) throws Exception {
		byte[] grey = grey(text, width, height);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, width, height, grey);
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	/** The device hands one frame to the one-shot callback, which it then forgets. */
	private void deliver(byte[] frame) {
		// Clearing the callback after delivery lets frameRequested report only a fresh request
		// made by the handler after a failed scan.
		shadowOf(camera()).invokePreviewCallback(frame);
		camera().setOneShotPreviewCallback(null);
	}

	private boolean frameRequested() {
		// Reads the shadow's private previewCallback field; non-null means requestPreviewFrame was
		// called again.
		return ReflectionHelpers.getField(shadowOf(camera()), "previewCallback") != null;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 1000 rounds of 10 ms; each idle runs messages that the decode thread posted to the
		// main looper, and the final assert fails the test on timeout.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private void assertResult(String text) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(CaptureActivity.RESULT_SUCCESS, result.getIntExtra(CaptureActivity.RESULT_TYPE, 0));
		assertEquals(text, result.getStringExtra(CaptureActivity.RESULT_STRING));
		assertTrue(activity.isFinishing());
	}

	private SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	private Sensor addLightSensor() {
		// Tests add it before start so the sensor exists when the activity is set up and registers
		// its listener.
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors()).addSensor(light);
		return light;
	}

	private void light(Sensor sensor, float lux) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
				.setValues(new float[] {lux}).build());
	}

	/** Opens the gallery and answers it, the activity paused meanwhile as by the picker's screen. */
	private void pick(int resultCode, String path) {
		// The pause comes before the result, as when the picker's screen covers the activity, and
		// picturePath is set before the activity queries Media.
		activity.findViewById(R.id.btn_gallery).performClick();
		controller.pause();
		picturePath = path;
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The content uri's authority "media" matches the provider registered in the gallery
		// tests.
		shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		controller.resume();
		createSurface();
	}

	@Test
	public void startShowsPortraitScreenWithPromptOnlyWhenGiven() {
		// A non-empty prompt is shown as given; the second start checks that an empty prompt falls
		// back to the status_prompt string.
		start(new Intent().putExtra("PROMPT_MESSAGE", "扫描快递单"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals("扫描快递单", ((TextView) activity.findViewById(R.id.status_view)).getText().toString());
		start(new Intent().putExtra("PROMPT_MESSAGE", ""));
		assertEquals(activity.getString(R.string.status_prompt), ((TextView) activity.findViewById(R.id.status_view)).getText().toString());
	}

	@Test
	public void liveFrameWithoutCodeAsksForNextAndFrameWithCodeReturnsIt() throws Exception {
		start(new Intent());
		assertNotNull(activity.getHandler());
		// A frame with no code must lead to a new frame request without finishing; the next frame
		// with a code ends the activity with its text and a 100 ms vibration.
		deliver(frame(null));
		waitFor(this::frameRequested);
		assertFalse(activity.isFinishing());
		deliver(frame("live 42"));
		waitFor(activity::isFinishing);
		assertResult("live 42");
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void torchButtonSwitchesFlashAndImage() {
		start(new Intent());
		ImageButton button = activity.findViewById(R.id.btn_flashlight);
		// The button's image shows the opposite action: flashlight_off while the torch is on,
		// flashlight_on while it is off.
		button.performClick();
		assertEquals(TORCH, flashMode());
		assertEquals(R.drawable.flashlight_off, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
		assertEquals(R.drawable.flashlight_on, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void galleryPictureWithCodeReturnsIt() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		start(new Intent());
		// Wider than 1920: subsampled by 1, then scaled to 1920 wide.
		pick(Activity.RESULT_OK, picture("gallery 7", 3000, 900));
		// Live scanning is stopped while the picked picture is decoded.
		assertNull(activity.getHandler());
		waitFor(activity::isFinishing);
		assertResult("gallery 7");
	}

	@Test
	public void galleryWithoutCodeOrCancelledGoesBackToLiveScanning() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		start(new Intent());
		// The torch is switched on first to check that it stays on after a gallery pick with no
		// code.
		activity.findViewById(R.id.btn_flashlight).performClick();
		pick(Activity.RESULT_OK, picture(null, 400, 300));
		waitFor(() -> activity.getHandler() != null);
		assertEquals("未发现二维码/条码！", ShadowToast.getTextOfLatestToast());
		assertEquals(TORCH, flashMode());
		assertFalse(activity.isFinishing());
		controller.pause().resume();
		createSurface();
		assertNotNull(activity.getHandler());

		// Reset so a dialog left from the earlier picture scan cannot satisfy the null check.
		ShadowDialog.reset();
		pick(Activity.RESULT_CANCELED, null);
		assertNull(ShadowDialog.getLatestDialog());
		assertNotNull(activity.getHandler());

		// The picker's provider answers the query with no cursor.
		pick(Activity.RESULT_OK, null);
		assertNotNull(activity.getHandler());

		// Paused while the picture is scanned: live scanning comes back with the next resume.
		pick(Activity.RESULT_OK, picture(null, 400, 300));
		controller.pause();
		// The scan dialog must close on its own while the activity stays paused before resuming.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		createSurface();
		assertNotNull(activity.getHandler());
	}

	@Test
	public void backCancels() {
		start(new Intent());
		activity.findViewById(R.id.button_back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lightSensorSwitchesTorchAtMostEveryThreeSeconds() throws Exception {
		Sensor light = addLightSensor();
		start(new Intent());
		// Each sleep of 3.1 s passes the three-second spacing: 10 lux keeps the torch off, 5 turns
		// it on, 20 right after is ignored, and 20 after another wait turns it off.
		Thread.sleep(3100);
		light(light, 10);
		assertFalse(TORCH.equals(flashMode()));
		Thread.sleep(3100);
		light(light, 5);
		assertEquals(TORCH, flashMode());
		light(light, 20);
		assertEquals(TORCH, flashMode());
		Thread.sleep(3100);
		light(light, 20);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
	}

	@Test
	public void pauseReleasesCameraAndResumeReopensItWithKeptParameters() {
		addLightSensor();
		start(new Intent());
		Camera camera = camera();
		// A device hands out a copy of the parameters on each call; this one belongs to the camera.
		Camera.Parameters kept = ReflectionHelpers.callConstructor(Camera.Parameters.class, ClassParameter.from(Camera.class, camera));
		kept.unflatten(camera.getParameters().flatten());
		// A 320x240 preview size lets the resume check show the camera's parameters were kept.
		kept.setPreviewSize(320, 240);
		camera.setParameters(kept);
		assertTrue(shadowOf(sensors()).hasListener(activity.myEventListener));

		// The pause must release the camera, drop the handler, remove the preview view and
		// unregister the light listener.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(activity.getHandler());
		assertEquals(0, previewArea().getChildCount());
		assertFalse(shadowOf(sensors()).hasListener(activity.myEventListener));

		controller.resume();
		createSurface();
		// The resumed activity holds a new camera, yet its preview height is still 240.
		assertNotSame(camera, camera());
		assertEquals(240, camera().getParameters().getPreviewSize().height);
		assertNotNull(activity.getHandler());
	}

	@Test
	public void helpersFitPictureInBounds() throws Exception {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1280;
		options.outHeight = 720;
		assertEquals(1, CaptureActivity.getFitInSampleSize(1280, 720, options));
		options.outWidth = 4000;
		options.outHeight = 3000;
		// The expected 3 matches the whole part of the width ratio 4000 / 1280, about 3.1; the
		// height ratio 3000 / 720 is about 4.2.
		assertEquals(3, CaptureActivity.getFitInSampleSize(1280, 720, options));

		String large = picture(null, 2600, 1500);
		// For the same 2600-pixel-wide file, sample size 1 is expected to give a 1300-wide bitmap
		// and 4 a 650-wide one.
		assertEquals(1300, CaptureActivity.createImageThumbnail(large, 1).getWidth());
		assertEquals(650, CaptureActivity.createImageThumbnail(large, 4).getWidth());
	}
}
