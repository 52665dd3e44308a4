package com.solralio.eventlog;

/**
 * VFEventTypes.java
 */

public interface VFEventTypes
{
    /**
     * Values double as indexes into EventTypeStrings, so they must stay 0 to 7 in order.
     */
    public static final int TRACE0      = 0; // function entry/exit, other trace
    public static final int TRACE1      = 1;
    public static final int TRACE2      = 2; // used for states and data
    public static final int TRACE3      = 3; // Mainly for data
    public static final int ACTIVITY    = 4; // Info with high value and low freq
    public static final int WARNING     = 5; // Possible problem situations
    public static final int SEVERE      = 6; // serious error conditions
    public static final int FATAL       = 7; // fatal errors

    /**
     * Each name is padded to 9 characters so the event type column keeps a fixed width.
     */
    public static final String[] EventTypeStrings =
    {
        "TRACE0   ", "TRACE1   ", "TRACE2   ", "TRACE3   ", "ACTIVITY ", "WARNING  ", "SEVERE   ", "FATAL    "
    };

} // VFEventTypes
