/*
 * Keeps a registry that maps integer event ids to auto-reset flags. Each method turns the id into
 * its decimal string and uses that string as the map key. CreateEvent adds an entry, ClearEvent or
 * ClearEvents removes entries, and GetEventAutoReset and ValidateEventKey read them.
 */
package com.solralio.events;

import java.util.HashMap;

/**
 * EventContainer.java
 * 
 * Java event thread event container methods
 */
public class EventContainer
{

    /**
     * Raw map from String keys to Boolean values.
     */
    private final HashMap m_eventMap;

    public EventContainer()
    {
        m_eventMap = new HashMap();
    }

    public void CreateEvent(int nEventID, boolean bAutoReset)
    {
        Integer EventID = new Integer(nEventID);
        Boolean AutoReset = new Boolean(bAutoReset);
        // Re-creating an id replaces its flag: CreateEvent(5, true) followed by CreateEvent(5,
        // false) leaves "5" mapped to false.
        m_eventMap.put(EventID.toString(), AutoReset);
    }    

    public void ClearEvents()
    {
        m_eventMap.clear();
    }    

    public boolean ClearEvent(int nEventID)
    {
        // Starts true, so clearing an id that was never registered also reports success.
        boolean bSuccessful = true;
        Boolean returnValue = null;
        Integer requestKey = new Integer(nEventID);
    
        if (m_eventMap.containsKey(requestKey.toString()))
        {
            returnValue = (Boolean) m_eventMap.remove(requestKey.toString());
            bSuccessful = (null != returnValue);
        }    

        return bSuccessful;
    }    

    public boolean GetEventAutoReset(int nEventID)
    {    
        // An unknown id returns false, the same as an id registered with false. ValidateEventKey
        // tells these two cases apart.
        boolean bAutoReset = false;
        Boolean returnValue = null;
        Integer requestKey = new Integer(nEventID);
    
        if (m_eventMap.containsKey(requestKey.toString()))
        {
            returnValue = (Boolean) m_eventMap.get(requestKey.toString());
            bAutoReset = (null != returnValue) ? returnValue.booleanValue() : false;
        }    
    
        return bAutoReset;
    }    
    
    public boolean ValidateEventKey(int nEventID)
    {    

        boolean bEventKeyValidated = false;
        Integer requestKey = new Integer(nEventID);
    
        if (m_eventMap.containsKey(requestKey.toString()))
        {
            bEventKeyValidated = true;
        }    
    
        return bEventKeyValidated;
    }       
}
