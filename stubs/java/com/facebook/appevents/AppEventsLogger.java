// Stand-in for the Facebook SDK's AppEventsLogger. It records what it is sent (event name, values,
// the application id the logger was made for) in a list a test can read and clear; nothing more.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppEventsLogger {
    /** One event as it was sent. */
    public static final class Event {
        public final String applicationId;
        public final String name;
        public final Map<String, Object> values;

        Event(String applicationId, String name, Map<String, Object> values) {
            this.applicationId = applicationId;
            this.name = name;
            this.values = values;
        }
    }

    private static final List<Event> events = new ArrayList<>();

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(null);
    }

    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger(applicationId);
    }

    public static void setUserID(String id) {
    }

    public void logEvent(String eventName) {
        record(eventName, Collections.<String, Object>emptyMap());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Map<String, Object> values = new HashMap<>();
        values.put("amount", purchaseAmount);
        values.put("currency", currency.getCurrencyCode());
        record("fb_mobile_purchase", values);
    }

    private void record(String name, Map<String, Object> values) {
        synchronized (AppEventsLogger.class) {
            events.add(new Event(applicationId, name, values));
        }
    }

    /** Test hook: the events sent so far, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Test hook: forget the events. */
    public static synchronized void clear() {
        events.clear();
    }
}
