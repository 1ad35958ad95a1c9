// Stand-in for AppsFlyer's AppsFlyerLib. It records what it is sent (that it was started, and each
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
    private boolean started;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setDebugLog(boolean enabled) {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void setAndroidIdData(String androidId) {
    }

    public synchronized void start(Context context) {
        started = true;
    }

    public void setCustomerUserId(String id) {
    }

    public synchronized void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(new Event(eventName, eventValues == null ? null : new HashMap<>(eventValues)));
    }

    /** Test hook: the events sent so far, oldest first. */
    public synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Test hook: whether start was called. */
    public synchronized boolean isStarted() {
        return started;
    }

    /** Test hook: forget everything it was sent. */
    public synchronized void clear() {
        events.clear();
        started = false;
    }
}
