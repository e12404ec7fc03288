package com.wellebex.gmubase.utils;

import android.os.Bundle;

/** The answer of PermissionsHelper.checkPermission: the granted or the refused permissions. */
public interface PermissionCallBack {
    void onSucessed(Bundle permissions);

    void onFailed(Bundle unGrantedPermissions);
}
