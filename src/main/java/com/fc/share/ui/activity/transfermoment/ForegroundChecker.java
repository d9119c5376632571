/*
 * Reports whether the process named after a package runs at foreground importance while the screen
 * is on. It scans the running process list and consults PowerManager through the
 * API-level-dependent screen check.
 */
package com.fc.share.ui.activity.transfermoment;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.fc.share.util.Logger;

import java.util.List;

public class ForegroundChecker {
  /** 当前屏幕是否熄灭 */
  private static boolean isScreenOff(Context c) {
    // Despite the name, this holds true when the screen is off.
    boolean isPowerUp;
    PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
    // isInteractive from API 20, isScreenOn before that.
    if (Build.VERSION.SDK_INT >= 20) {
      // If API Level ≥ 20
      isPowerUp = !pm.isInteractive();
    }
    else {
      isPowerUp = !pm.isScreenOn();
    }
    
    return isPowerUp;
  }
  
  /** 判断应用是否处于前台且屏幕点亮 */
  public static boolean isAppForeground(Context context, String packageName) {
    boolean isFront = false;
    
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
    // A null or empty process list means not foreground.
    if (procList != null && procList.size() > 0) {
      for (RunningAppProcessInfo app : procList) {
        if (app.processName.equals(packageName)) {
          Logger.logError("tag", "app.importance==" + app.importance);
          
          if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            // A foreground process with the screen off still reports false.
            if (isScreenOff(context)) {
              Logger.logError("tag", "current Screen is off");
              break;
            }
            else {
              isFront = true;
              break;
            }
          }
        }
      }
    }
    
    return isFront;
  }
}
