package com.qnq.permission;

/** Stand-in for the com.qnq.permission library: the answer to a request. */
public class PermissionResponse {
    private final boolean granted;

    PermissionResponse(boolean granted) {
        this.granted = granted;
    }

    public boolean isGranted() {
        return granted;
    }
}
