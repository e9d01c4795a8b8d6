/*
 * Hosts the image grid fragment and turns the user's choice into files under the app's files
 * directory, returned to the caller through setResult. Settings arrive as intent extras. In single
 * mode the picked image or camera shot either goes to CropActivity, whose result onActivityResult
 * relays, or, with crop off, is resized at once on the main thread. Multi mode gathers paths in
 * resultList through the fragment callbacks; sendMessage copies and resizes them on a worker
 * thread, then mHandler returns the new paths and closes. The isZip flag lets only one such worker
 * run at a time.
 */
package com.android.thinkive.viewlibrary.imageselector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.thinkive.viewlibrary.R;
import com.android.thinkive.viewlibrary.imageselector.view.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends VlbBaseFragmentActivity implements MultiImageSelectorFragment.Callback{

    /**
     * Request code for CropActivity, checked in onActivityResult.
     */
    public static final int RESULT_CROP = 0x1001;//收到裁剪后返回

    /** Max image count */
	public static final String EXTRA_SELECT_COUNT = "max_select_count";
	/** Select mode，{@link #MODE_SINGLE} by default */
	public static final String EXTRA_SELECT_MODE = "select_count_mode";
	/** Result data set，ArrayList<String> */
	public static final String EXTRA_RESULT = "select_result";
	/** Original data set */
	public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";

	/** Single choice */
	public static final int MODE_SINGLE = 0;
	/** Multi choice */
	public static final int MODE_MULTI = 1;

	private int mDefaultCount = 9;
	private int selectMode = MODE_SINGLE; 	//标志是单选还是多选  0 单选  1多选
    private Bitmap mBitmap;
	private ArrayList<String> resultList = new ArrayList<String>();
	private Button mSubmitButton;
	private int mSceneMode;	//使用场景
	private String serverAddr = "";
	private String fileName = "";
	private String paramExt = "";
	/**
	 * 0 for height or width means no downscaling on that side, since calculateInSampleSize then
	 * uses the source size.
	 */
	private int height = 0;
	private int width = 0;
	/**
	 * Sent to CropActivity as both sides for a camera shot, in place of width and height.
	 */
	private int shot_size = 720;
	private int compress;
	/**
	 * With crop off, true selects getCropBitmapPath and false selects paramBitmap.
	 */
	private boolean is50273;
	/**
	 * Set while a resize worker runs and cleared by mHandler when the worker's result arrives.
	 */
	private boolean isZip = false;
	private boolean isCrop = true;
	/**
	 * 压缩完图片，落地之后，返回给页面结果
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler was created on the main thread, so setResult and finish run there, after
			// the worker has written every file.
			isZip = false;
			Bundle data = msg.getData();
			// These are the copies in the files directory, in the same order as the selection.
			ArrayList<String> paths = data.getStringArrayList("paths");
			// Return data back to main activity
			Intent resultIntent = new Intent();
			resultIntent.putExtra("serverAddr", serverAddr);
			resultIntent.putExtra("fileName", fileName);
			resultIntent.putExtra("paramExt", paramExt);
			// Output split multi pictures
			resultIntent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, paths);

			setResult(RESULT_OK, resultIntent);
			finish();
		};
	};


	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.tk_vlb_activity_default);
		findViewById(R.id.rl_title_root).setBackgroundColor(Color.parseColor(statusColor));

		//修改返回键的图标
		ImageView imageView = (ImageView) findViewById(R.id.btn_back_image);
		if("0".equals(statusStyle)){//白底黑字icon的上一个键
			imageView.setBackgroundResource(R.drawable.tk_vl_btn_back_icon);
		}else{
			//黑底白字icon的上一个健
			imageView.setBackgroundResource(R.drawable.tk_vl_btn_w_back);
		}
        //配置字体颜色
		((TextView)findViewById(R.id.btn_back)).setTextColor(Color.parseColor(titleColor));

		// 获取问题的默认参数
		try {
			Intent intent = getIntent();
			mDefaultCount = intent.getIntExtra(EXTRA_SELECT_COUNT, mDefaultCount);
			selectMode = intent.getIntExtra(EXTRA_SELECT_MODE, MODE_SINGLE);
			mSceneMode = intent.getIntExtra("scene_mode", 2);   //默认从任意地方启动
			// A preselected list is used only in multi mode; it replaces the empty list and
			// reaches the fragment as "default_result".
			if (selectMode == MODE_MULTI && intent.hasExtra(EXTRA_DEFAULT_SELECTED_LIST)) {
				resultList = intent.getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST);
			}
			serverAddr = getIntent().getStringExtra("serverAddr");
			fileName = getIntent().getStringExtra("fileName");
			paramExt = getIntent().getStringExtra("paramExt");

			isCrop = getIntent().getBooleanExtra("crop", true);
			compress = getIntent().getIntExtra("compress", 100);
			height = getIntent().getIntExtra("height", 0);		//高
			width = getIntent().getIntExtra("width", 0);			//宽
			is50273 =  getIntent().getBooleanExtra("is50273", false);

		}catch (Exception err)
		{
			err.getMessage();
		}
		//如果是 单选或者多选 初始化一个图库fragment
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_SELECT_COUNT, mDefaultCount);
		bundle.putInt(EXTRA_SELECT_MODE, selectMode);
		bundle.putInt("scene_mode", mSceneMode);
		bundle.putStringArrayList("default_result",resultList);

        getSupportFragmentManager().beginTransaction()
								   .add(R.id.image_grid,Fragment.instantiate(this, MultiImageSelectorFragment.class.getName(), bundle))
								   .commit();

		findViewById(R.id.btn_back_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// 返回键
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				sendMessage();
			}
		});

		// 初始化完成的button
		mSubmitButton = (Button) findViewById(R.id.commit);
		// Single mode finishes through onSingleImageSelected, so the submit button is hidden.
		if (selectMode == MODE_SINGLE) {
			mSubmitButton.setVisibility(View.INVISIBLE);
		} else {  //多选
			if(resultList != null && resultList .size()>0){
				mSubmitButton.setText("完成" + "(" + resultList.size()+ "/"+mDefaultCount + ")");
				mSubmitButton.setEnabled(true);
			}else{
				mSubmitButton.setText("完成");
				mSubmitButton.setEnabled(false);
			}
		}
		mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submit does nothing while the list is empty, but back and the title buttons
				// still call sendMessage.
				if(resultList != null && resultList.size()>0)
				{
					sendMessage();
				}
			}
		});
	}

	/**
	 * 发送消息，修改图片的大小和压缩等标准
	 */
	private void sendMessage() {
		if(!isZip) {
			// Back, the title buttons and submit can all land here; the flag drops later calls
			// until mHandler runs.
			isZip = true;
			// 后台线程只读这份副本，界面仍可改 resultList
			final ArrayList<String> selected = new ArrayList<String>(resultList);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// An empty selection yields an empty list, so going back with nothing selected
					// still returns RESULT_OK.
					ArrayList<String> list = new ArrayList<String>();
					for (int i = 0 ; i < selected.size() ; i++ ) {
						// The substring keeps the leading separator, so "/sdcard/DCIM/a.jpg"
						// becomes "/a.jpg" and is saved as the files directory plus "/a.jpg". Each
						// path therefore needs a separator, or substring(-1) throws.
						String fileStr = selected.get(i).substring(selected.get(i).lastIndexOf(File.separator));
						String newPath = getApplicationContext().getFilesDir().getAbsolutePath() +fileStr;
						list.add(newPath);
						CropActivity.saveBitmap(CropActivity.getSmallBitmap(selected.get(i), width, height), newPath, compress);
					}
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putStringArrayList("paths", list);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}).start();
		}
	}

	/**
	 * 返回一个大小和路径固定的图片，然后保存，返回保存的path
	 */
	private String paramBitmap(String filePath) {
		// Same naming as the worker in sendMessage; a file of that name already in the files
		// directory is replaced.
		String fileStr = filePath.substring(filePath.lastIndexOf(File.separator));
		String newPath = getApplicationContext().getFilesDir().getAbsolutePath() +fileStr;
		CropActivity.saveBitmap(CropActivity.getSmallBitmap(filePath, width, height), newPath, compress);
		return newPath;
	}

    /**
     * 裁剪并压缩图片，返回保存的path
     */
	private String getCropBitmapPath(String filePath){
		// The view is created only to apply its cropping to the downscaled image and is never
		// added to the layout.
		CropImageView cropImageView = new CropImageView(this);
		//对图片进行截图和压缩
		cropImageView.setCropMode(CropImageView.CropMode.RATIO_FREE);
		Bitmap oldBitmap = CropActivity.getSmallBitmap(filePath, width, height);
		cropImageView.setImageBitmap(oldBitmap);

		Bitmap newBitmap = cropImageView.getCroppedBitmap();
		String crop_path = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator +
				fileName+".jpg";
		// Rejects a fileName that resolves outside the files directory. The exception is unchecked
		// and propagates out of the selection callback.
		if (!isInsideDir(getApplicationContext().getFilesDir(), crop_path)) {
			throw new IllegalArgumentException("invalid file name: " + fileName);
		}
		CropActivity.saveBitmap(newBitmap, crop_path, compress);

		return crop_path;
	}

	/**
	 * Same check as in CropActivity: canonical paths compared against the directory with a
	 * trailing separator.
	 */
	private static boolean isInsideDir(File dir, String path) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void onSingleImageSelected(String path) {
		// With crop on, the result comes back in onActivityResult under RESULT_CROP. Otherwise the
		// image is processed here on the main thread and the activity finishes at once.
		if(isCrop) {
			Intent intent = new Intent(this, CropActivity.class);
			intent.putExtra("statusColor",statusColor);
			intent.putExtra("statusStyle",statusStyle);
			intent.putExtra("titleColor",titleColor);
			intent.putExtra("filename", fileName);
			intent.putExtra(MultiImageSelectorActivity.EXTRA_RESULT, path);
			intent.putExtra("compress", compress);
			intent.putExtra("height", height);
			intent.putExtra("width", width);

			startActivityForResult(intent, RESULT_CROP);
		}else{
			Intent intent = new Intent();
			String crop_path;
			if(is50273) {
				crop_path = getCropBitmapPath(path);
			}else{
				crop_path = paramBitmap(path);
			}

			// The single path is sent as a String under EXTRA_RESULT and again as "path", unlike
			// the list used on the other return paths.
			intent.putExtra(MultiImageSelectorActivity.EXTRA_RESULT, crop_path);
			intent.putExtra("path", crop_path);
			intent.putExtra("serverAddr", serverAddr);
			intent.putExtra("fileName", fileName);
			intent.putExtra("paramExt", paramExt);

			setResult(RESULT_OK, intent);
			finish();

		}
	}

	@Override
	public void onImageSelected(String path) {
		// Duplicates are ignored, so reselecting a path does not change the count shown as
		// "完成(n/max)".
		if (!resultList .contains(path)) {
			resultList.add(path);
		}
        if(resultList!=null&&resultList.size()>0)
		{
			mSubmitButton.setText("完成" + "(" + resultList.size()+ "/"+mDefaultCount + ")");
			if(!mSubmitButton.isEnabled()){
				mSubmitButton.setEnabled(true);
			}
		}
	}

	@Override
	public void onImageUnselected(String path) {
		if (resultList .contains(path)) {
			resultList.remove(path);
			mSubmitButton.setText("完成" + "(" + resultList.size() + "/"+mDefaultCount + ")");
		}else{
			mSubmitButton.setText("完成" + "(" + resultList.size() + "/"+mDefaultCount+ ")");
		}
		// Once the list is empty the button reverts to its plain label and is disabled, matching
		// the state set in onCreate.
		if(resultList == null || resultList.size()==0){
			mSubmitButton.setText("完成");
			mSubmitButton.setEnabled(false);
		}
	}

	@Override
	public void onCameraShot(File imageFile) {
		// A null file is ignored. Camera shots go to CropActivity with shot_size on both sides
		// rather than width and height.
		if(imageFile != null) {
			if(isCrop) {
				Intent intent = new Intent(this, CropActivity.class);
				intent.putExtra("statusColor", statusColor);
				intent.putExtra("statusStyle", statusStyle);
				intent.putExtra("titleColor", titleColor);
				intent.putExtra("filename", fileName);
				intent.putExtra(MultiImageSelectorActivity.EXTRA_RESULT, imageFile.getAbsolutePath());
				intent.putExtra("paramExt", paramExt);
				intent.putExtra("compress", compress);
				intent.putExtra("height", shot_size);
				intent.putExtra("width", shot_size);

				startActivityForResult(intent, RESULT_CROP);
			}else {
				Intent intent = new Intent();
				String crop_path;
				if(is50273) {
					crop_path = getCropBitmapPath(imageFile.getAbsolutePath());
				}else{
					crop_path = paramBitmap(imageFile.getAbsolutePath());
				}

				intent.putExtra(MultiImageSelectorActivity.EXTRA_RESULT, crop_path);
				intent.putExtra("path", crop_path);
				intent.putExtra("serverAddr", serverAddr);
				intent.putExtra("fileName", fileName);
				intent.putExtra("paramExt", paramExt);

				setResult(RESULT_OK, intent);
				finish();

			}

		}
	}

	/**
	 * 返回事件触发，发送消息给主线程；由 mHandler 设置结果后再关闭
	 */
	@Override
	public void onBackPressed() {
		// Back does not finish directly: it starts the resize worker, and mHandler closes the
		// screen with RESULT_OK and the current selection.
		sendMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the crop request returns a result. On cancel the screen stays open
		// for another pick, except in scene mode 0, where it closes without setting a result.
		if (resultCode == RESULT_OK) {
			// CropActivity's single "path" is wrapped in a one-item list under EXTRA_RESULT, and
			// the same Intent is returned with "multi" set to false.
			if (requestCode == RESULT_CROP) {
				String path = data.getStringExtra("path");
				ArrayList<String> list = new ArrayList<String>();
				list.add(path);
				data.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT, list);
				data.putExtra("serverAddr", serverAddr);
				data.putExtra("fileName", fileName);
				data.putExtra("paramExt", paramExt);
				data.putExtra("multi", false);
				data.putExtra("compress", compress);
				data.putExtra("height", height);
				data.putExtra("width", width);
				setResult(RESULT_OK, data);
				finish();
			}
		}else if (resultCode == RESULT_CANCELED) {
			//场景模式为0时直接关闭
			if(mSceneMode == 0)
				finish();
		}
	}
}
