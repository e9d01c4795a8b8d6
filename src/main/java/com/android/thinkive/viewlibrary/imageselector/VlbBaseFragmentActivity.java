/*
 * Base activity that reads three title bar styling strings from the launching intent in onCreate,
 * with a default for each missing extra; subclasses read the fields after calling super.onCreate.
 */
package com.android.thinkive.viewlibrary.imageselector;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * 图片选择和裁剪界面的基类，从intent读取标题栏的配色
 */
public class VlbBaseFragmentActivity extends FragmentActivity {

    protected String statusColor;   //标题栏背景颜色
    protected String statusStyle;   //"0" 白底黑字的返回键，其他为黑底白字
    protected String titleColor;    //标题字体颜色

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusColor = getStringExtra("statusColor", "#FFFFFF");
        statusStyle = getStringExtra("statusStyle", "0");
        titleColor = getStringExtra("titleColor", "#000000");
    }

    private String getStringExtra(String key, String defaultValue) {
        String value = getIntent().getStringExtra(key);
        // Only a missing extra gets the default; an empty string is kept.
        return value == null ? defaultValue : value;
    }
}
