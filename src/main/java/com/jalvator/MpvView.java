package com.jalvator;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import is.xyz.mpv.MPVLib;

/**
 * Plays its source with the mpv player and sends the player's news to JavaScript on this view's id.
 */
public class MpvView extends SurfaceView implements SurfaceHolder.Callback, MPVLib.EventObserver, MPVLib.LogObserver {
    private final ThemedReactContext reactContext;
    /**
     * The player exists from the first source until destroyMPV.
     */
    private boolean created = false;
    /**
     * The view's surface while it exists.
     */
    private Surface surface;
    private boolean paused = false;
    private boolean muted = false;
    private double position = 0;
    private double duration = 0;

    public MpvView(ThemedReactContext context) {
        super(context);
        this.reactContext = context;
        getHolder().addCallback(this);
    }

    public void setSource(ReadableMap source) {
        if (!created) {
            MPVLib.create(getContext());
            MPVLib.init();
            MPVLib.addObserver(this);
            MPVLib.addLogObserver(this);
            MPVLib.observeProperty("time-pos", MPVLib.mpvFormat.MPV_FORMAT_DOUBLE);
            MPVLib.observeProperty("duration", MPVLib.mpvFormat.MPV_FORMAT_DOUBLE);
            MPVLib.observeProperty("pause", MPVLib.mpvFormat.MPV_FORMAT_FLAG);
            if (surface != null) MPVLib.attachSurface(surface);
            created = true;
            // play and mute may arrive before the first source
            MPVLib.setPropertyBoolean("pause", paused);
            MPVLib.setPropertyBoolean("mute", muted);
        }
        MPVLib.command(new String[]{"loadfile", source.getString("uri")});
    }

    public void setDestroyMPV(boolean destroy) {
        if (!destroy || !created) return;
        MPVLib.removeObserver(this);
        MPVLib.removeLogObserver(this);
        MPVLib.destroy();
        created = false;
    }

    public void play() {
        setPaused(false);
    }

    public void pause() {
        setPaused(true);
    }

    public boolean isPaused() {
        return paused;
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
        if (created) MPVLib.setPropertyBoolean("pause", paused);
    }

    public void seek(int time) {
        if (created) MPVLib.command(new String[]{"seek", String.valueOf(time), "absolute"});
    }

    public void mute(boolean mute) {
        muted = mute;
        if (created) MPVLib.setPropertyBoolean("mute", mute);
    }

    public void stop() {
        if (created) MPVLib.command(new String[]{"stop"});
    }

    private void send(String name, WritableMap data) {
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, data);
    }

    @Override
    public void eventProperty(String property, double value) {
        if (property.equals("time-pos")) position = value;
        else if (property.equals("duration")) duration = value;
        WritableMap data = Arguments.createMap();
        data.putDouble("position", position);
        data.putDouble("duration", duration);
        send("onProgress", data);
    }

    @Override
    public void eventProperty(String property, boolean value) {
        WritableMap data = Arguments.createMap();
        data.putString("type", property);
        data.putBoolean("value", value);
        send("onEvent", data);
    }

    @Override
    public void event(int eventId) {
        String type;
        if (eventId == MPVLib.mpvEventId.MPV_EVENT_FILE_LOADED) type = "fileLoaded";
        else if (eventId == MPVLib.mpvEventId.MPV_EVENT_END_FILE) type = "endFile";
        else return;
        WritableMap data = Arguments.createMap();
        data.putString("type", type);
        send("onEvent", data);
    }

    @Override
    public void logMessage(String prefix, int level, String text) {
        WritableMap data = Arguments.createMap();
        data.putString("prefix", prefix);
        data.putInt("level", level);
        data.putString("text", text);
        send("onMessage", data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        if (created) MPVLib.attachSurface(surface);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (created) MPVLib.detachSurface();
    }
}
