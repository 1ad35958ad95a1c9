// Stand-in for the Facebook SDK's LoggingBehavior (the behaviours the SDK turns on).
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS,
    GRAPH_API_DEBUG_INFO,
    GRAPH_API_DEBUG_WARNING
}
