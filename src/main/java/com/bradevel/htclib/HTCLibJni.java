/*
 * Bridges Java to the native HTCLib library, which is loaded when the class is first used. The
 * native methods receive a log file path, the app package name and an audio status code.
 * SetLogFile resolves a bare file name under the app's internal files directory. SetPackage passes
 * the package name to native code and creates the app's files directory on the last storage
 * volume.
 */
package com.bradevel.htclib;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class HTCLibJni
{
    static {
        // Loaded in the static initializer, so the native methods are bound before any of them is
        // called.
        System.loadLibrary("HTCLib");
    }

    public native static int SetLogFile(String filename);

    public native static int SetPackageName(String packageName);

    public static int SetLogFile(Context context, String filename) {
		String path = context.getFilesDir().getAbsolutePath();
		// A name such as "log.txt" becomes "<filesDir>/log.txt".
		return SetLogFile(path+"/"+filename);
    }
    
    public static int SetPackage(Context context) {
    	String version = Build.VERSION.RELEASE;
    	int api = Build.VERSION.SDK_INT;
    	// Below API 19 nothing is passed to native code, and 0 is still returned.
    	if (api > 18) {
    		context.getExternalFilesDirs(null);
    		final String pkg = context.getPackageName();
    		SetPackageName(pkg);
    		try {  
                StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);     
                Class<?> storageManagerClazz = null;   
    		  
                storageManagerClazz = storageManager.getClass();  
    		  
                // getVolumePaths is found by reflection on the StorageManager object, and the last
                // returned path is used; any failure is only logged.
                Method getVolumePaths = storageManagerClazz.getMethod("getVolumePaths");  
                String[] paths = (String[])getVolumePaths.invoke(storageManager);
                final String sd = paths[paths.length-1];
                File f = new File(sd+"/Android/data/"+pkg+"/files");
                if (!f.exists())
                	f.mkdirs();
    		  
    		} catch (Exception e) {	  
    	        Log.e("HT:SetPackage", e.getMessage());
    		}
    	}
    	return 0;
    }
    
	public native static void SetAudioStatus(int status);
	public static final int 	AUDIO_STATUS_PLUG_OUT = 0;	///< 耳机设备被拔出
	public static final int 	AUDIO_STATUS_PLUG_IN = 1;	///< 耳机设备被插入
	public static final int 	AUDIO_STATUS_CONN_OK = 2;	///< 耳机设备连接成功
	public static final int 	AUDIO_STATUS_CONN_ERR = 3;	///< 耳机设备连接失败
}
