/*
 * Finds which of the platform-dependent permissions the activity still lacks, then either requests
 * only those or reports whether none are missing. A request's outcome arrives through the
 * activity's permission-result callback with code 5.
 */
package com.mellavan.omp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 证书页要的权限：相机（扫码）与外部存储（证书库；Android 13 起没有这两项，不再请求）；一次请求未授予的，请求码 5
 */
public class Permission {

    public static final int REQUEST_CODE = 5;
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? new String[]{Manifest.permission.CAMERA}
            : new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void checkPermission(Activity activity) {
        List<String> missing = missing(activity);
        // When all are granted nothing is requested, so no dialog appears and no callback follows.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    public static boolean isPermissionGranted(Activity activity) {
        return missing(activity).isEmpty();
    }

    private static List<String> missing(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Each permission is checked separately, so a partial grant leads to requesting only
            // the rest.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
