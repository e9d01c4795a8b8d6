package com.jalvirex.framework.support.pullrefresh.api;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

import com.jalvirex.framework.support.pullrefresh.constant.SpinnerStyle;
import com.jalvirex.framework.support.pullrefresh.listener.OnStateChangedListener;

/**
 * PullToRefresh 内部的所有 View 统一接口
 */
public interface RefreshInternal extends OnStateChangedListener {

    /**
     * 获取真实的视图
     * @return View
     *
     * Get the true view.
     */
    View getView();

    /**
     * 获取坐标方向
     * @return 平移、拉伸、固定
     *
     * Get the coordinate direction.
     */
    SpinnerStyle getSpinnerStyle();

    /**
     * 设置主题颜色
     * @param primaryColors 代表背景色 例如：@android:color/white
     * 第二个和更多的颜色 代表强调色 例如：@android:color/black
     *
     * The set theme color.
     */
    void setPrimaryColors(@ColorInt int... primaryColors);

    /**
     * 刷新或者加载结束
     *
     * Refresh or load end.
     * @param layout Refresh SmartRefresh layout.
     * @param success true或false代表成功、失败
     * @return 返回延迟时间
     */
    int onFinish(RefreshLayout layout, boolean success);

    /**
     * 初始化
     * @param kernel RefreshKernel
     * @param height Header和Footer的最大拖动高度
     * @param extendHeight Header和Footer的拖动高度 = 最大高度 + 弹出偏移
     *
     * Initialization.
     */
    void onInitialized(@NonNull RefreshKernel kernel, int height, int extendHeight);

    /**
     * 监听下拉的百分比来做一定的动画 percent从0缓慢的变化到1 有可能超出1
     * @param isDragging 是否正在拖动
     * @param percent 下拉的百分比
     * @param offset Header和Footer的拖动高度
     * @param height Header和Footer的最大拖动高度 = 最大高度 + 弹出偏移
     * @param extendHeight Header和Footer的最大拖动高度 = 最大高度 + 弹出偏移
     *
     * Listening to percentage of pulldown to do certain animator
     */
    void onMoving(boolean isDragging, float percent, int offset, int height, int extendHeight);

    /**
     * 释放
     * @param refreshLayout Refresh SmartRefresh layout.
     * @param height Header和Footer的最大拖动高度 = 最大高度 + 弹出偏移
     * @param extendHeight Header和Footer的最大拖动高度 = 最大高度 + 弹出偏移
     *
     * Released.
     */
    void onReleased(@NonNull RefreshLayout refreshLayout, int height, int extendHeight);

    /**
     * 开始动画
     * @param refreshLayout Refresh SmartRefresh layout.
     * @param height Header和Footer的最大拖动高度 = 最大高度 + 弹出偏移
     * @param extendHeight Header和Footer的最大拖动高度 = 最大高度 + 弹出偏移
     *
     * Start animation
     */
    void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int extendHeight);

    /**
     * 是否支持水平拖动
     *
     * Whether to support the pull and drag horizontally.
     */
    boolean isSupportHorizontalDrag();

    /**
     * Listening to percentage of horizontal pull to do certain animator
     * @param percentX 手指按下的位置X和控件宽度的比值
     * @param offsetX 从按下的点开始 累计的水平偏移量
     * @param offsetMax 最大水平拖拽偏移量
     */
    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);


}
