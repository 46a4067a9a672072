/*
 * Runs a portrait barcode scanner screen that decodes either live camera frames or a photo picked
 * from the gallery, and returns the decoded text to the caller as an activity result. onResume
 * opens the camera through CameraManager, adds a CameraPreview, registers an ambient light
 * listener and prepares a beep; onPause stops the live-decoding handler and releases the camera
 * and the listener. Live results arrive through handleDecode. Gallery picks are decoded on a
 * background thread that reports through the DecodeCallback methods, which post to mHandler so the
 * result is handled on the thread that created the activity. The bScanPicture flag keeps live
 * decoding from starting while a picked image is being processed.
 */
package com.callavel.barcode.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callavel.barcode.decode.DecodeCallback;
import com.callavel.barcode.decode.DecodeHandler;
import com.obsessive.zbar.R;

import java.io.IOException;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

public class CaptureActivity extends Activity implements DecodeCallback {

	/**
	 * Camera parameters saved in onPause while the camera is open, reapplied once in onResume
	 * after the driver reopens, then cleared so they are not applied twice.
	 */
	private Camera.Parameters mParameters;
	private CameraManager mCameraManager;
	private CaptureActivityHandler handler;
	private ViewfinderView viewfinderView;
	private TextView statusView;
	private SensorManager mSm;
	private CameraPreview mPreview;
    private ImageButton mButtonFlash;
	/**
	 * Reset to true on every resume and turned off when the ringer is not in normal mode;
	 * vibration happens regardless.
	 */
	private boolean playBeep;
	private static final float BEEP_VOLUME = 1.0f;
	private static final long VIBRATE_DURATION = 100L;
	private MediaPlayer mediaPlayer;
    /**
     * Torch state chosen with the flash button. The light sensor listener only acts while this is
     * false, and a failed gallery decode restores the torch from it.
     */
    private boolean bLightOn;
    private FrameLayout scanPreview;

	/**
	 * Keys of the extras bundle in the result intent; both success paths store RESULT_SUCCESS
	 * under RESULT_TYPE and the decoded text under RESULT_STRING.
	 */
	public static final String RESULT_TYPE = "result_type";
	public static final String RESULT_STRING = "result_string";
	
	/**
	 * Result Code成功
	 */
	public static final int RESULT_SUCCESS = 1;
	/***
	 * ResultCode失败
	 */
	public static final int RESULT_FAILED = 2;
	
	/**
	 * True from the gallery button press until the pick is cancelled, yields no path, or fails to
	 * decode; while true, no live-decoding handler is created.
	 */
	private boolean bScanPicture = false;
	private ProgressDialog mProgress = null;
	
	/**
	 * Message codes understood by mHandler.
	 */
	private static final int PARSE_BARCODE_SUC = 300;
	private static final int PARSE_BARCODE_FAIL = 303;
	/**
	 * 打开相册选取照片
	 */
	public static final int SELECTPICTURE_REQUEST_CODE = 100; 
	
	public Handler getHandler() {
		return handler;
	}

	public CameraManager getCameraManager() {
		return mCameraManager;
	}

