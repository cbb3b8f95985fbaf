/*
 * Receives the driver's inactivity timeout in elapsed milliseconds, and periodic ticks.
 */
package com.prireto.communicationpackage.driver;

public interface TimeoutListener {

    public void onTimeout(long elapsed);

    void onTick();

}
