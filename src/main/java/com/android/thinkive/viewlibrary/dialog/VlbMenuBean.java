/*
 * Holds one menu row: the title VlbBottomMenu shows and a tag a click listener can read to tell
 * rows apart.
 */
package com.android.thinkive.viewlibrary.dialog;

/**
 * 底部菜单的一项：显示的标题和区分点击的标记
 */
public class VlbMenuBean {

    private String mTitle;
    private String mTag;

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
