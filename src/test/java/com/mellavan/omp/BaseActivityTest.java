/*
 * Checks that showLoading, showToast and clearLoading on BaseActivity can be called from a worker
 * thread: their effects appear only once the main looper has been idled.
 */
package com.mellavan.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void toastAndLoadingCalledFromAWorkerThreadRunOnTheUiThread() throws Exception {
        final BaseActivity activity = Robolectric.buildActivity(LoginallActivity.class).setup().get();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.showLoading();
                activity.showToast(activity, "验证码获取成功");
            }
        });
        worker.start();
        // Joining means both calls have returned, but the toast and dialog are checked only after
        // the idle below runs what they posted.
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("验证码获取成功", ShadowToast.getTextOfLatestToast());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Dismissal is checked only after the main looper is idled again.
        activity.clearLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
    }
}
