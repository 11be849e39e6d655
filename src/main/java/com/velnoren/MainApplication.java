package com.velnoren;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.velnoren.newarchitecture.MainApplicationReactNativeHost;

public class MainApplication extends Application implements ReactApplication {

  private final ReactNativeHost mReactNativeHost = new MainApplicationReactNativeHost(this) {
    @Override
    protected String getJSBundleFile() {
      // Counts this launch as an attempt of the current bundle; null loads the default bundle.
      return JsBundleUpdateModule.getJSBundleFile(MainApplication.this);
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
  }
}
