package com.android.thinkive.framework.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the outside framework's flow numbers: unique and rising within the process.
 */
public class FlowNoGenerater {

    private static final FlowNoGenerater INSTANCE = new FlowNoGenerater();

    private final AtomicInteger mFlowNo = new AtomicInteger();

    public static FlowNoGenerater getInstance() {
        return INSTANCE;
    }

    public int generaterFlowNo() {
        return mFlowNo.incrementAndGet();
    }
}
