package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting kit that App passes at start; it carries nothing.
 */
public class a_2 {
}
