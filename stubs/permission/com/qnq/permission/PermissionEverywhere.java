package com.qnq.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the com.qnq.permission library, which no registry serves: a permission request
 * that answers with what the given context really holds. It asks no user and shows no
 * notification; title, message and icon are kept only for the callers' signature.
 */
public class PermissionEverywhere {
    private final Context context;
    private final String[] permissions;

    private PermissionEverywhere(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public static PermissionEverywhere getPermission(Context context, String[] permissions, int requestCode,
                                                     String title, String message, int icon) {
        return new PermissionEverywhere(context, permissions);
    }

    public void enqueue(PermissionResultCallback callback) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        callback.onComplete(new PermissionResponse(granted));
    }
}
