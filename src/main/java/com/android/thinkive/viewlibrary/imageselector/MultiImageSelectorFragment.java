/*
 * Shows every image the MediaStore lists, newest first, in a three-column grid and reports picks
 * to the host activity, which must implement Callback. onCreate reads the max count, mode,
 * preselected paths and scene mode from the arguments; scene mode 0 opens CameraActivity at once
 * with a temporary file path. In single mode a tap reports the one path; otherwise taps toggle
 * paths in mResultList up to mMaxCount and the adapter redraws the check marks. Thumbnails load
 * through whichever Glide wrapper fits the Glide version found at runtime.
 */
package com.android.thinkive.viewlibrary.imageselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.android.jalvirex.viewlibrary.imageselector.utils.FileUtils;
import com.android.thinkive.secondlibrary.Glide370;
import com.android.thinkive.secondlibrary.Glide411;
import com.android.thinkive.viewlibrary.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 图库网格：列出设备上的图片（最新的在前），单选/多选，拍照
 */
public class MultiImageSelectorFragment extends Fragment {

    /**
     * Request code that onActivityResult checks to pick out the camera result.
     */
    private static final int REQUEST_CAMERA = 100;

    public interface Callback {
        void onSingleImageSelected(String path);

        void onImageSelected(String path);

        void onImageUnselected(String path);

        void onCameraShot(File imageFile);
    }

    /**
     * The host activity, cast in onAttach; a host that does not implement Callback throws
     * ClassCastException there.
     */
    private Callback mCallback;
    /**
     * Upper limit for mResultList in multi mode; taps beyond it are ignored.
     */
    private int mMaxCount;
    /**
     * Compared with MultiImageSelectorActivity.MODE_SINGLE; any other value acts as multi-select.
     */
    private int mMode;
    /**
     * Every image file path from the MediaStore, in grid order.
     */
    private ArrayList<String> mImages = new ArrayList<String>();
    /**
     * Selected paths in selection order, starting with any passed as default_result.
     */
    private ArrayList<String> mResultList = new ArrayList<String>();
    private ImageAdapter mAdapter;
    /**
     * File the camera writes to, kept so onActivityResult can report it.
     */
    private File mTmpFile;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (Callback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys read as 0, so without EXTRA_SELECT_COUNT nothing can be selected in multi
        // mode.
        mMaxCount = args.getInt(MultiImageSelectorActivity.EXTRA_SELECT_COUNT);
        mMode = args.getInt(MultiImageSelectorActivity.EXTRA_SELECT_MODE);
        ArrayList<String> defaultList = args.getStringArrayList("default_result");
        if (defaultList != null) {
            mResultList.addAll(defaultList);
        }
        //场景模式为0时直接拍照
        if (args.getInt("scene_mode") == 0) {
            // A missing scene_mode also reads as 0, so the camera opens unless the caller sets
            // another value.
            showCameraAction();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(3);
        // The adapter must exist before loadImages, which notifies it.
        mAdapter = new ImageAdapter();
        grid.setAdapter(mAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to mImages because the grid has no header or camera cell.
                selectImage(mImages.get(position));
            }
        });
        loadImages();
        return grid;
    }

    //从MediaStore读取图片，按添加时间倒序
    private void loadImages() {
        // Cleared first so that a reload does not duplicate paths.
        mImages.clear();
        // Column 0 is DATA, the file path; DATE_ADDED serves only for sorting.
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the grid empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                mImages.add(cursor.getString(0));
            }
            cursor.close();
        }
        mAdapter.notifyDataSetChanged();
    }

    private void selectImage(String path) {
        if (mMode == MultiImageSelectorActivity.MODE_SINGLE) {
            mCallback.onSingleImageSelected(path);
            return;
        }
        // Tapping a selected path unselects it, even at the limit; an unselected path is added
        // only while fewer than mMaxCount are chosen, so with a max of 9 the tenth tap does
        // nothing.
        if (mResultList.contains(path)) {
            mResultList.remove(path);
            mCallback.onImageUnselected(path);
        } else if (mResultList.size() < mMaxCount) {
            mResultList.add(path);
            mCallback.onImageSelected(path);
        }
        // Redraws so each cell's check mark matches mResultList.
        mAdapter.notifyDataSetChanged();
    }

    private void showCameraAction() {
        // The path goes to CameraActivity as the filepath extra, and the same File is reported on
        // success.
        mTmpFile = FileUtils.createTmpFile(getActivity());
        Intent intent = new Intent(getActivity(), CameraActivity.class);
        intent.putExtra("filepath", mTmpFile.getAbsolutePath());
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reports the shot; a cancelled capture reports nothing.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            mCallback.onCameraShot(mTmpFile);
        }
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tk_vlb_list_item_image, parent, false);
            }
            String path = mImages.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            ImageView check = (ImageView) convertView.findViewById(R.id.checkmark);
            // Single mode hides the check mark; multi mode shows selected or unselected for each
            // path.
            if (mMode == MultiImageSelectorActivity.MODE_SINGLE) {
                check.setVisibility(View.GONE);
            } else {
                check.setImageResource(mResultList.contains(path) ? R.drawable.tk_vl_btn_selected : R.drawable.tk_vl_btn_unselected);
            }
            loadImage(image, new File(path));
            return convertView;
        }

        //Glide 4 用RequestOptions加载，Glide 3.7 没有这个类
        private void loadImage(ImageView image, File file) {
            try {
                // If RequestOptions is present, Glide 4 is in use; otherwise the 3.7 wrapper loads
                // the image. The lookup runs for every cell shown.
                Class.forName("com.bumptech.glide.request.RequestOptions");
                Glide411.loadImage(getActivity(), image, file, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
            } catch (ClassNotFoundException e) {
                Glide370.loadImage(getActivity(), image, file, R.drawable.tk_vl_default_image, R.drawable.tk_vl_default_error);
            }
        }
    }
}
