package com.rentator.cutting.music.util;

import android.app.Activity;
import android.widget.Toast;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.List;

public class MyPermissionsUtils {

    public interface HavePermissionListener {
        void havePermission();
    }

    /**
     * Asks for the permissions; when all are granted, havePermission() runs, otherwise a toast
     * says what is missing.
     */
    public static void requestPermissionsTurn(Activity activity, HavePermissionListener listener, String... permissions) {
        XXPermissions.with(activity)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> granted, boolean all) {
                        if (all) {
                            listener.havePermission();
                        } else {
                            denied(activity);
                        }
                    }

                    @Override
                    public void onDenied(List<String> denied, boolean never) {
                        denied(activity);
                    }
                });
    }

    private static void denied(Activity activity) {
        Toast.makeText(activity, "未授予所需权限，请在设置中开启", Toast.LENGTH_SHORT).show();
    }
}
