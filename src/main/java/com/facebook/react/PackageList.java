package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The packages that React Native's autolinking finds in node_modules.
 */
public class PackageList {
  /**
   * Takes the host as the generated list does; these packages need nothing from it.
   */
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage(),
      new RNCWebViewPackage()
    ));
  }
}
