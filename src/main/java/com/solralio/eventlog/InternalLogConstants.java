/*
 * Declares shared constants for the log code: a port number, a date pattern, the string keys that
 * name log message fields, two key prefixes, and integer message-type codes in the 9000 range.
 */
package com.solralio.eventlog;

public interface InternalLogConstants
{
    public final static int    PORT                  = 9898;
    /**
     * The pattern runs from four-digit year down to milliseconds with no separators, so every
     * formatted time is exactly 17 digits long.
     */
    public final static String DATEFORMATINMESSAGE   = "yyyyMMddHHmmssSSS";
    public final static String MSGTYPE               = "Process";
    /**
     * LOGPROCESS is an alias of MSGTYPE, so both resolve to "Process" and changing MSGTYPE changes
     * both.
     */
    public final static String LOGPROCESS            = MSGTYPE;
    public final static String LOGSOURCE             = "Source";
    public final static String LOGTIME               = "Time";
    public final static String LOGLEVEL              = "Level";
    public final static String LOGMASK               = "Mask";
    public final static String LOGSTRING             = "LogString";
    public final static String LOGBINARY             = "LogBinary";
    public final static String LOGTHREADNAME         = "ThreadName";
    public final static String LOGEXCEPTIONTRACE     = "ExceptionTrace";
    /**
     * ADMINMSGTYPE's key is "MsgType", which differs from MSGTYPE, whose value is "Process".
     */
    public final static String ADMINMSGTYPE          = "MsgType";
    public final static String LOGFILENAME           = "LogFileName";
    public final static String ADMINRESULT           = "Result";
    /**
     * Both prefixes end with a dot, ready to have a name appended after them.
     */
    public final static String PROCESSPREFIX         = "PROCLL.";
    public final static String COMPONENTPREFIX       = "COMPLL.";
    //new MsgTypes
    public final static int    ADMINMESSAGE             = 9000;
    public final static int    PARAMMESSAGE             = 9001 ;
    //responses
    public final static int    ADMINRESPONSE          = 9002;

    //eventmessage types
    public final static int    ADMINMSGTYPESWITCHFILE   = 9003;
    /**
     * No constant here takes 9004, so the admin and server-state codes run 9003 and 9005 through
     * 9009.
     */
    public final static int    ADMINMSGTYPESHUTDOWN     = 9005;
    public final static int    ADMINMSGTYPELOGLEVEL     = 9006;
    public final static int    LOGSERVEROFFLINE         = 9007;
    public final static int    LOGSERVERONLINE          = 9008;
    public final static int    ADMINMSGTYPEFILENAME     = 9009;
}
