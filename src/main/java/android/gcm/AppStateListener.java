package android.gcm;

import org.appcelerator.titanium.TiApplication;

/**
 * Follows the app going to the back and coming to the front; on coming to the front the module
 * runs the actions it kept for then.
 */
public class AppStateListener implements TiApplication.ActivityTransitionListener {

  // True while the app has no activity in front.
  public static boolean appWasNotRunning = true;

  // Starts from the app's state now, since the listener hears only later changes.
  public AppStateListener() {
    appWasNotRunning = TiApplication.getAppCurrentActivity() == null;
  }

  @Override
  public void onActivityTransition(boolean state) {
    AndroidgcmModule.logD("AppStateListener: going to background = " + state);
    appWasNotRunning = state;
    AndroidgcmModule module = AndroidgcmModule.getInstance();
    if (!state && module != null) {
      module.executeActionsWhileInForeground();
    }
  }
}
