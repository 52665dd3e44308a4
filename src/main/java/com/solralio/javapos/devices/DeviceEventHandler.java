/*
 * Declares callbacks that each take a RouterMessage: a general handleEvent, plus one Fire method
 * for each event kind (data, error, output complete, status update and direct I/O).
 */
package com.solralio.javapos.devices;

import com.solralio.router.RouterMessage;

/**
 * This interface class handles events notifications
 */
public interface DeviceEventHandler
{
    void handleEvent(RouterMessage rmRouterMessage);
    void FireDataEvent(RouterMessage rmRouterMessage);
    void FireErrorEvent(RouterMessage rmRouterMessage);
    void FireOutputCompleteEvent(RouterMessage rmRouterMessage);
    void FireStatusUpdateEvent(RouterMessage rmRouterMessage);
    void FireDirectIOEvent(RouterMessage rmRouterMessage);
}
