/*
 * Checks two things the application sets up when it starts: the default uncaught-exception handler
 * and the helper that starts, checks and stops KernelManageService. In INSTRUMENTATION_TEST looper
 * mode the main looper runs on its own thread. So the crash test posts work to it, waits on a
 * latch and polls for the toast, while the service test reads what Robolectric's shadows recorded.
 */
package com.mellavan.omp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talbevel.mtoken.MTokenServiceMange;
import com.talbevel.mtoken.interfaces.kernel.service.KernelManageService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the app starts: the crash handler and the token kernel service. The main looper runs on its own thread here. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aMainThreadCrashIsCaughtWithItsToastAndTheMainLoopGoesOn() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Handler main = new Handler(Looper.getMainLooper());
        CountDownLatch after = new CountDownLatch(1);
        // A one-element array lets the lambda set a flag that the test thread reads afterwards.
        boolean[] handlerReturned = {false};
        main.post(() -> {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
            handlerReturned[0] = true; // the JVM would end the main thread here
        });
        // Posted after the crashing task, so this task can count down only if the main looper
        // still dispatches messages after the crash.
        main.post(after::countDown);

        assertTrue(after.await(5, TimeUnit.SECONDS));
        // The handler never returned to the crashing task, yet the second task ran, so the looper
        // kept dispatching.
        assertFalse(handlerReturned[0]);
        // The toast may appear after the latch opens, so poll for up to five seconds, yielding,
        // before reading its text.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (ShadowToast.shownToastCount() == 0 && System.nanoTime() < end) {
            Thread.yield();
        }
        assertEquals("程序异常，请联系管理员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTokenServiceIsStartedSeenRunningAndStopped() {
        MTokenServiceMange token = new MTokenServiceMange(app);
        token.startSrv();
        assertEquals(KernelManageService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Being started is not enough for isRunSrv: Robolectric's ActivityManager lists no running
        // services until the test sets them below.
        assertFalse(token.isRunSrv());

        // Robolectric lists as running what the test says the system runs.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, KernelManageService.class);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setServices(Collections.singletonList(running));
        assertTrue(token.isRunSrv());

        // stopSrv must stop the same KernelManageService component that startSrv started.
        token.stopSrv();
        assertEquals(KernelManageService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
