/*
 * Exposes the native MpvView to React Native as the "MpvView" component: the framework creates one
 * instance per mounted component, then calls the annotated setters whenever JavaScript props
 * change, and each setter forwards the value to that view's own methods.
 */
package com.jalvator;

import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class MpvViewManager extends SimpleViewManager<View> {
    public static final String REACT_CLASS = "MpvView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public View createViewInstance(ThemedReactContext context) {
        Log.d(REACT_CLASS, "Created new view instance");
        return new MpvView(context);
    }

    @ReactProp(name = "source")
    public void setSource(MpvView mpvView, ReadableMap source) {
        mpvView.setSource(source);
    }

    @ReactProp(name = "destroyMPV")
    public void setDestroyMPV(MpvView mpvView, boolean set) {
        mpvView.setDestroyMPV(set);
    }

    /**
     * When the prop is cleared, true is passed, so the view resumes playing rather than pausing.
     */
    @ReactProp(name = "play", defaultBoolean = true)
    public void play(MpvView mpvView, boolean play) {
        if (play) mpvView.play();
        else mpvView.pause();
    }

    /**
     * With no default given, a cleared prop arrives as 0, which seeks to the start.
     */
    @ReactProp(name = "seek")
    public void seek(MpvView mpvView, int time) {
        mpvView.seek(time);
    }

    @ReactProp(name = "mute", defaultBoolean = false)
    public void mute(MpvView mpvView, boolean mute) {
        mpvView.mute(mute);
    }

    /**
     * A false value resumes playback only if the view does not report itself paused.
     */
    @ReactProp(name = "stop", defaultBoolean = false)
    public void stop(MpvView mpvView, boolean stop) {
        if (stop) mpvView.stop();
        else if (!mpvView.isPaused()) mpvView.play();
    }


    @Nullable
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Registers each event as a direct event under its own name.
        return MapBuilder.of("onMessage", MapBuilder.of("registrationName", "onMessage"), "onEvent", MapBuilder.of("registrationName", "onEvent"), "onProgress", MapBuilder.of("registrationName", "onProgress"));
    }
}
