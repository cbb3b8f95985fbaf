package com.crashlytics.android.report;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for the crash-reporting library's report type: identifier, kind, headers, files,
 * first file's name, first file, removal.
 */
interface o0 {

    enum a_2 {
        JAVA
    }

    String a();

    a_2 b();

    Map<String, String> c();

    File[] d();

    String e();

    File f();

    void remove();
}
