package com.crashlytics.android.c;

/**
 * Stand-in for the crash-reporting core kit that MainActivity passes when reporting is on; it
 * carries nothing.
 */
public class b_2 {
}
