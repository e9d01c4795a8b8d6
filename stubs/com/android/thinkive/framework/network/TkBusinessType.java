package com.android.thinkive.framework.network;

/**
 * Stand-in for the outside framework's business types of a request.
 */
public enum TkBusinessType {
    JALVIREX_SPRING
}
