package com.dalmeria.inevent.listener;

import com.dalmeria.inevent.helper.PermissionsManager;

/**
 * A screen that asks for runtime permissions through its own PermissionsManager. An activity that
 * implements it hands its onRequestPermissionsResult to that manager.
 */
public interface ActionPermission {

    PermissionsManager getPermissionManager();
}
