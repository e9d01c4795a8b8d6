/*
 * Checks that each of SendSmsHelper's five send methods, with or without null arguments, shows one
 * toast per call carrying the fixed compliance tip.
 */
package com.jalvirex.framework.support.sim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendSmsHelperTest {

    @Test
    public void everyCallOnlyShowsTheComplianceTip() {
        SendSmsHelper helper = SendSmsHelper.getInstance();
        helper.autoSendSMS("10086", "hi");
        helper.autoSendSMS("10086", "hi", null);
        helper.autoSendSMSForGetPermission("10086", "hi", null);
        helper.systemSendSMS("10086", "hi");
        helper.systemSendSMSForResult(null, "10086", "hi", null);
        // Five calls produce five toasts.
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals("因合规问题不再支持该项业务功能!", ShadowToast.getTextOfLatestToast());
    }
}
