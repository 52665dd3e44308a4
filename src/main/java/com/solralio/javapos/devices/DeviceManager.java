package com.solralio.javapos.devices;

import com.solralio.router.RouterMessage;

import java.net.Socket;

import jpos.config.JposEntry;

/**
 * Implementations are created by DeviceProxy through reflection from the class name in a message's
 * PROTOCOL value. Each one therefore needs a public no-argument constructor. Only one instance per
 * class name is made, and it is reused for later messages.
 */
public interface DeviceManager {
    /**************************************************************************
    Method         Connect
    
    Function      This method connects to an individual device.
    ****************************************************************************/
    abstract boolean Connect(JposEntry entry);


    /**************************************************************************
    Method         Disconnect
    
    Function      This method disconnects from a device.
    ****************************************************************************/
    abstract boolean Disconnect(int device, Socket clientsocket);

    /**
     * Returns whether the claim was taken for this client socket.
     */
    abstract boolean claimDevice(int device, Socket clientsocket);
    /****************************************************************************
    Method		releaseDevice
    Function	This method releases the device.
    ****************************************************************************/
    abstract void releaseDevice(int device, Socket clientsocket);
    /****************************************************************************
    Method                putSOMessage
    
    Function		Posts a RouterMessage on the internal DeviceManager queue.
    *****************************************************************************/

    void putSOMessage(RouterMessage message);

    /****************************************************************************
    Method                Send
    
    Function		This method sends messages to subscribed clients.
    ****************************************************************************/
    boolean send(byte[] data);

    
    /**
     * The String counterpart of send(byte[]), used for event data.
     */
    boolean send(String eventData);

    /****************************************************************************
    Method         PassthroughSend
    Function	 This method sends messages to subscribed clients if it is a
               	 pass through data. nClientHandle is good when the same client
               	 sends same information to register various subscribers on the
                 client side.
    ****************************************************************************/
    boolean  passthroughSend(int nClientHandle, byte[] data, int dataEventProperty);

    /**************************************************************************
    Method	addPassThroughListener
    Function	 This method adds a pass through listener.
    *****************************************************************************/
    abstract void addPassThroughListener(JposEntry entry);

    /**
     * Takes the same client handle that passthroughSend uses to tell subscribers apart.
     */
    abstract void removePassThroughListener(int nClientHandle);

    /*****************************************************************************
    Method		FireEvent
    Function	This method is used to notify the event to DeviceProxy

    ****************************************************************************/
    void FireEvent(RouterMessage MessageEvent,int nClientHandle);
}
