package com.gallavio.util;

import com.gallavio.client.controller.Controller;
import com.gallavio.platform.PlatformFactory;

/**
 * What the menus should point out to the user.
 */
public class UIUtils {

    /**
     * @return true when the device is low on storage, so freeing space deserves attention
     */
    public static boolean isDisplayExpandPhoneAttentionIcon() {
        return PlatformFactory.isLowSpace();
    }

    /**
     * @return true when items of the device were found not backed up
     */
    public static boolean isDisplaySecureStuffAttentionIcon() {
        return Controller.getInstance().getConfiguration().isSecureStuffHasUnprotectedItem();
    }
}
