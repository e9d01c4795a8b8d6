/*
 * Shows feedback when runtime permissions are refused: either a short tip or a custom two-button
 * dialog, chosen by the config key FXC.permissionDescriptionType and
 * TKOpenPluginConfig.getPermissionDeniedType(). Both callbacks build the message by formatting the
 * constructor's description pattern with the joined permission names. needShowRationale sets a
 * flag that makes every later onDenied on the same instance return without feedback. When
 * FXC.permissionDescriptionType is "1", both callbacks show nothing. In the rationale case with
 * denied type 2 or 3, the dialog's right button opens the system permission settings.
 */
package com.jalvirex.fxc.open.base.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.thinkive.framework.config.ConfigManager;
import com.android.thinkive.framework.util.AppUtil;
import com.jalvirex.framework.support.grand.IPermissionCallback;
import com.jalvirex.fxc.open.base.R;
import com.jalvirex.fxc.open.base.common.Common;
import com.jalvirex.fxc.open.base.common.TKOpenPluginConfig;
import com.jalvirex.fxc.open.base.grand.PermissionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbsPermissionCallback implements IPermissionCallback {

    private Context mContext;
    /**
     * Format pattern that receives the joined permission names as its single argument, in both the
     * tip and the dialog text.
     */
    private String mPermissionDesc;
    /**
     * Set to true by needShowRationale and never reset in this class. Subclasses can read or clear
     * it because it is protected.
     */
    protected boolean needShowRationale = false;

    public AbsPermissionCallback(Context context, String permissionDesc) {
        mContext = context;
        mPermissionDesc = permissionDesc;
    }

    @Override
    public void onDenied(List<String> permissions) {
        // Once the rationale path has run, denials on this instance produce no second prompt.
        if(needShowRationale){
            return;
        }
        // A value of "1" turns off all feedback from this callback.
        if("1".equals(ConfigManager.getInstance().getSystemConfigValue("FXC.permissionDescriptionType"))){
            return;
        }
        // Types 1 and 3 get a dialog with the plain 确定/取消 labels, because the flag is false here.
        // Any other type, for example 2, falls through to a tip.
        if((TKOpenPluginConfig.getPermissionDeniedType()==1 || TKOpenPluginConfig.getPermissionDeniedType()==3)){
            showDialog(permissions, false);
            return;
        }
        //拼接描述字符串
        String tempPermissionsStr = PermissionsUtil.getPermissionsNameStr(mContext, permissions);
        // Locale.getDefault() controls how the pattern is formatted.
        String permissionTips = String.format(Locale.getDefault(), mPermissionDesc, tempPermissionsStr);
        Common.tips(mContext, permissionTips);
    }

    public String getPermissionDesc() {
        return mPermissionDesc;
    }

    @Override
    public void needShowRationale(List<String> permissions) {
        if("1".equals(ConfigManager.getInstance().getSystemConfigValue("FXC.permissionDescriptionType"))){
            return;
        }
        // The names are copied before the caller's list is emptied, because the dialog and the tip
        // are built from the copy. The caller gets its list back cleared.
        List<String> temPermissions = new ArrayList<>();
        temPermissions.addAll(permissions);
        permissions.clear();
        // This is set before showDialog, so the button labels and the right-button click both see
        // true. It also silences later onDenied calls.
        needShowRationale = true;
        // Type 4 gets a tip instead of the dialog.
        if(TKOpenPluginConfig.getPermissionDeniedType()!=4){
            showDialog(temPermissions, needShowRationale);
        }else{
            //拼接描述字符串
            String tempPermissionsStr = PermissionsUtil.getPermissionsNameStr(mContext, temPermissions);
            String permissionTips = String.format(Locale.getDefault(), mPermissionDesc, tempPermissionsStr);
            Common.tips(mContext, permissionTips);
        }
    }

    private void showDialog(List<String> permissions, boolean needShowRationale) {
        //拼接描述字符串
        String tempPermissionsStr = PermissionsUtil.getPermissionsNameStr(mContext, permissions);
        String permissionTips = String.format(Locale.getDefault(), mPermissionDesc, tempPermissionsStr);

        String appName = AppUtil.getAppName(mContext);
        // Appends a hint naming the app, pointing the user to the path Settings, then Apps, then
        // the app name, then Permissions.
        permissionTips += String.format(Locale.getDefault(), "，您可以通过设置-应用-%s-权限开启后再使用该功能",  appName);
        String rightStr = "确定";
        // The labels change to 去授权/暂不授权 only on the rationale path with type 2 or 3. Type 1 on the
        // rationale path keeps 确定/取消.
        if(needShowRationale){//勾选了不再询问
            rightStr = ((TKOpenPluginConfig.getPermissionDeniedType()==2 || TKOpenPluginConfig.getPermissionDeniedType()==3)? "去授权" : "确定");
        }
        String leftStr = "取消";
        if(needShowRationale){//勾选了不再询问
            leftStr = ((TKOpenPluginConfig.getPermissionDeniedType()==2 || TKOpenPluginConfig.getPermissionDeniedType()==3)  ? "暂不授权" : "取消");
        }
        showDialog(mContext, "温馨提示", permissionTips, rightStr, leftStr);
    }

    /**
     * Inflates the content view, with its title and HTML-parsed message, into the panel of
     * common_dialog.
     */
    private void showDialog(Context context, String title, String message, String rightStr, String leftStr) {
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = factory.inflate(R.layout.common_dialog_custom_view, null);

        TextView dialogTitle = ((TextView) customView.findViewById(R.id.dialog_title));
        dialogTitle.setVisibility(View.VISIBLE);
        dialogTitle.setText(title);
        ((TextView) customView.findViewById(R.id.dialog_content)).setText(Html.fromHtml(message));

        final Dialog dialog = new Dialog(context);
        View dialogView = factory.inflate(R.layout.common_dialog, null);
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancelButton = ((Button) dialogView.findViewById(R.id.btn_left));
        Button okButton = ((Button) dialogView.findViewById(R.id.btn_right));

        cancelButton.setText(leftStr);
        cancelButton.setTextColor(
                Color.parseColor("#999999"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The left button only closes the dialog.
                dialog.cancel();
            }
        });

        okButton.setText(rightStr);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before any settings screen is opened.
                dialog.cancel();
                if (R.id.btn_right == view.getId() ) {
                    // Here needShowRationale refers to the field, because the other overload's
                    // parameter is not in scope. So the settings page opens only after the
                    // rationale path has set the flag.
                    if(needShowRationale && (TKOpenPluginConfig.getPermissionDeniedType()==2 || TKOpenPluginConfig.getPermissionDeniedType()==3)){//获取授权
                        PermissionsUtil.startSystemPermissionSetting(mContext);
                    }

                }
            }
        });

        ((LinearLayout) dialogView.findViewById(R.id.linear_dialog_panel)).addView(customView);
        dialog.setContentView(dialogView);

        // The transparent window background lets the inflated layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width is 8/9 of the shorter screen side, capped at 320dp. Example: 1080x2340 at
        // density 3 gives 960, under the 960 cap. 1440x3120 at density 3.5 gives 1280, capped to
        // 1120.
        int dialogWidth = dm.widthPixels < dm.heightPixels ? dm.widthPixels : dm.heightPixels;
        int maxDialogWidth = (int) (dm.density * 320);
        dialogWidth = dialogWidth * 8 / 9;
        dialogWidth = dialogWidth < maxDialogWidth ? dialogWidth : maxDialogWidth;
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().getDecorView().requestLayout();
        // Tapping outside the dialog cancels it, just as the left button does.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
}
