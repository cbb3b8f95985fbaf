package com.prireto.communicationpackage.driver;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Byte queue between a driver's threads and its callers; poll() returns null when empty.
 */
public class SignalQueue<T> extends LinkedBlockingQueue<T> {
}
