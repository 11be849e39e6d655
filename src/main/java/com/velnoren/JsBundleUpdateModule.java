/*
 * Chooses which downloaded JS bundle the app runs and falls back to the previous bundle when a new
 * one is not confirmed in time. State lives in the "bundleSettings" preferences as binaryVersion,
 * current, old and retry; a retry of -1 means the current bundle has been confirmed. setNewBundle
 * stores a new bundle with retry 0, getJSBundleFile with incrementing on counts attempts, and
 * markCurrentWorking resets retry to -1; once retry exceeds 1 the old bundle is used. A change of
 * app version resets everything to the built-in bundle, which is represented by a null path.
 * reloadApp swaps the chosen bundle into the running React instance or recreates the activity.
 */
package com.velnoren;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.lang.reflect.Field;

public class JsBundleUpdateModule extends ReactContextBaseJavaModule {
    /**
     * Sentinel name for the bundle shipped in the app; it maps to a null file path.
     */
    private static final String DEFAULT_BUNDLE = "default";
    private static final String TAG = "JsBundleUpdate";
    // Controls when the bundle is marked as failed (when it is not marked as working in time) and reverts to the old version
    private static final Integer MAX_RETRIES = 1;
    /**
     * Sentinel meaning the current bundle is confirmed; getJSBundleFile never increments it.
     */
    private static final Integer SUCCESSFUL_RETRY = -1;

    private final ReactApplicationContext reactContext;

    JsBundleUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Example: setNewBundle stores 0, the next counted launch gives 1 (still used), and the one
     * after gives 2 > 1, so the old bundle runs from then on unless markCurrentWorking came first.
     */
    private static boolean isCurrentFailed(Integer retry) {
        return retry > MAX_RETRIES;
    }

    public static String getJSBundleFile(Context context) {
        // Increments by default, so each call counts as one launch attempt.
        return getJSBundleFile(context, true);
    }

    public static String getJSBundleFile(Context context, boolean incrementRetry) {
        String jsBundleFile = null;

        // Values
        SharedPreferences prefs = context.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
        // A first run has no stored version, so the reset below runs and seeds all four keys.
        String binaryVersion = prefs.getString("binaryVersion", "");
        String current = prefs.getString("current", DEFAULT_BUNDLE);
        String old = prefs.getString("old", DEFAULT_BUNDLE);
        int retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

        // Reset on new binary
        if (!binaryVersion.equals(BuildConfig.VERSION_NAME)) {
            Log.i(TAG, "Binary version changed, resetting settings");

            binaryVersion = BuildConfig.VERSION_NAME;
            current = DEFAULT_BUNDLE;
            old = DEFAULT_BUNDLE;
            retry = SUCCESSFUL_RETRY;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("binaryVersion", binaryVersion);
            editor.putString("current", current);
            editor.putString("old", old);
            editor.putInt("retry", retry);
            // commit writes synchronously, so the reset is stored before the path is returned.
            editor.commit();
        }

        // Setup bundle trying
        if (incrementRetry && retry != SUCCESSFUL_RETRY) {
            // Update the retry number
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("retry", ++retry);
            editor.commit();
        }

        Log.v(TAG, "binaryVersion=" + binaryVersion);
        Log.v(TAG, "current=" + current);
        Log.v(TAG, "currentFailed=" + isCurrentFailed(retry));
        Log.v(TAG, "old=" + old);
        Log.v(TAG, "retry=" + retry);

        // Only the local value is swapped, and the stored current is left alone so
        // getCurrentFailed can still name the failed bundle.
        if (isCurrentFailed(retry)) {
            current = old;
        }

        // Set jsBundleFile to the current bundle
        if (!current.equals(DEFAULT_BUNDLE)) { // "default" bundle doesn't have the temporary fallback feature
            // For example, a current of "abc" gives
            // <dataDir>/files/bundles/abc/index.android.bundle.
            jsBundleFile = context.getApplicationInfo().dataDir + "/files/bundles/" + current + "/index.android.bundle";
        }

        Log.v(TAG, "using=" + jsBundleFile);

        // Null means the built-in bundle, including when a failed bundle falls back to an old
        // value of "default".
        return jsBundleFile;
    }

