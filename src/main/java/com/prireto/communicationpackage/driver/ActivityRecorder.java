package com.prireto.communicationpackage.driver;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the bytes a driver hands out through readAndRecord while recording is on.
 */
public class ActivityRecorder {
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private boolean stopped;

    /**
     * Once stop() has run, every later byte is dropped. Nothing clears stopped again.
     */
    public synchronized void record(int value) {
        if (!stopped) {
            recorded.write(value);
        }
    }

    public synchronized void stop() {
        stopped = true;
    }
}
