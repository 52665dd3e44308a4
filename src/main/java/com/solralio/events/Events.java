/*
 * Declares integer event ids grouped by their hundreds digit: 100s for acknowledgement and send
 * control, 200s for notify reasons, 300 for TCP/IP data, 400s for SO events, 500s for data and
 * error events, and 900s for device manager input. Two ids, 998 and 999, sit above every other id
 * and cover wait timeout and shutdown. Gaps exist, such as 101.
 */
package com.solralio.events;

public interface Events
{

    public static final int RECEIVED_ACKNOWLEDGEMENT = 100;
    public static final int APPVERSION_RECEIVED = 102;
    public static final int SEND_DATA_EVENT = 103;
    public static final int STOP_SEND_EVENT = 104;
    public static final int OK_RCVD_EVENT = 105;
    public static final int YUK_RCVD_EVENT = 106;

    /**
     * These ids are notify reasons rather than events, numbered 201 to 203.
     */
    public static final int NOTIFY_REASON_DATARECEIVED = 201;
    public static final int NOTIFY_REASON_LINESTATUSCHANGE = 202;
    public static final int NOTIFY_REASON_PACKETAVAILABLE = 203;

    public static final int TCPIP_DATAAVAILABLE = 300;

    public static final int SO_EVENTAVAILABLE = 400;
    public static final int SO_DATAEVENTENABLED = 401;
    public static final int SO_EVENTSTHAWED = 402;
    public static final int SO_RESPONSERECEIVED = 403;
    public static final int SO_RESPONSEERROR = 404;

    /**
     * Each source gets a pair of ids: the data event has the even id and the error event the odd
     * id that follows it.
     */
    public static final int DEVICEPROXY_DATAEVENT = 500;
    public static final int DEVICEPROXY_ERROREVENT = 501;
    public static final int LOGSERVER_DATAEVENT = 502;
    public static final int LOGSERVER_ERROREVENT = 503;
    public static final int HTTP_DATAEVENT = 504;
    public static final int HTTP_ERROREVENT = 505;
    public static final int ADMIN_DATAEVENT = 506;
    public static final int ADMIN_ERROREVENT = 507;
    
    public static final int DVCMGR_COMMNOTIFYEVENT = 900;
    public static final int DVCMGR_DIRECTIOEVENT = 901;
    public static final int DVCMGR_KEYPADDATAEVENT = 902;
    public static final int DVCMGR_PINPADDATAEVENT = 903;
    public static final int DVCMGR_MSRDATAEVENT = 904;
    public static final int DVCMGR_SIGCAPHEADEREVENT = 905;
    public static final int DVCMGR_SIGCAPDATAEVENT = 906;
    /**
     * Distinct from DVCMGR_SIGCAPDATAEVENT, so these two events can be told apart by id.
     */
    public static final int DVCMGR_MICRDATAEVENT = 907;    
    
    /**
     * WAIT_TIMEOUT and SHUTDOWN are the two highest ids, just below 1000.
     */
    public static final int WAIT_TIMEOUT = 998;
    public static final int SHUTDOWN = 999;
}
