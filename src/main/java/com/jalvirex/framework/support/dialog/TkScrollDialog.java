/*
 * TkNormalDialog whose content TextView is wrapped in a ScrollView, so long text scrolls inside
 * the weighted content area while the buttons stay in place.
 */
package com.jalvirex.framework.support.dialog;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 内容可滚动的 TkNormalDialog
 */
public class TkScrollDialog extends TkNormalDialog {

    /**
     * Plain factory, used to start a setter chain.
     */
    public static TkScrollDialog with() {
        return new TkScrollDialog();
    }

    @Override
    protected View createContentView(TextView content) {
        ScrollView scrollView = new ScrollView(content.getContext());
        scrollView.addView(content);
        return scrollView;
    }
}
