/*
 * Base of the app's activities: it throttles clicks, shows toasts and keeps one reusable loading
 * dialog. The toast and dialog methods post their work with runOnUiThread, so worker threads can
 * call them.
 */
package com.mellavan.omp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    /** 两次有效点击的最短间隔（毫秒） */
    private static final long CLICK_INTERVAL = 1000;
    private ProgressDialog loading;
    /**
     * Starts one interval in the past so that the first click always passes: now minus -1000 is at
     * least 1000.
     */
    private long lastClickTime = -CLICK_INTERVAL;

    /** 点击可以继续时为 true：离上一次有效点击已过 CLICK_INTERVAL */
    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        // Example: clicks at 5000 and 5600 ms give 600 < 1000, so the second returns false and
        // lastClickTime stays 5000; a click at 6000 then passes.
        if (now - lastClickTime < CLICK_INTERVAL) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    public void showToast(final Context context, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created once and then reused; not cancelable, so the user cannot close it with
                // back or an outside touch, only clearLoading can.
                if (loading == null) {
                    loading = new ProgressDialog(BaseActivity.this);
                    loading.setCancelable(false);
                }
                // Skips showing while the activity is finishing, so no dialog window is opened for
                // an activity that is going away.
                if (!isFinishing()) {
                    loading.show();
                }
            }
        });
    }

    public void clearLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Safe to call when nothing was ever shown: a null or hidden dialog is left alone.
                if (loading != null && loading.isShowing()) {
                    loading.dismiss();
                }
            }
        });
    }
}
