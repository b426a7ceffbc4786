// A small stand-in written for this project, replacing the XXPermissions library's permission
// names.
package com.hjq.permissions;

import android.Manifest;

public final class Permission {

    public static final class Group {

        public static final String[] STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }
}
