// Stand-in for AppsFlyer's AppsFlyerLib. It records what it is sent (the set-up values and each
// event's name and values, in a list a test can read and clear) and nothing more.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    /** One event as it was sent; values is null when the caller sent none. */
    public static final class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<Event> events = new ArrayList<>();
    private boolean debugLog;
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private String androidId;
    private String customerUserId;
    private boolean started;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public synchronized AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public synchronized void setAndroidIdData(String androidId) {
        this.androidId = androidId;
    }

    public synchronized void start(Context context) {
        started = true;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    /** Test hook: the events sent so far, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Test hook: the values given to setDebugLog, init, setAndroidIdData, setCustomerUserId, start. */
    public synchronized boolean isDebugLog() {
        return debugLog;
    }

    public synchronized String getDevKey() {
        return devKey;
    }

    public synchronized AppsFlyerConversionListener getConversionListener() {
        return conversionListener;
    }

    public synchronized String getAndroidIdData() {
        return androidId;
    }

    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /** Test hook: forget everything it was sent. */
    public synchronized void clear() {
        events.clear();
        debugLog = false;
        devKey = null;
        conversionListener = null;
        androidId = null;
        customerUserId = null;
        started = false;
    }
}
