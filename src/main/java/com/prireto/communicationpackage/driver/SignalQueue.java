package com.prireto.communicationpackage.driver;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Byte queue between a driver's threads and its callers; poll() returns null when empty, and a
 * sending thread may wait on take() until bytes are queued.
 */
public class SignalQueue<T> extends LinkedBlockingQueue<T> {
}
