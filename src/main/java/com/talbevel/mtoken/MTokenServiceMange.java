/*
 * Starts, stops and checks an Android background service through a stored Context. The constructor
 * also turns LogUtil debug output on. startSrv asks the system to start KernelManageService, waits
 * one second, then calls isRunSrv, which scans the running-service list for a class name equal to
 * serviceName.
 */
package com.talbevel.mtoken;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import cn.com.talvevo.mctk.log.config.MLog;

import com.talbevel.mtoken.interfaces.kernel.service.KernelManageService;
import com.talbevel.security.plugin.util.LogUtil;

import java.util.Iterator;

public class MTokenServiceMange
{
  public Context mcontext;
  /**
   * Must equal the class name of the service started in startSrv, or isRunSrv never finds it.
   */
  private String serviceName = "com.talbevel.mtoken.interfaces.kernel.service.KernelManageService";

  public MTokenServiceMange(Context context)
  {
    this.mcontext = context;
    MLog.e("MTokenService", "MTokenServiceMange--->mcontext:" + context);
    LogUtil.setDebug(true);
  }

  public boolean isRunSrv()
  {
    // Integer.MAX_VALUE as the limit asks for every running service the system reports.
    Iterator iterator = ((ActivityManager)this.mcontext.getSystemService("activity")).getRunningServices(2147483647).iterator();
    ActivityManager.RunningServiceInfo info;
    // Stops at the first matching class name; running out of entries returns false.
    do
    {
      if (!iterator.hasNext())
      {
        MLog.e("MTokenService", "serviceName:" + this.serviceName + " is'not runing.....");
        return false;
      }
      info = (ActivityManager.RunningServiceInfo)iterator.next();
    }
    while (!this.serviceName.equals(info.service.getClassName()));
    MLog.e("MTokenService", "serviceName:" + this.serviceName + " is running.....");
    return true;
  }

  public void startSrv()
  {
    this.mcontext.startService(new Intent(this.mcontext, KernelManageService.class));
    try
    {
      MLog.e("MTokenService", "start 1s");
      // An interrupt here is only logged, and the check still runs.
      Thread.sleep(1000L);
    }
    catch (InterruptedException e)
    {
      MLog.e("MTokenService", "startSrv", e);
    }
    try
    {
      // The boolean is discarded, so this only logs whether the service is running.
      isRunSrv();
      return;
    }
    catch (Throwable e)
    {
      MLog.e("MTokenService", "isRunSrv", e);
    }
  }

  public void stopSrv()
  {
    this.mcontext.stopService(new Intent(this.mcontext, KernelManageService.class));
  }
}
