package com.android.thinkive.framework.network;

/**
 * Stand-in for the outside framework's network channels of a request.
 */
public enum NetChannelType {
    JALVIREX_SPRING
}
