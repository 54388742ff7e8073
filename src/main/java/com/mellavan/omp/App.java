package com.mellavan.omp;

import android.app.Application;

import com.mellavan.omp.utils.CrashManagerUtil;
import com.talbevel.mtoken.MTokenServiceMange;

/**
 * The app's process start: installs the crash handler and starts the token kernel service
 * (off the main thread, since startSrv waits a second for it).
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashManagerUtil.getInstance(this).init();
        new Thread(() -> new MTokenServiceMange(this).startSrv()).start();
    }
}
