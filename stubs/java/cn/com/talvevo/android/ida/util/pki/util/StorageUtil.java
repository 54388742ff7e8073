// Replacement (real work): the app's files folder on external storage, or the internal one when there is none.
package cn.com.talvevo.android.ida.util.pki.util;

import android.content.Context;
import java.io.File;

public final class StorageUtil {
    private StorageUtil() {}

    public static File getExternalStorageAppFilesFile(Context ctx) {
        File f = ctx.getExternalFilesDir(null);
        if (f == null) f = ctx.getFilesDir();
        if (!f.exists()) f.mkdirs();
        return f;
    }
}
