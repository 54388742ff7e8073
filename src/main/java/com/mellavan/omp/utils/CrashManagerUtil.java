/*
 * Installs a handler for uncaught exceptions on every thread; it logs the error and shows a toast.
 * When the main thread is the one that failed, the handler keeps that thread processing its
 * message queue instead of letting it end. getInstance must be called before init, so the context
 * used by the toast is already set.
 */
package com.mellavan.omp.utils;

import android.content.Context;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class CrashManagerUtil {
    private static CrashManagerUtil mInstance;
    private static Context mContext;

    private CrashManagerUtil()
    {

    }

    public static CrashManagerUtil getInstance(Context context)
    {
        if(mInstance==null){
            // Only the first call stores a context, and it stores the application context, so
            // later calls with other contexts change nothing.
            mContext=context.getApplicationContext();
            mInstance=new CrashManagerUtil();
        }
        return mInstance;
    }

    public void init()
    {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("uncaughtException-->",e.toString());
                handleFileException(e);
                // Any other thread ends once the toast has been requested; only a failure on the
                // main thread goes back into the loop.
                if(t == Looper.getMainLooper().getThread())
                {
                    handleMainThread(e);
                }

            }
        });
    }

    private void handleFileException(final Throwable e) {
        // Toast needs a Looper, so it is shown from its own thread
        new Thread(){
            @Override
            public void run() {
                // Toast needs a Looper on the calling thread, so this new thread prepares one and
                // then runs it so the toast's messages are handled.
                Looper.prepare();
                Toast.makeText(mContext,"程序异常，请联系管理员",Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
        }.start();
    }



    private void handleMainThread(Throwable e)
    {
        // keep the main thread's message loop running after a crash
        while(true){
            try{
                // Runs the main queue again from inside the handler. Each later exception lands in
                // the catch and shows another toast, and the while loop then starts the queue
                // again.
                Looper.loop();
            }catch(Throwable e2){
                handleFileException(e2);
            }
        }

    }
}
