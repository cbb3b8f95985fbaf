/*
 * Carries one driver connection state, which the connect screen turns into status text and into
 * whether the connect button is enabled.
 */
package com.prireto.bestbfcli.events;

import com.prireto.communicationpackage.driver.AbstractDriver;

public class ConnectionStateEvent
{
    private AbstractDriver.ConnectionState state;
    public AbstractDriver.ConnectionState getState()
    {
        return state;
    }
    public ConnectionStateEvent(AbstractDriver.ConnectionState state)
    {
        this.state = state;
    }
}
