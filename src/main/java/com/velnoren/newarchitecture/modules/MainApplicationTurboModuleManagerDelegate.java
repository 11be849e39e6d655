package com.velnoren.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

/**
 * Class responsible to load the TurboModules. This class has native methods and needs a corresponding
 * C++ implementation/header file to work correctly.
 */
@DoNotStrip
public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {
    /**
     * Static so the library loads at most once per process across all delegates; volatile so other
     * threads see the update.
     */
    private static volatile boolean sIsSoLibraryLoaded;

    protected MainApplicationTurboModuleManagerDelegate(
        ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {

      super(reactApplicationContext, packages);
    }

    // Initializes the native counterpart of this class.
    @DoNotStrip
    @Override
    protected native HybridData initHybrid();

    // Invoked by the native layer to know if this module is created in Java.
    @DoNotStrip
    native boolean canCreateTurboModule(String moduleName);

    @Override
    protected synchronized void maybeLoadOtherSoLibraries() {
      // The flag is set only after loadLibrary returns, so a failed load leaves it false and a
      // later call tries again.
      if (!sIsSoLibraryLoaded) {
        SoLoader.loadLibrary("velnoren_appmodules");
        sIsSoLibraryLoaded = true;
    }
  }

    @DoNotStrip
    public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
      @Override
      protected MainApplicationTurboModuleManagerDelegate build(
          ReactApplicationContext context, List<ReactPackage> packages) {
        // Returns this subclass so the native initHybrid and canCreateTurboModule declared above
        // are the ones used.
        return new MainApplicationTurboModuleManagerDelegate(context, packages);

      }
    }
}
