package com.callavel.barcode.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.obsessive.zbar.R;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: an app starts CaptureActivity under Robolectric, the Android host here, and the camera
 * hands it one preview frame made from the picture that -Dimage names. Prints what the activity
 * returned. mvn -q test -Dtest=ScanExample -Dimage=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

	@Test
	public void scan() throws Exception {
		BufferedImage picture = ImageIO.read(new File(System.getProperty("image")));
		// The host knows the beep's media.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
				.putExtra("PROMPT_MESSAGE", "请扫描二维码/条码");
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

		// The camera's frame: the picture's grey plane, then NV21's chroma bytes.
		int width = picture.getWidth();
		int height = picture.getHeight();
		BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		grey.createGraphics().drawImage(picture, 0, 0, java.awt.Color.WHITE, null);
		byte[] frame = Arrays.copyOf(((DataBufferByte) grey.getRaster().getDataBuffer()).getData(), width * height * 3 / 2);
		// The camera's preview has the picture's size before the preview starts.
		Camera camera = activity.getCameraManager().getCamera();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);

		// The OS creates the preview's surface.
		SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.capture_preview)).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		shadowOf(camera).invokePreviewCallback(frame);
		camera.setOneShotPreviewCallback(null);

		// Until the activity finishes or asks the camera for the next frame.
		for (int i = 0; i < 3000 && !activity.isFinishing()
				&& ReflectionHelpers.getField(shadowOf(camera), "previewCallback") == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (activity.isFinishing() && shadowOf(activity).getResultCode() == Activity.RESULT_OK) {
			System.out.println("RESULT_OK " + CaptureActivity.RESULT_STRING + "="
					+ shadowOf(activity).getResultIntent().getStringExtra(CaptureActivity.RESULT_STRING));
		} else {
			System.out.println("The activity returned nothing: no code was found in the picture.");
		}
	}
}
