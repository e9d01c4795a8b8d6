/*
 * Lets the user take one photo and writes it to the path given in the "filepath" extra. A Preview
 * view is placed in the preview frame, and the button starts an autofocus on that view's camera;
 * only a successful focus calls takePicture. The JPEG callback decodes the bytes and saves them
 * through CropActivity.saveBitmap at quality 80. It then posts to mHandler, which returns
 * RESULT_OK without data and closes the screen.
 */
package com.android.thinkive.viewlibrary.imageselector;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.thinkive.viewlibrary.R;

public class CameraActivity extends Activity {
	private final static String TAG = "FrontCamera";

	Preview preview;
	Button buttonClick;
	Camera camera;
	String mPath;
	int stillCount = 0;
	/**
	 * Set while an autofocus request is pending, so repeated clicks do not start overlapping focus
	 * or capture calls.
	 */
	boolean isFocus = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tk_vlb_camera_activity);

		mPath = getIntent().getStringExtra("filepath");
		Log.d("viewlibrary", "mpath ==" + mPath);
		preview = new Preview(this);

		((FrameLayout) findViewById(R.id.preview)).addView(preview);

		buttonClick = (Button) findViewById(R.id.buttonClick);

		buttonClick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isFocus) {
					isFocus = true;
					preview.camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							if (success) {
								preview.camera.takePicture(shutterCallback, rawCallback,
										jpegCallback);
							}
							// Cleared on failure too, so after a failed focus no picture is taken
							// and the user can press the button again.
							isFocus = false;
						}
					});
				}

			}
		});

	}

	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			Log.d(TAG, "onShutter'd");
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "onPictureTaken - raw with data = " + ((data != null) ? data.length : " NULL"));
		}
	};

	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			CropActivity.saveBitmap(bm, mPath);
			// saveBitmap writes synchronously, so the file is on disk before the result is set and
			// the caller can read it on RESULT_OK.
			CameraActivity.this.mHandler.sendEmptyMessage(0);
		}
	};

	Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			setResult(Activity.RESULT_OK);
			finish();
		};
	};

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null)
			camera.release();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
