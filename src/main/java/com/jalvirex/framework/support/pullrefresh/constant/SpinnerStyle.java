package com.jalvirex.framework.support.pullrefresh.constant;

/**
 * Header/Footer 的变换方式(目前只作为类型使用)
 */
public class SpinnerStyle {
}
