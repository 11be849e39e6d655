/*
 * Stand-in for the mpv player library's Java binding (MPVLib), for hosts with no build of libmpv.
 * Only the members that com.jalvator.MpvView calls. It keeps the properties that are set, reports
 * observed property changes and file start/end to its observers and passes its log lines on;
 * it decodes and shows nothing.
 */
package is.xyz.mpv;

import android.content.Context;
import android.view.Surface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MPVLib {
    public static final class mpvFormat {
        public static final int MPV_FORMAT_FLAG = 3;
        public static final int MPV_FORMAT_DOUBLE = 5;
    }

    public static final class mpvEventId {
        public static final int MPV_EVENT_START_FILE = 6;
        public static final int MPV_EVENT_END_FILE = 7;
        public static final int MPV_EVENT_FILE_LOADED = 8;
    }

    public interface EventObserver {
        void eventProperty(String property, boolean value);

        void eventProperty(String property, double value);

        void event(int eventId);
    }

    public interface LogObserver {
        void logMessage(String prefix, int level, String text);
    }

    private static final int LOG_LEVEL_INFO = 30;
    private static final Map<String, Object> properties = new HashMap<>();
    private static final Set<String> observed = new HashSet<>();
    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<LogObserver> logObservers = new CopyOnWriteArrayList<>();

    private MPVLib() {
    }

    public static synchronized void create(Context context) {
        properties.clear();
        observed.clear();
        properties.put("pause", false);
        properties.put("mute", false);
    }

    public static void init() {
        log("player initialised");
    }

    public static synchronized void destroy() {
        properties.clear();
        observed.clear();
        log("player destroyed");
    }

    public static void attachSurface(Surface surface) {
        log("surface attached");
    }

    public static void detachSurface() {
        log("surface detached");
    }

    public static void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public static void removeObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public static void addLogObserver(LogObserver observer) {
        logObservers.add(observer);
    }

    public static void removeLogObserver(LogObserver observer) {
        logObservers.remove(observer);
    }

    /**
     * The format argument is ignored here. Unlike mpv, observing a property in this stub sends no
     * initial change event with its current value.
     */
    public static synchronized void observeProperty(String property, int format) {
        observed.add(property);
    }

    public static void setPropertyBoolean(String property, Boolean value) {
        set(property, value);
    }

    /**
     * Runs "loadfile <uri>", "seek <seconds> absolute" and "stop"; other commands are only logged.
     */
    public static void command(String[] cmd) {
        log("command: " + String.join(" ", cmd));
        // Here the observers run on the caller's thread before command returns, unlike mpv, which
        // handles commands on its own and reports events and property changes later from its event
        // thread.
        switch (cmd[0]) {
        case "loadfile":
            set("path", cmd[1]);
            event(mpvEventId.MPV_EVENT_START_FILE);
            set("time-pos", 0.0);
            event(mpvEventId.MPV_EVENT_FILE_LOADED);
            break;
        case "seek":
            set("time-pos", Double.parseDouble(cmd[1]));
            break;
        case "stop":
            set("path", null);
            event(mpvEventId.MPV_EVENT_END_FILE);
            break;
        default:
            break;
        }
    }

    private static void set(String property, Object value) {
        boolean report;
        synchronized (MPVLib.class) {
            properties.put(property, value);
            report = observed.contains(property);
        }
        if (!report) return;
        for (EventObserver observer : observers) {
            if (value instanceof Boolean) observer.eventProperty(property, (Boolean) value);
            else if (value instanceof Double) observer.eventProperty(property, (Double) value);
        }
    }

    private static void event(int eventId) {
        for (EventObserver observer : observers) observer.event(eventId);
    }

    private static void log(String text) {
        for (LogObserver observer : logObservers) observer.logMessage("cplayer", LOG_LEVEL_INFO, text);
    }
}
