package com.android.thinkive.framework.network;

/**
 * Stand-in for the outside framework's response listener.
 */
public interface ResponseListener<T> {
    void onResponse(T response);

    void onErrorResponse(Exception error);
}
