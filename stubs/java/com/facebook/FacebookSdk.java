// Stand-in for the Facebook SDK's FacebookSdk (debug switch and logging behaviours).
package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    private static boolean debugEnabled;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<>();

    private FacebookSdk() {
    }

    public static synchronized void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    /** Test hook: the value last given to setIsDebugEnabled. */
    public static synchronized boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** Test hook: the behaviours added so far. */
    public static synchronized Set<LoggingBehavior> getLoggingBehaviors() {
        return Collections.unmodifiableSet(new HashSet<>(loggingBehaviors));
    }

    /** Test hook: back to the start state (debug off, no behaviours). */
    public static synchronized void reset() {
        debugEnabled = false;
        loggingBehaviors.clear();
    }
}
