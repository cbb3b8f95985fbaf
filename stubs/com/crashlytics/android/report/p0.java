package com.crashlytics.android.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the crash-reporting library's shared report headers; nothing is sent, so it holds
 * none.
 */
final class p0 {
    static final Map<String, String> g = new HashMap<>();

    private p0() {
    }
}
