/*
 * Gives JS the native module "Shadow", which starts and stops ShadowInstance processes kept in a
 * map by the id JS passes in. start resolves its promise with the id. stop and stopAll take
 * entries out of the map and stop their processes. invalidate stops every instance when the module
 * is torn down.
 */
package com.velnoren;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class ShadowModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Keyed by the id passed from JS; a repeated id stops the previous instance first.
     */
    private final Map<Integer, ShadowInstance> instances = new HashMap<>();
    private static final String TAG = "ShadowModule";

    public ShadowModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public void invalidate() {
        stopAll();
        super.invalidate();
    }

    @ReactMethod
    public void start(String tag, Integer id, String configFile, String proxyAclFile, Promise promise) {
        try {
            // Any instance already running under this id is stopped and removed before the new one
            // starts.
            stop(id);
            ShadowInstance i = new ShadowInstance(reactContext, tag, id);
            i.start(configFile, proxyAclFile);
            // The instance is stored only after its process has started. If start throws, nothing
            // is stored and the promise is rejected.
            instances.put(i.id, i);
            promise.resolve(i.id);
        } catch (Throwable t) {
            Log.e(TAG, "Failed starting proxy", t);
            promise.reject(t);
        }
    }

    private void stop(int id) {
        // An unknown id returns null, so the call does nothing.
        ShadowInstance i = instances.remove(id);
        if (i != null) {
            i.stop();
        }
    }

    public void stopAll() {
        // Iterate over a copy, since stop(int) removes entries from the map
        for (Integer id: instances.keySet().toArray(new Integer[instances.size()])) {
            stop(id);
        }
    }

    @ReactMethod
    public void stop(Integer id, Promise promise) {
        try {
            stop(id);
            promise.resolve(null);
        } catch (Throwable t) {
            promise.reject(t);
        }
    }

    @ReactMethod
    public void stopAll(Promise promise) {
        // An error on one id is logged and the loop goes on, so the remaining ids are still
        // stopped. The promise resolves either way.
        for (Integer id: instances.keySet().toArray(new Integer[instances.size()])) {
            try {
                stop(id);
            } catch (Throwable t) {
                Log.e(TAG, "Failed stopping ID " + id + ": " + t.toString());
            }
        }
        promise.resolve(null);
    }

    /**
     * A blocking synchronous method, so JS gets the constant 1 straight back instead of through a
     * promise.
     */
    @ReactMethod(isBlockingSynchronousMethod=true)
    public Integer getSsVersion() {
        return 1;
    }

    @Override
    public String getName() {
        // JS looks up this module under this name.
        return "Shadow";
    }
}
