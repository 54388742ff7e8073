// Stand-in for the vendor's token kernel service (USB/SD key middleware): an empty Android Service at its class name.
package com.talbevel.mtoken.interfaces.kernel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KernelManageService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
