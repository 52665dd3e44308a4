package com.solralio.eventlog;

/**
 * Mask values. Please do not change value.
*/

public class VFLogMask  
{
    /** Output is for devices */
    public static final int LOG_DEVICES         = 0x0001;
 
    /** Output is for interprocess communication */
    public static final int LOG_IPC             = 0x0002;

    /** Output is for communication manager error/warning messages */
    public static final int LOG_COMM_EVENTS     = 0x004; 

    /** Output is for communication trace */
    public static final int LOG_COMM_TRACE      = 0x008; 

    /** Output is for comm trace receive and transmit data */
    public static final int LOG_COMM_TRACE_FULL = 0x010; 

    /** Output is for remote comm */
    public static final int LOG_REMOTE_COMM     = 0x0020; 

    /** Output mask for ALL messages */
    public static final int LOG_ALL             = 0xFFFFFFFF;

    /*
     * Add all log mask definitions here
     */
    public static final String getLogMaskString(int logmask)  
    {
        String returnstring = null;
        switch(logmask)
        {
            // Matches only single-bit values. Combined masks, such as IPC together with DEVICES,
            // fall to the default.
            case VFLogMask.LOG_DEVICES:
                returnstring =  "DEVICES  ";
                break;
            case VFLogMask.LOG_IPC:
                returnstring =  "IPC      ";
                break;
            // All communication related bits share one label.
            case VFLogMask.LOG_REMOTE_COMM:
            case VFLogMask.LOG_COMM_EVENTS:
            case VFLogMask.LOG_COMM_TRACE:
            case VFLogMask.LOG_COMM_TRACE_FULL:
                returnstring =  "COMM     ";
                break;
                default:
                    // Each label is padded to 9 characters to match the event type column.
                    returnstring = "MASKDEF  ";
                
        }
        return returnstring;
    }
}
