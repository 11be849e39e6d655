package com.velnoren.newarchitecture.components;

import com.facebook.jni.HybridData;
import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.soloader.SoLoader;

/**
 * Class responsible to load the custom Fabric Components. This class has native methods and needs
 * a corresponding C++ implementation/header file to work correctly.
 */
@DoNotStrip
public class MainComponentsRegistry {
  static {
    // Native library backing this registry.
    SoLoader.loadLibrary("fabricjni");
  }

  /**
   * Owns the native peer, which lives only while this object is reachable, so the field must be
   * kept.
   */
  private final HybridData mHybridData;

  @DoNotStrip
  private native HybridData initHybrid(ComponentFactory componentFactory);

  @DoNotStrip
  private MainComponentsRegistry(ComponentFactory componentFactory) {
    // Relies on fabricjni having been loaded by the static block when the class was initialized.
    mHybridData = initHybrid(componentFactory);
  }

  @DoNotStrip
  public static MainComponentsRegistry register(ComponentFactory componentFactory) {
    return new MainComponentsRegistry(componentFactory);
  }
}
