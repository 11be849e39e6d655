/*
 * Runs the executable named by SS_LOCAL from the app's native library directory as a child process
 * and reports its life cycle to JS as device events. start first stops any earlier process, then
 * builds the command from the config file and, if it exists, an ACL file. It then starts two
 * reader threads that send each stdout and stderr line as onShadowLog, plus a watcher thread that
 * calls stop once the process exits. stop kills the process and sends onShadowStopped with the
 * exit code. start and stop synchronize on the instance and share the process field with the
 * watcher.
 */
package com.velnoren;

import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class ShadowInstance {
    public final String tag;
    public final int id;
    private final ReactApplicationContext reactContext;
    /**
     * Null means no process is running. It is set by start and cleared by stop only after the exit
     * code has been read.
     */
    private Process process = null;
    static final String SS_LOCAL = "libsslocal.so";
    static final String TAG = "ShadowInstance";

    public ShadowInstance(ReactApplicationContext context, String tag, int id) {
        this.reactContext = context;
        this.tag = tag;
        this.id = id;
    }

    /**
     * Every event is sent with tag and id added, so JS can tell which instance it came from. The
     * emit runs on the JS queue thread.
     */
    private void sendEvent(String name, WritableMap data) {
        data.putString("tag", tag);
        data.putInt("id", id);
        Log.i(TAG, "Sending event, processId=" + id + ": " + data.toString());
        this.reactContext.runOnJSQueueThread(() -> this.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, data));
    }

    /**
     * The thread ends when the stream has no more lines. Each line becomes one onShadowLog event,
     * with "output" naming the stream.
     */
    private Thread inheritIO(String output, InputStream stream) {
        Thread reader = new Thread(() -> {
            try {
                Scanner scanner = new Scanner(stream);
                while (scanner.hasNextLine()) {
                    WritableMap data = Arguments.createMap();
                    data.putString("output", output);
                    data.putString("log", scanner.nextLine());
                    this.sendEvent("onShadowLog", data);
                }
            } catch (Throwable t) {
                Log.e(TAG, "Input stream " + output + " closed", t);
            }
        });
        reader.start();
        return reader;
    }

    public synchronized void start(String configFile, String proxyAclFile) throws IOException {
        // Calling stop first keeps at most one process per instance.
        stop();

        String executablePath = new File(reactContext.getApplicationInfo().nativeLibraryDir, SS_LOCAL).getAbsolutePath();
        List<String> command = new ArrayList<>();
        command.add(executablePath);
        command.add("-c");
        command.add(configFile);
        if (proxyAclFile != null) {
            // When the ACL file is missing, a warning is logged and the process starts without
            // --acl.
            if (new File(proxyAclFile).exists()) {
                command.add("--acl");
                command.add(proxyAclFile);
            } else {
                Log.w(TAG, "Proxy ACL file " + proxyAclFile + " does not exist");
            }
        }

        Log.d(TAG, "Starting proxy instance " + id);
        // The watcher keeps its own reference, started, so it waits on this process even if the
        // field is later cleared or replaced.
        Process started = process = new ProcessBuilder().command(command).start();
        Thread stdout = this.inheritIO("stdout", process.getInputStream());
        Thread stderr = this.inheritIO("stderr", process.getErrorStream());
        // Waits for the process to exit and its last lines to be read (stop closes the streams),
        // then calls stop, which sends onShadowStopped; further stop calls return early once
        // process is null.
        new Thread(() -> {
            try {
                started.waitFor();
                stdout.join();
                stderr.join();
                stop();
            } catch (Throwable t) {
                // If waiting or joining throws, JS gets an onShadowError event with the error
                // text, and stop still runs.
                try {
                    WritableMap data = Arguments.createMap();
                    data.putString("error", t.toString());
                    this.sendEvent("onShadowError", data);
                } finally {
                    stop();
                }
            } finally {
                stop();
            }
        }).start();
    }

    public synchronized void stop() {
        if (process == null) {
            return;
        }

        Log.d(TAG, "Stopping proxy instance " + id);
        try {
            // On O+ a live process is force-killed and waited on for at most 1 s. Otherwise
            // destroy is called and the wait has no limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && process.isAlive()) {
                process.destroyForcibly();
                process.waitFor(1, TimeUnit.SECONDS);
            } else {
                process.destroy();
                process.waitFor();
            }

            // exitValue throws if the process has not exited. That exception is caught below and
            // leaves process set, so a later stop tries again.
            int exitCode = process.exitValue();
            process = null;

            WritableMap data = Arguments.createMap();
            data.putInt("exitCode", exitCode);
            this.sendEvent("onShadowStopped", data);
        } catch (Throwable t) {
            Log.e(TAG, "Failed stopping proxy", t);
        }
    }
}
