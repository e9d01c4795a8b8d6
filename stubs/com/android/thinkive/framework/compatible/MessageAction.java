package com.android.thinkive.framework.compatible;

/**
 * Stand-in for the outside framework's message action, handed to a scheduled task.
 */
public class MessageAction {
}
