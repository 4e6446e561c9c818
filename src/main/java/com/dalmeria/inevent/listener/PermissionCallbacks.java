package com.dalmeria.inevent.listener;

import java.util.List;

/**
 * The outcome of PermissionsManager.doCheckForPermissions for one request code.
 */
public interface PermissionCallbacks {

    /**
     * Every permission asked for was held already; nothing was asked of the user.
     */
    void onPermissionsAlreadyGranted(int requestCode, List<String> perms);

    /**
     * The user granted every permission asked for.
     */
    void onPermissionsGranted(int requestCode, List<String> perms);

    /**
     * The user refused at least one permission (perms lists the refused ones), or declined the
     * rationale.
     */
    void onPermissionsDenied(int requestCode, List<String> perms);
}
