package com.qnq.permission;

/** Stand-in for the com.qnq.permission library: called with the answer to a request. */
public interface PermissionResultCallback {
    void onComplete(PermissionResponse permissionResponse);
}
