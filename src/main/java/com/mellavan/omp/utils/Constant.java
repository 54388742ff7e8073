/*
 * Static holders shared across the process: a URL string, and a HomeActivity reference that
 * callers store with setHomeActivity and read back with getHomeActivity.
 */
package com.mellavan.omp.utils;

import com.mellavan.omp.HomeActivity;

public class Constant {
    public static String getPublicKey="http://test-api.example/sign-api/auth/getPublicKey";
    public static HomeActivity homeActivity;


    public static HomeActivity getHomeActivity() {
        return homeActivity;
    }

    public static void setHomeActivity(HomeActivity homeActivity) {
        Constant.homeActivity = homeActivity;
    }
}
