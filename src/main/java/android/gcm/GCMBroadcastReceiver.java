package android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Receives push messages and hands each to GCMIntentService, keeping the device awake until the
 * service calls completeWakefulIntent for it.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

  // Each intent handed on holds one count of this lock until it is completed.
  private static PowerManager.WakeLock wakeLock = null;

  @Override
  public void onReceive(Context context, Intent intent) {
    AndroidgcmModule.logD("GCMBroadcastReceiver: onReceive");
    synchronized (GCMBroadcastReceiver.class) {
      if (wakeLock == null) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "android.gcm:GCMBroadcastReceiver");
      }
      wakeLock.acquire();
    }
    context.startService(new Intent(intent).setComponent(new ComponentName(context, GCMIntentService.class)));
  }

  public static void completeWakefulIntent(Intent intent) {
    synchronized (GCMBroadcastReceiver.class) {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }
}
