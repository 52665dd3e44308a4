package com.solralio.javapos.devices;

/**
 * Internal constants used by the proxy and Service components.
 */ 
public interface InternalProxyConstants
{
    /*
     * This section defines the default local host connection info.
     */

    /**
     * Default proxy port to use if none other is specifed.
     */
    int PROXYDEFAULTPORT = 9800;

    /**
     * Default proxy IP address to use if none other is specified.
     */
    String PROXYDEFAULTIPADDRESS = "localhost";


    /*
     * This section defines message parameter keywords
     * used to identify router message contents
     */

    /**
     * Used to flag the message as an internal message to the proxy
     */
    String PROXYMSGTYPE = "PROXYMSGTYPE";

    /**
     * Indicates the type of administrative message.
     */
    String ADMINMSGTYPE = "ADMINMSGTYPE";

    /**
     * Used to indicate that the message is containing the result
     * of an internal proxy action.  The value is the result of the
     * proxy the action.
     */
    String ADMINRESULT = "ADMINRESULT";

    /*
     * This section defines the default DeviceSvc
     * client connection data
     */

    /**
     * Default service acquire port to use if none other is specifed.
     */
    int SERVICEACQUIREDEFAULTPORT = 9801;

    /**
     * Default service acquire IP address to use if none other is specified.
     */
    String SERVICEACQUIREDEFAULTIP = "localhost";


    /*
     * This section defines values used by ADMINMSGTYPE and PROXYMSGTYPE
     * These values may be set to the parameter keywords
     * used to identify admin message type
     */

    /**
     * Used with PROXYMSGTYPE to mark an administrative message
     */
    int ADMINMSG = 5000;
    /**
     * This indicates that the Proxy is Online
     */
    int PROXYSTATUSONLINE = 5001;

    /**
     * This indicates that the Proxy is offline
     */
    int PROXYSTATUSOFFLINE = 5002;

    /**
     * Used with ADMINMSGTYPE to indicate that we are requesting status
     */
    int ADMINMSGTYPESTATUS = 5003;

    /**
     * Used with ADMINMSGTYPE to indicate that we are requesting
     * shutdown of the proxy.
     */
    int ADMINMSGTYPESHUTDOWN = 5004;

    /**
     * Used by the Proxy to indicate that the message is unrelated to
     * application clients - response to an administrative message
     */
    int ADMINRESPONSE = 9002;

}
