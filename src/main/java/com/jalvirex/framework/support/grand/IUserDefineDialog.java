package com.jalvirex.framework.support.grand;

import java.util.List;

/**
 * 自定义权限提示框，返回false表示已接管，之后由它调用 builder.startRequest()
 */
public interface IUserDefineDialog {

    /**
     * Receives the permission list, the tip text and the builder it later calls to continue.
     */
    boolean showMyTipDialog(List<String> deniedPermissions, String tips, TKPermission.IBuilder builder);
}
