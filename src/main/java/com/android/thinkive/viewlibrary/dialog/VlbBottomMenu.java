/*
 * Dialog built through a chain of calls: with() creates it, setMenus and setOnMenuClickListener
 * fill it, and show adds it with its simple class name as the tag. onCreateView builds one centred
 * text row per VlbMenuBean in list order, and onStart pins the dialog window to the bottom of the
 * screen at full width. A tap dismisses the dialog before it passes the tapped view and its bean
 * to the listener.
 */
package com.android.thinkive.viewlibrary.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 屏幕底部的菜单，按顺序列出各项标题，点击一项先关闭再回调
 */
public class VlbBottomMenu extends DialogFragment {

    public interface OnMenuClickListener {
        void onClick(View v, VlbMenuBean menuBean);
    }

    /**
     * Read only in onCreateView, so menus set after the view exists do not appear.
     */
    private ArrayList<VlbMenuBean> mMenus = new ArrayList<>();
    private OnMenuClickListener mOnMenuClickListener;

    public static VlbBottomMenu with() {
        return new VlbBottomMenu();
    }

    public VlbBottomMenu setMenus(ArrayList<VlbMenuBean> menus) {
        // The list is stored as passed, not copied.
        mMenus = menus;
        return this;
    }

    public VlbBottomMenu setOnMenuClickListener(OnMenuClickListener listener) {
        mOnMenuClickListener = listener;
        return this;
    }

    public void show(FragmentManager manager) {
        // The simple class name serves as the fragment tag.
        show(manager, getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 16 dp padding converted to pixels; at density 3 this gives 48 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        for (final VlbMenuBean menu : mMenus) {
            TextView item = new TextView(context);
            item.setText(menu.getTitle());
            item.setTextSize(16);
            item.setGravity(Gravity.CENTER);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first means the menu is already closing when the listener runs.
                    dismiss();
                    if (mOnMenuClickListener != null) {
                        mOnMenuClickListener.onClick(v, menu);
                    }
                }
            });
            root.addView(item);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 贴在底部，占满宽度
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
