/*
 * Carries one driver error value that the connect screen subscribes to and maps to a status
 * message.
 */
package com.prireto.bestbfcli.events;

import com.prireto.communicationpackage.driver.AbstractDriver;

public class ConnectionErrorEvent
{
    private AbstractDriver.DriverError error;

    public AbstractDriver.DriverError getError()
    {
        return error;
    }

    public ConnectionErrorEvent(AbstractDriver.DriverError state, String message)
    {
        this.error = state;
    }
}
