package android.gcm;

import org.appcelerator.kroll.KrollExternalModule;

public class AndroidgcmBootstrap implements KrollExternalModule {

  /**
   * Called by Kroll when the module loads; only hands off to native code.
   */
  @Override
  public void bootstrap () {
    nativeBootstrap();
  }

  // Put your native layer (JNI) code in a function that gets bootstrapped here,
  // so you can asychronously register your native methods..
  private native void nativeBootstrap();
}
