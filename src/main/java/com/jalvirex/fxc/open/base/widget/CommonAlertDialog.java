/*
 * Shows a one-button message dialog built from two layouts and keeps at most one open through a
 * static reference. showDialog closes any earlier dialog, inflates the message view into the panel
 * and routes the confirm click through onUserClick. onUserClick asks the static listener whether
 * to close. Both the dialog and the listener are static fields, so they are shared by every
 * caller, and the listener stays set until it is replaced.
 */
package com.jalvirex.fxc.open.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvirex.fxc.open.base.R;

/**
 * 公共提示框（common_dialog 布局），同一时间只显示一个；按钮点击交给 setOnClickListener 设置的监听
 */
public class CommonAlertDialog {

    /**
     * 确定按钮的 which
     */
    public static final int CLICK_CONFIRM = 24;

    /**
     * The dialog now showing; it is cleared when it closes through its button or through
     * dismissDialog, so the next showDialog can close it first.
     */
    private static Dialog sDialog;
    /**
     * One listener serves every dialog; returning false from it leaves the dialog open.
     */
    private static OnUserClickListener sListener;

    public interface OnUserClickListener {
        /**
         * @return true 表示已处理，关闭提示框
         */
        boolean onClick(DialogInterface dialog, int which);
    }

    public static void setOnClickListener(OnUserClickListener listener) {
        sListener = listener;
    }

    /**
     * 显示只有确定按钮的提示框（调用方的 cancelText 都为空）。只能通过按钮关闭
     */
    public static void showDialog(Context context, String msg, String okText, String cancelText) {
        // Closing the previous dialog first keeps sDialog pointing only at the newest one.
        dismissDialog();
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.common_dialog_custom_view, null);
        ((TextView) customView.findViewById(R.id.dialog_content)).setText(msg);
        View dialogView = inflater.inflate(R.layout.common_dialog, null);
        ((LinearLayout) dialogView.findViewById(R.id.linear_dialog_panel)).addView(customView);

        // Final so that the click handler passes this exact instance to onUserClick.
        final Dialog dialog = new Dialog(context);
        Button okButton = (Button) dialogView.findViewById(R.id.btn_right);
        okButton.setText(okText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners tell the confirm button apart by which == CLICK_CONFIRM (24).
                onUserClick(dialog, CLICK_CONFIRM);
            }
        });
        // Hiding the left button leaves confirm as the only control.
        dialogView.findViewById(R.id.btn_left).setVisibility(View.GONE);
        dialog.setContentView(dialogView);
        // Since it cannot be cancelled, back presses and outside touches do not close it; only the
        // confirm path does.
        dialog.setCancelable(false);
        sDialog = dialog;
        dialog.show();
    }

    private static void onUserClick(Dialog dialog, int which) {
        // 没有监听时直接关闭
        if (sListener == null || sListener.onClick(dialog, which)) {
            dialog.dismiss();
            // The static reference is cleared only if it still points at this dialog, so a newer
            // dialog opened meanwhile stays tracked.
            if (sDialog == dialog) {
                sDialog = null;
            }
        }
    }

    public static void dismissDialog() {
        if (sDialog != null) {
            sDialog.dismiss();
            sDialog = null;
        }
    }
}