    @ReactMethod
    public void getCurrent(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
            String current = prefs.getString("current", DEFAULT_BUNDLE);
            String old = prefs.getString("old", DEFAULT_BUNDLE);
            Integer retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

            if (isCurrentFailed(retry)) {
                current = old;
            }

            promise.resolve(current);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getCurrentFailed(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
            String current = prefs.getString("current", DEFAULT_BUNDLE);
            Integer retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

            if (isCurrentFailed(retry)) {
                promise.resolve(current);
            } else {
                promise.resolve(null);
            }
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void markCurrentWorking(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
            // After a fallback the old bundle is the one running, so the failed current bundle stays failed.
            if (!isCurrentFailed(prefs.getInt("retry", SUCCESSFUL_RETRY))) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("retry", SUCCESSFUL_RETRY);
                editor.commit();
            }
            promise.resolve(null);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void setNewBundle(String newBundle, Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
            String current = prefs.getString("current", DEFAULT_BUNDLE);
            Integer retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

            // Update the values
            if (!current.equals(newBundle)) {
                SharedPreferences.Editor editor = prefs.edit();
                if (!isCurrentFailed(retry)) {
                    editor.putString("old", current);
                }    // Mark current as old
                editor.putString("current", newBundle);      // Update the current to the newest bundle
                editor.putInt("retry", 0);                   // Reset the retry number (of the new bundle)
                editor.commit();
            } else {
                // Rejected, because writing the same name would restart its retry count and move
                // it into old.
                throw new Exception("The current and new bundle are the same");
            }

            promise.resolve(null);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    /**
     * Fallback restart that recreates the current activity on its UI thread.
     */
    private void recreateLegacy() {
        final Activity activity = getCurrentActivity();

        // Restart needs to be done on the main UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.recreate();
            }
        });
    }

    @ReactMethod
    public void reloadApp(Promise promise) {
        // Run this on UI thread
        UiThreadUtil.runOnUiThread(() -> {
            // This should be a quicker and less intrusive way to restart the app

            try {
                // false so a reload does not use up one of the new bundle's attempts.
                String jsBundleFile = getJSBundleFile(reactContext, false);
                // A null path means the built-in bundle; that case throws below and goes to the
                // legacy restart.
                if (jsBundleFile != null) {
                    Activity activity = getCurrentActivity();
                    ReactInstanceManager reactInstanceManager = ((ReactApplication) activity.getApplication()).getReactNativeHost()
                                                                                                              .getReactInstanceManager();
                    try {
                        // Replace the bundle loader through reflection
                        JSBundleLoader jsBundleLoader = JSBundleLoader.createFileLoader(jsBundleFile);

                        // Tries the private mBundleLoader field first; if that fails, it writes
                        // the path into mJSBundleFile, and a second failure reaches the outer
                        // catch.
                        Field jsBundleLoaderField = reactInstanceManager.getClass().getDeclaredField("mBundleLoader");
                        jsBundleLoaderField.setAccessible(true);
                        jsBundleLoaderField.set(reactInstanceManager, jsBundleLoader);
                    } catch (Throwable e) {
                        // Fall back to replacing the bundle file path
                        Field jsBundleAssetField = reactInstanceManager.getClass().getDeclaredField("mJSBundleFile");
                        jsBundleAssetField.setAccessible(true);
                        jsBundleAssetField.set(reactInstanceManager, jsBundleFile);
                    }

                    // Needs to be run in the main thread
                    Handler mainLooper = new Handler(Looper.getMainLooper());
                    // Posting runs the recreation after the current UI task; a failure there falls
                    // back to recreateLegacy.
                    mainLooper.post(() -> {
                        try {
                            // This may be unsafe as react api's can change
                            reactInstanceManager.recreateReactContextInBackground();
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed using recreating react context, falling back to legacy method", e);
                            recreateLegacy();
                        }
                    });

                    // Resolved before the posted recreation runs, so JS is not told if that
                    // recreation later fails.
                    promise.resolve(null);
                } else {
                    throw new Exception("Can not reload the app with the default bundle");
                }
            } catch (Throwable e) {
                // Any failure, including the built-in bundle case, falls back to recreating the
                // activity, and the promise is rejected only if that also throws.
                Log.e(TAG, "Failed restarting app, falling back to legacy method", e);

                try {
                    recreateLegacy();
                    promise.resolve(null);
                } catch (Throwable e2) {
                    promise.reject(e2);
                }
            }
        });
    }

    /**
     * The version name that getJSBundleFile compares with the stored binaryVersion.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getBinaryVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public String getName() {
        return "JsBundleUpdateModule";
    }
}
