package com.velnoren;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;
import com.google.android.gms.cast.framework.CastContext;

public class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null drops saved state, so React views are not restored from a stale instance.
    super.onCreate(null);

    // We want to expose if Google Cast is available to the application using the JGoogleCast JavaScript interface.
    try {
        // Throws when Cast is unavailable on the device, and that is reported as unsupported.
        CastContext.getSharedInstance(this);
        JGoogleCastModule.setIsSupported(true);
    } catch(Exception e) {
        JGoogleCastModule.setIsSupported(false);
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "VelnoRen";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate}, here {@link MainActivityDelegate}.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Pas the configuration changes along on a non-standard intent onConfigurationChanged. We can listen for these anywhere.
    super.onConfigurationChanged(newConfig);
    // The new Configuration goes along as an extra; any receiver registered for this action gets
    // it.
    Intent configIntent = new Intent("onConfigurationChanged");
    configIntent.putExtra("newConfig", newConfig);
    this.sendBroadcast(configIntent);
  }

  // Support for keeping controlling key presses from going through
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The null check allows keys before the key module exists. Super is still called, but
    // returning true marks the key as consumed.
    if(JKeyEventModule.getInstance() != null && JKeyEventModule.getInstance().shouldBlockKey(keyCode)) {
      super.onKeyDown(keyCode, event);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if(JKeyEventModule.getInstance() != null && JKeyEventModule.getInstance().shouldBlockKey(keyCode)) {
      super.onKeyUp(keyCode, event);
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  public static class MainActivityDelegate extends ReactActivityDelegate {
    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
    }

    @Override
    protected ReactRootView createRootView() {
      ReactRootView reactRootView = new ReactRootView(getContext());
      // The Fabric renderer is not used.
      reactRootView.setIsFabric(false);
      return reactRootView;
    }

    @Override
    protected boolean isConcurrentRootEnabled() {
      // Concurrent React is not used.
      return false;
    }
  }
}
