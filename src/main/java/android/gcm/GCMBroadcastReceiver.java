package android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.ArrayDeque;

/**
 * Receives push messages and hands each to GCMIntentService, keeping the device awake until the
 * service calls completeWakefulIntent for it.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

  // One lock per intent handed on. GCMIntentService handles its intents in the order they came,
  // so the oldest lock belongs to the intent it completes.
  private static final ArrayDeque<PowerManager.WakeLock> wakeLocks = new ArrayDeque<PowerManager.WakeLock>();

  @Override
  public void onReceive(Context context, Intent intent) {
    AndroidgcmModule.logD("GCMBroadcastReceiver: onReceive");
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "android.gcm:GCMBroadcastReceiver");
    wakeLock.acquire();
    synchronized (wakeLocks) {
      wakeLocks.add(wakeLock);
    }
    context.startService(new Intent(intent).setComponent(new ComponentName(context, GCMIntentService.class)));
  }

  public static void completeWakefulIntent(Intent intent) {
    synchronized (wakeLocks) {
      PowerManager.WakeLock wakeLock = wakeLocks.poll();
      if (wakeLock != null) {
        wakeLock.release();
      }
    }
  }
}
