/*
 * Calls HTCLibJni's SetLogFile and SetPackage with the Robolectric application and checks what
 * they leave behind. Both return 0, the log file named relative to the app's files directory gets
 * one line per call, and the app's files directory is created on the SD volume registered with the
 * StorageManager shadow.
 */
package com.bradevel.htclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** HTCLibJni's wrappers against the native stand-in, which writes what it is given to its log file. */
@RunWith(RobolectricTestRunner.class)
public class HTCLibJniTest {

    @Test
    public void logFileAndPackageReachTheNativeLibrary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File log = new File(context.getFilesDir(), "htclib.log");
        File sd = new File(context.getCacheDir(), "sd");
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // Registers a mounted volume rooted in the cache dir, giving the external app directory
        // somewhere to be created.
        shadowOf(storage).addStorageVolume(
                new StorageVolumeBuilder("sd", sd, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        File appFiles = new File(sd, "Android/data/com.mellavan.omp/files");
        // Absent before the calls, so the isDirectory check at the end shows that one of them
        // created it.
        assertFalse(appFiles.exists());

        assertEquals(0, HTCLibJni.SetLogFile(context, "htclib.log"));
        assertEquals(0, HTCLibJni.SetPackage(context));

        // SetLogFile is given only a name, but the logged line holds the absolute path under
        // getFilesDir.
        assertEquals(Arrays.asList("log " + log.getAbsolutePath(), "package com.mellavan.omp"),
                Files.readAllLines(log.toPath()));
        assertTrue(appFiles.isDirectory());
    }
}
