/*
 * Two-button dialog that builds its whole view in code instead of from a layout file. Callers
 * chain the setters, which only store fields, and then call show. onCreateView reads those fields
 * into a vertical title, content and button layout. Each button dismisses the dialog before it
 * runs its optional listener. Subclasses change only the content area, through createContentView.
 */
package com.jalvirex.framework.support.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 标题、内容和左右两个按钮的对话框，点击按钮先关闭再回调
 * 视图 id 用系统的 title / message / button2(左) / button1(右)
 */
public class TkNormalDialog extends DialogFragment {

    public enum ButtonMode {
        DOUBLE
    }

    public interface OnLeftBtnClickListener {
        void onClick(View v);
    }

    public interface OnRightBtnClickListener {
        void onClick(View v);
    }

    private String mTitleText;
    private String mContentText;
    private String mLeftBtnText;
    /**
     * Stays 0 until setLeftBtnTextOrColor is called, and 0 as an ARGB color is fully transparent,
     * so set the text and the color together.
     */
    private int mLeftBtnColor;
    private String mRightBtnText;
    private int mRightBtnColor;
    private OnLeftBtnClickListener mOnLeftBtnClickListener;
    private OnRightBtnClickListener mOnRightBtnClickListener;

    public TkNormalDialog setTitleText(String titleText) {
        mTitleText = titleText;
        return this;
    }

    public TkNormalDialog setContentText(String contentText) {
        mContentText = contentText;
        return this;
    }

    /**
     * Every setter returns this, so calls can be chained. The values are read only when
     * onCreateView builds the view.
     */
    public TkNormalDialog setLeftBtnTextOrColor(String text, int color) {
        mLeftBtnText = text;
        mLeftBtnColor = color;
        return this;
    }

    public TkNormalDialog setRightBtnTextOrColor(String text, int color) {
        mRightBtnText = text;
        mRightBtnColor = color;
        return this;
    }

    /**
     * 只有双按钮一种模式
     */
    public TkNormalDialog setButtonMode(ButtonMode buttonMode) {
        return this;
    }

    public TkNormalDialog setOnLeftBtnClickListener(OnLeftBtnClickListener listener) {
        mOnLeftBtnClickListener = listener;
        return this;
    }

    public TkNormalDialog setOnRightBtnClickListener(OnRightBtnClickListener listener) {
        mOnRightBtnClickListener = listener;
        return this;
    }

    /**
     * Uses the simple class name as the fragment tag, so a TkScrollDialog is tagged
     * TkScrollDialog.
     */
    public void show(FragmentManager manager) {
        show(manager, getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Converts 16dp to pixels. For example, a density of 2.0 gives 32px, which is used as the
        // outer padding and as the content's top and bottom padding.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setTextSize(18);
        title.setText(mTitleText);
        root.addView(title);

        TextView content = new TextView(context);
        content.setId(android.R.id.message);
        content.setPadding(0, padding, 0, padding);
        content.setText(mContentText);
        // 内容过长时收缩内容区，按钮保持可见
        root.addView(createContentView(content), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        LinearLayout buttons = new LinearLayout(context);
        Button left = new Button(context);
        left.setId(android.R.id.button2);
        left.setText(mLeftBtnText);
        left.setTextColor(mLeftBtnColor);
        // dismiss runs first, so the dialog is already closing when the listener runs. A null
        // listener just closes the dialog.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnLeftBtnClickListener != null) {
                    mOnLeftBtnClickListener.onClick(v);
                }
            }
        });
        Button right = new Button(context);
        right.setId(android.R.id.button1);
        right.setText(mRightBtnText);
        right.setTextColor(mRightBtnColor);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mOnRightBtnClickListener != null) {
                    mOnRightBtnClickListener.onClick(v);
                }
            }
        });
        // Width 0 with weight 1 on both buttons splits the row into equal halves, whatever the
        // length of the two labels.
        buttons.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        return root;
    }

    /**
     * 内容区域，子类可包一层容器
     */
    protected View createContentView(TextView content) {
        // The default returns the TextView itself. The returned view is what receives the weighted
        // layout params.
        return content;
    }
}