	public void startCaptureActivityHandler() {
		Log.e("CaptureActivity","--------------CameraPreview-------------------");
	   // Creates at most one live handler, and none while a gallery image is pending, so repeated
	   // calls do not stack handlers.
	   if (handler == null && !bScanPicture) {
		handler = new CaptureActivityHandler(this,mCameraManager, 768);
	   }
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_capture);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		findViewById();
		initViews();
	}
	
	private void findViewById()
	{
		scanPreview = findViewById(R.id.capture_preview);
		viewfinderView = findViewById(R.id.viewfinder_view);
		statusView = findViewById(R.id.status_view);
		
	    // An optional PROMPT_MESSAGE extra replaces the status text; a null or empty value keeps
	    // the layout's default.
	    Intent intent = CaptureActivity.this.getIntent();
		// 显示调用方传入的提示文字
		if (intent != null) {
			String str_message = intent.getStringExtra("PROMPT_MESSAGE");
			if (str_message != null && str_message.length() > 0) {
				statusView.setText(str_message);
			}
		} 
	}
	
	private void initViews() {
	                
		// Flags are reset here because onCreate runs for each new instance, and the light listener
		// and flash button read them.
		bLightOn = false; 
		bScanPicture = false;
		mCameraManager = new CameraManager(this);

		try {
			Button btn_back = findViewById(R.id.button_back);
			btn_back.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});

			mButtonFlash = findViewById(R.id.btn_flashlight);
			mButtonFlash.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Toggles between torch and off; the icon is set to the opposite state,
					// showing what the next press will do.
					if (bLightOn){
						Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
			            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			            mCameraManager.getCamera().setParameters(parameters);
			            bLightOn = false;
			            mButtonFlash.setImageResource(R.drawable.flashlight_on);
					}
					else{
						 Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
				         parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				         mCameraManager.getCamera().setParameters(parameters);
				         bLightOn = true;
				         mButtonFlash.setImageResource(R.drawable.flashlight_off);
					}
				}
			});

			ImageButton btn_gallery = findViewById(R.id.btn_gallery);
			btn_gallery.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// Preview and torch are stopped before the picker opens; failures are only
						// logged so the picker still opens.
						mCameraManager.stopPreview();
						Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						mCameraManager.getCamera().setParameters(parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Set before leaving so that startCaptureActivityHandler declines to start
					// live scanning until the pick is resolved.
					bScanPicture = true;
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, SELECTPICTURE_REQUEST_CODE);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// The live handler is stopped before the camera is released so nothing keeps decoding
			// from a closed camera; a new one is created later only when needed.
			if (handler != null) {
				handler.quitSynchronously();
				handler = null;
			}
			// Parameters can be read only while the camera is open; otherwise the previous saved
			// set, if any, stays.
			if (mCameraManager.isOpen()) {
				mParameters = mCameraManager.getCamera().getParameters();
			}
			releaseCamera();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Beep permission is recomputed on each resume because the ringer mode may have changed
		// while paused.
		playBeep = true;
		try {
			mSm = (SensorManager) getSystemService(SENSOR_SERVICE);
			Sensor sensor = mSm.getDefaultSensor(Sensor.TYPE_LIGHT);
			// Registered on every resume; releaseCamera unregisters it on every pause.
			mSm.registerListener(myEventListener, sensor,SensorManager.SENSOR_DELAY_NORMAL);
			AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				playBeep = false;
			}

			initBeepSound();
			// The saved parameters must be applied after openDriver, since getCamera has nothing
			// to configure before the driver opens.
			mCameraManager.openDriver();
	        if (mParameters != null) {
	        	mCameraManager.getCamera().setParameters(mParameters);
	            mParameters = null;
	        }
			// A fresh preview is built for the newly opened camera each time; releaseCamera
			// removes the old one. Any exception above skips the remaining steps, leaving no
			// preview added.
			mPreview = new CameraPreview(this, mCameraManager.getCamera());
			scanPreview.addView(mPreview);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// A gallery decode may still show its progress dialog; it is dismissed before the screen
		// finishes with RESULT_CANCELED.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
		this.setResult(RESULT_CANCELED, null);

		if (this.mediaPlayer != null) {
			if (this.mediaPlayer.isPlaying()) {
				this.mediaPlayer.stop();
			}
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		finish();
	}

	private void releaseCamera() {
		// The torch is switched off before closing so it does not stay lit; the preview view is
		// removed only when the camera was open, since only then was it added.
		if (mCameraManager.isOpen()) {
			try{
				 Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
			     parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			     mCameraManager.getCamera().setParameters(parameters);
			 }catch(Exception e){
				 e.printStackTrace();
			 }
			 mCameraManager.closeDriver();
			 scanPreview.removeView(mPreview);
			 mPreview = null;
		}
		// The light listener is unregistered here, also when the camera failed to open.
		mSm.unregisterListener(myEventListener);
	}

	private MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each play so the next start begins the beep from the start.
			mediaPlayer.seekTo(0);
		}
	};

	private void initBeepSound() {
		
		// The player is created only once and only when beeping is allowed; an IOException leaves
		// it null, so later calls only vibrate.
		if (playBeep && mediaPlayer == null) {

			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				mediaPlayer = null;
			}
		}
	}

	private void playBeepSoundAndVibrate() {
		// Vibration runs even when the beep is muted or the player failed to prepare.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibrator.vibrate(VIBRATE_DURATION);
	}

    /**
     * Returns 1 when the image already fits, otherwise the smaller of the rounded width and height
     * ratios. Example: 4000x3000 against 1280x720 gives round(3.125)=3 and round(4.17)=4, so 3;
     * the result can still exceed one bound, since 4000/3 is about 1333.
     */
    public static int getFitInSampleSize(int width,int height, BitmapFactory.Options options){
        if (options.outWidth <= width && options.outHeight <= height) {
            return  1;
        }
        int widthRatio = Math.round((float)options.outWidth /width);
        int heightRatio = Math.round((float)options.outHeight /height);
        return Math.min(widthRatio, heightRatio);	
    }

	/**
	 * Live-scan result path: signals the user, sets RESULT_OK with the result bundle, waits 200 ms
	 * on the calling thread if the beep is still playing so it is heard, then releases the player
	 * before finishing.
	 */
	public void handleDecode(String result) {
		// 反馈,震动和响铃
		playBeepSoundAndVibrate();
		Log.e("barcode result:", result);

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt(RESULT_TYPE, RESULT_SUCCESS);
		bundle.putString(RESULT_STRING, result);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);

		if (this.mediaPlayer != null) {
			try {
				if (this.mediaPlayer.isPlaying()) {
					Thread.sleep(200);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.mediaPlayer.stop();
			this.mediaPlayer.reset();
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		finish();
	}

	/**
	 * Switches the torch by ambient light, but only while the flash button has not turned it on.
	 */
	SensorEventListener myEventListener = new SensorEventListener() {

		private boolean bLighting = false;
		// Starts at creation, so readings in the first 3 seconds are ignored, as is any reading
		// within 3 seconds of the last one handled.
		private long pretime=System.currentTimeMillis();

		public void onSensorChanged(SensorEvent sensorEvent) {
			long curtime=System.currentTimeMillis();
			if(curtime-pretime < 3000){
				Log.e("CaptureActivity","--------------<3000--------");
				return;
			}
			pretime=curtime;
			if(bLightOn == false){
				// For a light sensor the first value is illuminance in lux; compare is negative
				// below 10, positive above, and zero at exactly 10, which changes nothing.
				float value = sensorEvent.values[0];
				int retval = Float.compare(value, 10.0f);
				Log.e("CaptureActivity","--------------retval ="+retval);
				// bLighting records that this listener lit the torch, so it only switches off a
				// torch it switched on, and each state is set once.
				if(retval < 0 && bLighting == false && mCameraManager.isOpen()){
					 Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
					 if (parameters != null) {
					      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					      mCameraManager.getCamera().setParameters(parameters);
					      bLighting = true;
					 }	
				}
				else if(retval > 0 && bLighting == true && mCameraManager.isOpen()){
					Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
					if (parameters != null) {
					      parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					      mCameraManager.getCamera().setParameters(parameters);
					      bLighting = false;
					}
				}	
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

	/**
	 * Returns null on any exception. With sampleSize below 2 the file's bounds are read first, and
	 * images under 921600 pixels (for example 1000x900) decode at full size; larger ones are
	 * sampled into a 1280x720 box, or 720x1280 when not wider than tall.
	 */
	public static Bitmap createImageThumbnail(String uri, int sampleSize) {
		Bitmap bitmap = null;
		try {
			if(sampleSize < 2){
				
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds  = true;
				BitmapFactory.decodeFile(uri, option);
				// outWidth and outHeight are filled in by the bounds-only decode above without
				// allocating pixels.
				int nTotalPixel = option.outHeight * option.outWidth;			
				
				if(nTotalPixel < 921600){				
					return BitmapFactory.decodeFile(uri);		
				}
				else{
					if(option.outWidth > option.outHeight){	
						option.inSampleSize = getFitInSampleSize(1280,720,option);
					}
					else{
						option.inSampleSize = getFitInSampleSize(720,1280,option);
					}
					// Must be cleared, or decodeFile would again return only bounds and no bitmap.
					option.inJustDecodeBounds = false;
					bitmap = BitmapFactory.decodeFile(uri, option);	
				}
			}
			else{
				BitmapFactory.Options option = new BitmapFactory.Options();
				// A sample size of 2 or more is used as given, with no bounds check.
				option.inSampleSize = sampleSize;
				option.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(uri, option);
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Both callbacks only post messages, so whichever thread calls them, the result is handled on
	 * mHandler's thread.
	 */
	public void onSuccess(String result) {

		Message m = mHandler.obtainMessage();
		m.what = PARSE_BARCODE_SUC;
		m.obj = result;
		mHandler.sendMessage(m);
	}

	public void onFail() {

		Message m = mHandler.obtainMessage();
		m.what = PARSE_BARCODE_FAIL;
		m.obj = null;
		mHandler.sendMessage(m);
	}

	/**
	 * Returns -1 when the scanner finds nothing, otherwise 0. With several symbols the last one's
	 * data is kept, and an empty result sends no message.
	 */
	private int scanningImage(ImageScanner scanner, Image image) {
		if (scanner.scanImage(image) == 0)
			return -1;

		String resultStr = null;

		for (Symbol sym : scanner.getResults()) {
			resultStr = sym.getData();
		}
		if (!TextUtils.isEmpty(resultStr)) {
			playBeepSoundAndVibrate();
			Log.e("barcode result:", resultStr);
			// 发送消息到Handler上
			Message m = mHandler.obtainMessage();
			m.what = PARSE_BARCODE_SUC;
			m.obj = resultStr;
			mHandler.sendMessage(m);
		}
		return 0;
	}
	
	/**
	 * Created on the thread that builds the activity, so its messages run there. The progress
	 * dialog is dismissed first for either outcome.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) { 
			
			   super.handleMessage(msg); 
			   
				/** 一般解析成功后都当取消处理,因为要关掉自己 */
				if (mProgress != null && mProgress.isShowing()) {
					mProgress.dismiss();
					mProgress = null;
				}
				
		    	switch (msg.what) { 
		    	
		    	case PARSE_BARCODE_SUC:
		    		// The camera is released before finishing, so a preview and torch do not
		    		// outlive the result; the window is hidden first so it is not seen in its
		    		// final state.
		    		CaptureActivity.this.releaseCamera();
					Intent intent = new Intent(); 
					Bundle bundle = new Bundle(); 
					bundle.putInt(RESULT_TYPE, RESULT_SUCCESS); 
					bundle.putString(RESULT_STRING, (String)msg.obj); 
					intent.putExtras(bundle); 
					CaptureActivity.this.setResult(RESULT_OK, intent); 
					CaptureActivity.this.setVisible(false);
					if (mediaPlayer != null) {
						if (mediaPlayer.isPlaying()) {
							mediaPlayer.stop();
						}
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					CaptureActivity.this.finish(); 
						
		    		break;
		    		
		    	case PARSE_BARCODE_FAIL:
		    		
		    		    // Clearing the flag lets startCaptureActivityHandler and the code below
		    		    // resume live scanning.
		    		    CaptureActivity.this.bScanPicture = false;
		    			Toast.makeText(getApplicationContext(), "未发现二维码/条码！", Toast.LENGTH_SHORT).show();
		    			// Paused meanwhile: the camera is closed, and the next resume starts live scanning.
		    			if (!mCameraManager.isOpen()) {
		    				break;
		    			}
	
		    			// The gallery button forced the torch off, so the torch state chosen with
		    			// the flash button is restored here.
		    			if(bLightOn){
							Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
				            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				            mCameraManager.getCamera().setParameters(parameters);
						}
						else{
							 Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
					         parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					         mCameraManager.getCamera().setParameters(parameters);
						}
		    			
						// Live decoding restarts directly, since startCaptureActivityHandler may
						// not be called again while the camera stays open.
						if (handler == null) {
						   handler = new CaptureActivityHandler(CaptureActivity.this,mCameraManager, 768);
		                }
		    	        break;
		    		}
				}
	};

	// 从相册得到路径后的回调函数
	@Override
	protected void onActivityResult(int req, int res, Intent data) {
		
		super.onActivityResult(req, res, data);
		// Any non-OK result, such as a cancelled picker, ends picture mode so live scanning may
		// start again.
		if (res != RESULT_OK) {
			bScanPicture=false;
			return;
		}
		
		switch (req) {
		case SELECTPICTURE_REQUEST_CODE: {
			  try{			
					if (data == null) {
						bScanPicture=false;
						return;
					}
					
					// The picked URI is resolved to a file path through the media DATA column; the
					// cursor is closed in finally even if reading fails.
					Cursor cursor = getContentResolver().query(data.getData(), null, null, null,null);
									
					String photo_path = null;
					try {
						if(cursor.moveToFirst()){
							photo_path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)); 
						}
					} finally {
						cursor.close();
					}
					// Without a file path nothing can be decoded, so picture mode ends and the
					// camera screen stays as it was.
					if (photo_path == null){						
						bScanPicture=false;
					    return;
					}
					
					viewfinderView.drawViewfinder();										
					// The dialog cannot be cancelled; mHandler dismisses it when either outcome
					// arrives.
					mProgress = new ProgressDialog(CaptureActivity.this);
					mProgress.setMessage("正在扫描图片...");
					mProgress.setCancelable(false);
					mProgress.show();
					
					final String imagePath = photo_path;
					// The activity itself receives onSuccess or onFail from the decoder.
					final DecodeCallback callback = this;
					
					new Thread(new Runnable(){
						@Override
						public void run() {
							// A sample size of 1 takes the bounds-checked path, so very large
							// photos are sampled down while decoding.
							Bitmap scanBitmap = createImageThumbnail(imagePath, 1);
							if(scanBitmap == null){
								callback.onFail();
							    return;
							}
							
							int nImageX = scanBitmap.getWidth();
							int nImageY = scanBitmap.getHeight();
							
							// 超出1920x1080(竖图为1080x1920)的图片按比例缩放
							if(nImageX > nImageY){
								if(nImageX > 1920 || nImageY > 1080){		
									double scale_x = (double)1920/nImageX;
									double scale_y = (double)1080/nImageY;
									// Taking the smaller factor brings the side that needs more
									// shrinking exactly to its bound, and the other side fits
									// within its own. Example: 3000x1500 gives 0.64 and 0.72, so
									// 0.64, 1920x960.
									double scale = Math.min(scale_x, scale_y);
									Matrix matrix = new Matrix();
									matrix.postScale((float)scale, (float)scale);
									scanBitmap = Bitmap.createBitmap(scanBitmap,0,0,nImageX,nImageY,matrix, true);																		
								}						
							}
							else{						
								if(nImageX > 1080 || nImageY > 1920){		
									double scale_x = (double)1080/nImageX;
									double scale_y = (double)1920/nImageY;
									// The same rule applies to portrait images: 1500x3000 gives
									// 0.72 and 0.64, 960x1920.
									double scale = Math.min(scale_x, scale_y);
									Matrix matrix = new Matrix();
									matrix.postScale((float)scale, (float)scale);
									scanBitmap = Bitmap.createBitmap(scanBitmap,0,0,nImageX,nImageY,matrix, true);																		
								}
							}
					     	// The bitmap is recycled as soon as ScanBarCode returns, so it must
					     	// not be used afterwards.
					     	DecodeHandler.ScanBarCode(scanBitmap,callback);
					     	scanBitmap.recycle();
						}
				    }).start();	
			
				}catch(Exception e){
						// Any failure before the thread starts ends picture mode; the progress
						// dialog may already have been shown.
						e.printStackTrace();
						bScanPicture=false;
				}	
		  }
		  break;  
	    }
	}

}
