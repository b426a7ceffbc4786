// A small stand-in written for this project, replacing the XXPermissions library's result
// callback.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** Some or all of the permissions are granted; {@code all} is true when every one is. */
    void onGranted(List<String> permissions, boolean all);

    /** Some permissions were refused; {@code never} is always false in this stand-in. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
