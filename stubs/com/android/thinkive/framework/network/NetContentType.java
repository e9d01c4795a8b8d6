package com.android.thinkive.framework.network;

/**
 * Stand-in for the outside framework's body types of a request; without one a request sends
 * form fields.
 */
public enum NetContentType {
    JSON
}
