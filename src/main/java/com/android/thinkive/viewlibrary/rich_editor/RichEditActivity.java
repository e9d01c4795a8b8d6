/*
 * Hosts a rich-text editor screen whose toolbar is configured by the "tools" intent extra, a comma
 * list of numeric ids; initViews shows each button only when its id is in that list and hides it
 * otherwise. Pressing the image button first requests camera and storage permissions. When they
 * are granted, a bottom menu opens that launches MultiImageSelectorActivity in album or camera
 * mode under request code UPLOAD_IMAGE. onActivityResult takes the first returned path, decodes it
 * to a Bitmap and turns it into Base64 JPEG text through bitmapToBase64. The back key is
 * intercepted by a confirmation dialog.
 */
package com.android.thinkive.viewlibrary.rich_editor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.jalvirex.gesturelock.GestureLockManager;
import com.android.jalvirex.gesturelock.LockPatternView;
import com.android.thinkive.viewlibrary.R;
import com.android.thinkive.viewlibrary.dialog.VlbBottomMenu;
import com.android.thinkive.viewlibrary.dialog.VlbMenuBean;
import com.android.thinkive.viewlibrary.imageselector.MultiImageSelectorActivity;
import com.jalvirex.framework.support.grand.IPermissionCallback;
import com.jalvirex.framework.support.grand.TKPermission;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RichEditActivity extends AppCompatActivity {

    /**
     * 工具栏ID列表 传入的格式 1,2,3,5,6
     */
    private static final String BUNDLE_KEY_FUNC_LIST = "tools";
    // 默认工具栏id
    private static final String DEFAULT_FUNCTION_LIST = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31";

    // 上传图片
    public static final int UPLOAD_IMAGE = 0x1002;
    // 上传图片成功
    public static final int UPLOAD_IMAGE_SUCCESS = 1012;
    // 上传图片失败
    public static final int UPLOAD_IMAGE_FAILED = 1013;

    private TextView mPreview;
    /**
     * Overwritten in initViews from the "flowNo" extra; it stays 1000 when the extra is absent or
     * the intent has no extras at all.
     */
    private int mFlowNo = 1000;
    private String mHtmlContent;

    /**
     * Order matters: the layout must be set before findViewById, and mPreview must be assigned
     * before initViews, which toggles its visibility and would otherwise dereference null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tk_vlb_activity_rich_editor);
        mPreview = (TextView) findViewById(R.id.preview);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @description 初始化
     */
    private void initViews() {
        // getExtras() returns null when the activity was started without extras, and then the full
        // default toolbar and the default flow number are kept.
        Bundle bundle = this.getIntent().getExtras();
        String configToolbarList = DEFAULT_FUNCTION_LIST;
        if (bundle != null) {
            // The default passed to getString only covers a missing key or a null value, so an
            // explicit empty "tools" string is caught by the isEmpty check below and also falls
            // back to every default id.
            String configToolbarListTmp = bundle.getString(BUNDLE_KEY_FUNC_LIST, DEFAULT_FUNCTION_LIST);
            if (!TextUtils.isEmpty(configToolbarListTmp)) {
                configToolbarList = configToolbarListTmp;
            }
            mFlowNo = bundle.getInt("flowNo", 1000);
        }
        //处理传入的参数
        String[] items = configToolbarList.split(",");
        // Each piece is parsed on its own and bad pieces are skipped. For "1, 2,x" the list
        // becomes [1], because parseInt rejects " 2" with its leading space as well as "x".
        // Trailing empty pieces from "1,2," are dropped by split. Duplicates are harmless because
        // the list is only queried with contains.
        List<Integer> configToolbarListCode = new ArrayList<>();
        for (String item : items) {
            try {
                configToolbarListCode.add(Integer.parseInt(item));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        //加粗
        final ImageButton actionBold = (ImageButton) findViewById(R.id.action_bold);
        // Every button below follows the same rule: it is VISIBLE and gets a listener when its id
        // is listed, else GONE so it takes no layout space. The ids are 1 bold, 2 italic, 3
        // strike-through, 4 underline, 7 undo, 8 redo, 9–11 left/center/right align, 14 bullets,
        // 15 numbers, 17 indent, 18 outdent, 19 image, 22 link, 23–28 headings one to six, and 31
        // preview. contains(1) autoboxes to Integer, and the lookup matches by equals. Listed ids
        // with no matching button here change nothing.
        if (configToolbarListCode.contains(1)) {
            actionBold.setVisibility(View.VISIBLE);
            actionBold.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionBold.setVisibility(View.GONE);
        }
        //斜体
        final ImageButton actionItalic = (ImageButton) findViewById(R.id.action_italic);
        if (configToolbarListCode.contains(2)) {
            actionItalic.setVisibility(View.VISIBLE);
            actionItalic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionItalic.setVisibility(View.GONE);
        }
        //删除线
        final ImageButton actionStrikethrough = (ImageButton) findViewById(R.id.action_strike_through);
        if (configToolbarListCode.contains(3)) {
            actionStrikethrough.setVisibility(View.VISIBLE);
            actionStrikethrough.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionStrikethrough.setVisibility(View.GONE);
        }
        //下划线
        final ImageButton actionUnderline = (ImageButton) findViewById(R.id.action_underline);
        if (configToolbarListCode.contains(4)) {
            actionUnderline.setVisibility(View.VISIBLE);
            // findViewById returns the same view already held in actionUnderline, so the listener
            // is attached to that button.
            findViewById(R.id.action_underline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionUnderline.setVisibility(View.GONE);
        }
        //撤销
        final ImageButton actionUndo = (ImageButton) findViewById(R.id.action_undo);
        if (configToolbarListCode.contains(7)) {
            actionUndo.setVisibility(View.VISIBLE);
            actionUndo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionUndo.setVisibility(View.GONE);
        }
        //重做
        final ImageButton actionRedo = (ImageButton) findViewById(R.id.action_redo);
        if (configToolbarListCode.contains(8)) {
            actionRedo.setVisibility(View.VISIBLE);
            actionRedo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionRedo.setVisibility(View.GONE);
        }
        //向左对齐
        final ImageButton actionAlignLeft = (ImageButton) findViewById(R.id.action_align_left);
        if (configToolbarListCode.contains(9)) {
            actionAlignLeft.setVisibility(View.VISIBLE);
            actionAlignLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionAlignLeft.setVisibility(View.GONE);
        }
        //居中对齐
        final ImageButton actionAlignCenter = (ImageButton) findViewById(R.id.action_align_center);
        if (configToolbarListCode.contains(10)) {
            actionAlignCenter.setVisibility(View.VISIBLE);
            actionAlignCenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionAlignCenter.setVisibility(View.GONE);
        }
        //向右对齐
        final ImageButton actionAlignRight = (ImageButton) findViewById(R.id.action_align_right);
        if (configToolbarListCode.contains(11)) {
            actionAlignRight.setVisibility(View.VISIBLE);
            actionAlignRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionAlignRight.setVisibility(View.GONE);
        }
        //无序列表
        final ImageButton actionBullets = (ImageButton) findViewById(R.id.action_insert_bullets);
        if (configToolbarListCode.contains(14)) {
            actionBullets.setVisibility(View.VISIBLE);
            actionBullets.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionBullets.setVisibility(View.GONE);
        }
        //有序列表
        final ImageButton actionNumbers = (ImageButton) findViewById(R.id.action_insert_numbers);
        if (configToolbarListCode.contains(15)) {
            actionNumbers.setVisibility(View.VISIBLE);
            actionNumbers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionNumbers.setVisibility(View.GONE);
        }
        //缩进
        final ImageButton actionIndent = (ImageButton) findViewById(R.id.action_indent);
        if (configToolbarListCode.contains(17)) {
            actionIndent.setVisibility(View.VISIBLE);
            actionIndent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionIndent.setVisibility(View.GONE);
        }
        //反向缩进
        final ImageButton actionOutdent = (ImageButton) findViewById(R.id.action_outdent);
        if (configToolbarListCode.contains(18)) {
            actionOutdent.setVisibility(View.VISIBLE);
            actionOutdent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        } else {
            actionOutdent.setVisibility(View.GONE);
        }
        //上传图片
        final ImageButton actionInsertImage = (ImageButton) findViewById(R.id.action_insert_image);
        // Id 19 is the only toolbar entry here that leads to another screen: permission request,
        // then bottom menu, then the image selector.
        if (configToolbarListCode.contains(19)) {
            actionInsertImage.setVisibility(View.VISIBLE);
            actionInsertImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is set on the builder before request() starts asking for both
                    // CAMERA and READ_EXTERNAL_STORAGE together; the selector menu opens only from
                    // onGrant.
                    TKPermission.with(RichEditActivity.this)
                            .callback(new IPermissionCallback() {
                                @Override
                                public void onGrant() {
                                    // The sizes are passed as strings and parsed back to the int
                                    // 200 in startImageSelectActivity, where they become the
                                    // "width" and "height" extras.
                                    startImageSelectActivity("200", "200");
                                }

                                @Override
                                public void onDenied(List<String> permissions) {
                                    // A denial and a rationale request show the same
                                    // camera-permission message, and in both cases the menu is not
                                    // opened.
                                    Toast.makeText(RichEditActivity.this, R.string.view_lib_permission_camera, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void needShowRationale(List<String> permissions) {
                                    Toast.makeText(RichEditActivity.this, R.string.view_lib_permission_camera, Toast.LENGTH_SHORT).show();
                                }
                            })
                            .permissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}).request();
                }
            });
        } else {
            actionInsertImage.setVisibility(View.GONE);
        }
        //插入链接
        final ImageButton actionInsertLink = (ImageButton) findViewById(R.id.action_insert_link);
        if (configToolbarListCode.contains(22)) {
            actionInsertLink.setVisibility(View.VISIBLE);
            actionInsertLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click encrypts a fixed string with LockPatternView's static helper,
                    // decrypts the result again without keeping it, and then starts pattern
                    // verification through the GestureLockManager instance obtained for this
                    // activity.
                    String encryptData = LockPatternView.aesEncrypt("0001020304");
                    LockPatternView.aesDecryptData(encryptData);
                    GestureLockManager.getInstance(RichEditActivity.this).startVerifyPatternLock();
                }
            });
        } else {
            actionInsertLink.setVisibility(View.GONE);
        }
        //1级标题
        final ImageButton actionHeading1 = (ImageButton) findViewById(R.id.action_heading1);
        // Heading levels one to six map to consecutive ids 23 to 28, each checked on its own.
        if (configToolbarListCode.contains(23)) {
            actionHeading1.setVisibility(View.VISIBLE);
            actionHeading1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionHeading1.setVisibility(View.GONE);
        }
        //二级标题
        final ImageButton actionHeading2 = (ImageButton) findViewById(R.id.action_heading2);
        if (configToolbarListCode.contains(24)) {
            actionHeading2.setVisibility(View.VISIBLE);
            actionHeading2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionHeading2.setVisibility(View.GONE);
        }
        //三级标题
        final ImageButton actionHeading3 = (ImageButton) findViewById(R.id.action_heading3);
        if (configToolbarListCode.contains(25)) {
            actionHeading3.setVisibility(View.VISIBLE);
            actionHeading3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionHeading3.setVisibility(View.GONE);
        }
        //四级标题
        final ImageButton actionHeading4 = (ImageButton) findViewById(R.id.action_heading4);
        if (configToolbarListCode.contains(26)) {
            actionHeading4.setVisibility(View.VISIBLE);
            actionHeading4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionHeading4.setVisibility(View.GONE);
        }
        //五级标题
        final ImageButton actionHeading5 = (ImageButton) findViewById(R.id.action_heading5);
        if (configToolbarListCode.contains(27)) {
            actionHeading5.setVisibility(View.VISIBLE);
            actionHeading5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionHeading5.setVisibility(View.GONE);
        }
        //6级标题
        final ImageButton actionHeading6 = (ImageButton) findViewById(R.id.action_heading6);
        if (configToolbarListCode.contains(28)) {
            actionHeading6.setVisibility(View.VISIBLE);
            actionHeading6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            actionHeading6.setVisibility(View.GONE);
        }
        //预览
        if (configToolbarListCode.contains(31)) {
            mPreview.setVisibility(View.VISIBLE);
            findViewById(R.id.preview_tip).setVisibility(View.VISIBLE);
        } else {
            mPreview.setVisibility(View.GONE);
            findViewById(R.id.preview_tip).setVisibility(View.GONE);
        }
    }


    /**
     * The prompt closes the activity on the positive button only; the negative one just closes
     * the prompt and the editing goes on.
     */
    @Override
    public void onBackPressed() {
        //退出富文本编辑器需要对正在编辑的内容进行提示
        new AlertDialog.Builder(this)
                .setTitle(R.string.rich_editor_system_note)
                .setMessage(R.string.rich_editor_system_note_content)
                .setPositiveButton(R.string.rich_editor_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // super.onBackPressed() is never called, so the back key only leaves the
                        // editor through this button.
                        finish();
                    }
                })
                .setNegativeButton(R.string.rich_editor_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for UPLOAD_IMAGE that came back with RESULT_OK are handled. Here data and
        // its "path" extra (camera) or, for the album's multi-select, "select_result" list are
        // expected to be non-null; the album gives the first image of the list, and an empty list
        // (left without choosing) leaves the editor as it was.
        if (requestCode == UPLOAD_IMAGE && resultCode == RESULT_OK
                && (data.hasExtra("path") || !data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT).isEmpty())) {
            // When "path" is present it wins over the album list. For the album, only index 0 is
            // read, and the non-empty check in the condition keeps get(0) in range.
            final String path = data.hasExtra("path") ? data.getStringExtra("path") : data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT).get(0);
            // Read from the returned intent, so it is null when the selector did not send a
            // "fileName" back.
            String fileName = data.getStringExtra("fileName");
            // The text after the last dot, e.g. "/sdcard/a.b.jpg" gives "jpg". With no dot,
            // lastIndexOf gives -1, so substring(0) returns the whole path.
            String extension = path.substring(path.lastIndexOf(".") + 1);
            // decodeFile returns null for a missing or undecodable file, and bitmapToBase64 then
            // returns null in turn.
            Bitmap image = BitmapFactory.decodeFile(path);
            // null when the file cannot be decoded or the encoding runs out of memory
            String base64 = bitmapToBase64(image);
            // replaceAll treats its first argument as a regex, here a single literal space; each
            // space becomes "%2b", the percent-encoded form of '+'. A null result stays null.
            String imageContent = base64 == null ? null : base64.replaceAll(" ", "%2b");

        }
    }

    /**
     * @description 图像转base64
     */
    private String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Toast.makeText(RichEditActivity.this, "", Toast.LENGTH_SHORT).show();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * @description 启动图片选择Activity
     */
    private void startImageSelectActivity(final String width, final String height) {
        // The menu lists album first, then camera, then cancel. Clicks are told apart only by tag,
        // and the "cancel" tag matches neither branch in the listener, so that click starts
        // nothing.
        ArrayList<VlbMenuBean> menus = new ArrayList<>();
        //拍照
        VlbMenuBean cameraItem = new VlbMenuBean();
        cameraItem.setTitle("拍照");
        cameraItem.setTag("camera");
        //相册
        VlbMenuBean albumItem = new VlbMenuBean();
        albumItem.setTitle("从相册中选取");
        albumItem.setTag("selected");

        //底部菜单
        menus.add(albumItem);
        menus.add(cameraItem);

        VlbMenuBean cancelItem = new VlbMenuBean();
        cancelItem.setTitle("取消");
        cancelItem.setTag("cancel");

        menus.add(cancelItem);
        VlbBottomMenu.with().setMenus(menus)
                .setOnMenuClickListener(new VlbBottomMenu.OnMenuClickListener() {
                    @Override
                    public void onClick(View v, VlbMenuBean menuBean) {
                        if ("selected".equals(menuBean.getTag())) {
                            // An empty or null size string gives 0. A non-numeric one would make
                            // parseInt throw NumberFormatException inside this click handler.
                            int intWidth = 0;
                            int intHeight = 0;
                            if (!TextUtils.isEmpty(width)) {
                                intWidth = Integer.parseInt(width);
                            }
                            if (!TextUtils.isEmpty(height)) {
                                intHeight = Integer.parseInt(height);
                            }
                            final Intent intent = new Intent(RichEditActivity.this, MultiImageSelectorActivity.class);
                            // scene_mode 1 opens the album, and the camera branch below sends 0.
                            // The album runs in multi-select mode with nothing preselected, but
                            // onActivityResult uses only the first selected image.
                            intent.putExtra("scene_mode", 1);
                            intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_MULTI);
                            intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, new ArrayList<String>());
                            // The current time in milliseconds is appended, so each launch sends a
                            // different name.
                            intent.putExtra("fileName", "tk_viewLib_+" + System.currentTimeMillis());
                            intent.putExtra("width", intWidth);
                            intent.putExtra("height", intHeight);
                            intent.putExtra("statusColor", "#ff000000");
                            intent.putExtra("statusStyle", "1");
                            intent.putExtra("titleColor", "#ffff0000");
                            // Both branches use request code UPLOAD_IMAGE, so album and camera
                            // results take the same path through onActivityResult.
                            startActivityForResult(intent, UPLOAD_IMAGE);
                        } else {
                            // This is nested inside the else branch, so a tag that is neither
                            // "selected" nor "camera" falls through both checks.
                            if ("camera".equals(menuBean.getTag())) {
                                int intWidth = 0;
                                int intHeight = 0;
                                if (!TextUtils.isEmpty(width)) {
                                    intWidth = Integer.parseInt(width);
                                }
                                if (!TextUtils.isEmpty(height)) {
                                    intHeight = Integer.parseInt(height);
                                }
                                Intent intent = new Intent(RichEditActivity.this,
                                        MultiImageSelectorActivity.class);
                                intent.putExtra("scene_mode", 0);
                                // 头部背景颜色
                                intent.putExtra("statusColor", "#ff000000");
                                // 状态栏样式
                                intent.putExtra("statusStyle", "1");
                                intent.putExtra("titleColor", "#ffff00ff");
                                intent.putExtra("fileName", "tk_viewLib_+" + System.currentTimeMillis());
                                intent.putExtra("width", intWidth);
                                intent.putExtra("height", intHeight);
                                startActivityForResult(intent, UPLOAD_IMAGE);
                            }
                        }
                    }
                })
                .show(getSupportFragmentManager());
    }

}
