/*
 * Shows an image chosen elsewhere in a free-ratio crop view. On confirm it saves the crop as a
 * JPEG under the app's files directory, named from the "filename" extra, and returns that path in
 * the "path" extra. The source is decoded downscaled toward the requested width and height (600 by
 * default) through getSmallBitmap, which first reads only the bounds and then decodes with
 * calculateInSampleSize. The static helpers for downscaling, Base64 encoding, saving and deleting
 * are also called by the other activities of this package. Back returns RESULT_CANCELED.
 */
package com.android.thinkive.viewlibrary.imageselector;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.thinkive.viewlibrary.R;
import com.android.thinkive.viewlibrary.imageselector.view.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CropActivity extends VlbBaseFragmentActivity {
	private CropImageView mCropView;
	ArrayList<String> pathList = new ArrayList<String>();
	String path = "";
	String filename = "";
	Bitmap bitmap;
	Button comfirm;
	/**
	 * JPEG quality from the "compress" extra, 100 if absent; saveBitmap later replaces a value of
	 * 0 with 100.
	 */
	int compress;

	/// Instance state key to save import image index.
	private static final String KEY_IMG_INDEX = "img_index";

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tk_vlb_activity_crop);

		//init title 配置字体和背景颜色
		RelativeLayout toolBar = (RelativeLayout) findViewById(R.id.toolbar);
		if(toolBar!=null)
		{
			toolBar.setBackgroundColor(Color.parseColor(statusColor));
		}

		ImageView imageView=(ImageView)findViewById(R.id.btn_back_image);
		if("0".equals(statusStyle)) {//白底黑字icon的上一个键
			imageView.setBackgroundResource(R.drawable.tk_vl_btn_back_icon);
		}else {
			//黑底白字icon的上一个健
			imageView.setBackgroundResource(R.drawable.tk_vl_btn_w_back);
		}
		((TextView)findViewById(R.id.btn_back)).setTextColor(Color.parseColor(titleColor));

		filename = getIntent().getStringExtra("filename");
		path = getIntent().getStringExtra(MultiImageSelectorActivity.EXTRA_RESULT);
		compress = getIntent().getIntExtra("compress", 100);
		int height = getIntent().getIntExtra("height", 600);		//高
		int width = getIntent().getIntExtra("width", 600);			//宽
		mCropView = (CropImageView) findViewById(R.id.cropImageView);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		comfirm = (Button)findViewById(R.id.commit);
		comfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Any exception in this block, including a refused name, is caught and ignored, so
				// the screen stays open and no result is set.
				try {
					Bitmap bitmap = mCropView.getCroppedBitmap();			//截图
					String crop_path = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator +
							filename+".jpg";
					// The name comes from the intent, so a name such as "../x" that resolves
					// outside the files directory is refused before any file is written.
					if (!isInsideDir(getApplicationContext().getFilesDir(), crop_path)) {
						throw new IOException("invalid file name: " + filename);
					}
					saveBitmap(bitmap, crop_path, compress);
					Intent data = new Intent();
					data.putExtra("path", crop_path);
					setResult(RESULT_OK, data);
					finish();
				} catch (Exception e) {

				}

			}
		});

		mCropView.setCropMode(CropImageView.CropMode.RATIO_FREE);		//设置截图比例
		bitmap = getSmallBitmap(path, width, height);
		mCropView.setImageBitmap(bitmap);
	}

	private static boolean isInsideDir(File dir, String path) {
		try {
			// The trailing separator makes a sibling such as "files2" fail the prefix test against
			// "files". Canonical paths resolve ".." and links first, and an IOException counts as
			// outside.
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	//按宽高缩放图片，再压缩为Base64字符串
	public static String getZipImage(String filePath, int width, int hight, int comPress) {
		Bitmap bm = getSmallBitmap(filePath, width, hight);

		return bitmapToBase64(bm, comPress);

	}

	public static String bitmapToBase64(Bitmap bitmap, int comPress) {
		String result = null;
		ByteArrayOutputStream baos = null;
		// Quality 0 is read as unset and replaced by 100. A null bitmap returns null without any
		// encoding.
		if(comPress == 0) {
			comPress = 100;
		}
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, comPress, baos);

				byte[] bitmapBytes = baos.toByteArray();
				// NO_WRAP keeps the Base64 text on one line with no inserted line breaks.
				result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
			}
		} catch (Throwable e) {
			if (baos != null) {
				try {
					baos.flush();
					baos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			throw e;
		}

		if (baos != null) {
			try {
				baos.flush();
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	//计算图片的缩放值
	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {
		// A non-positive request falls back to the source size, which gives a ratio of 1 on that
		// axis, so 0 means no downscaling there.
		reqWidth = reqWidth > 0 ? reqWidth : options.outWidth;
		reqHeight = reqHeight > 0 ? reqHeight : options.outHeight;

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// Takes the smaller of the two rounded ratios so that neither side drops far below its
			// request. Example: a 3000x2000 image with a 600x600 request gives heightRatio
			// round(3.33)=3 and widthRatio 5, so inSampleSize is 3. An image within both limits
			// keeps 1.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	public static Bitmap getSmallBitmap(String filePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight without allocating pixels. The second
		// pass decodes with the computed sample size. A file that cannot be decoded yields null.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	public static void saveBitmap(Bitmap bitmap, String fileName){
		// Any existing regular file is removed first, and mkdir creates only the last missing
		// directory level. A null bitmap still leaves an empty file. Failures are only logged, so
		// callers cannot tell whether the write succeeded. Quality is fixed at 80.
		deletePicture(fileName);
		File currentFilePath = new File(fileName);
		File parentPath = currentFilePath.getParentFile();
		if (!parentPath.exists()) {
			parentPath.mkdir();
		}
		try {
			if(!currentFilePath.exists()){
				currentFilePath.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(currentFilePath);
			try {
				if(bitmap != null){
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				}
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.i("jdoe", "saveBitmap....err1");
		} catch(IOException e){
			Log.i("jdoe", "saveBitmap....err2");
		} catch(Exception e) {
		}
		Log.i("jdoe", "saveBitmap....out");
	}

	public static void saveBitmap(Bitmap bitmap, String fileName, int comPress){
		// Same steps as the two-argument version, except that quality comes from comPress, with 0
		// replaced by 100.
		deletePicture(fileName);
		if(comPress == 0) {
			comPress = 100;
		}
		File currentFilePath = new File(fileName);
		File parentPath = currentFilePath.getParentFile();
		if (!parentPath.exists()) {
			parentPath.mkdir();
		}
		try {
			if(!currentFilePath.exists()){
				currentFilePath.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(currentFilePath);
			try {
				if(bitmap != null){
					bitmap.compress(Bitmap.CompressFormat.JPEG, comPress, fos);
				}
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			Log.i("jdoe", "saveBitmap....err1");
		} catch(IOException e){
			Log.i("jdoe", "saveBitmap....err2");
		} catch(Exception e) {
			e.printStackTrace();
		}
		Log.i("jdoe", "saveBitmap....out");
	}

	public static void deletePicture(String fileName){
		File file = new File(fileName);
		// Only a regular file is deleted; a directory at that path is left in place and a missing
		// file is ignored.
		if(file.isFile() && file.exists()){
			file.delete();
		}
	}
}
