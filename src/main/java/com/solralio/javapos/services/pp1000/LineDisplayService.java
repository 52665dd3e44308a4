/*
 * Drives a PINpad's text display as a JavaPOS LineDisplay service, built on the shared
 * DeviceService base. Only displayText, clearText and directIO talk to the device: each checks
 * readiness, sends a command string through sendDeviceCommand and wraps any failure as
 * JPOS_E_FAILURE. Most other properties report a fixed capability value or reject the call with
 * JPOS_E_ILLEGAL. directIO is asynchronous: it claims the listener slot and sends the command,
 * then handleEvent releases the slot and queues the device reply, and FireDirectIOEvent delivers a
 * queued reply to the control as a DirectIOEvent. m_nDataCount counts replies queued but not yet
 * delivered.
 */
package com.solralio.javapos.services.pp1000;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService111;

/**
 * LineDisplay for PP1000
 */
public class LineDisplayService extends DeviceService implements LineDisplayService111, DeviceEventHandler
{
    /**
     * Fixed display width reported by getColumns and getDeviceColumns. Nothing in this class
     * changes it, and displayText does not trim its text to this width.
     */
    private int m_columns = 8;
    /**
     * Fixed row count reported by getRows and getDeviceRows. Like m_columns, it is only read.
     */
    private int m_rows = 1;

    /**
     * Constructor
     */
    public LineDisplayService()
    {
        // Tag passed as the first argument of every VFLog call in this class, so all of its log
        // lines share one label.
        m_method = "LineDisp_SO";

        // Listener slot used in two places. directIO claims it before sending a command, and
        // handleEvent releases it when the reply arrives. Both must use the same value, or the
        // slot claimed for a request is never freed.
        m_nListenerID = 5;
        // hard coded info that this service works with: service and
        // physical descriptions and version! should really
        // go into a properties file or a related mechanism!
        m_deviceServiceDescription = "com.solralio.javapos.services.pp1000.LineDisplayService";
        m_physicalDeviceDescription = "SolraLio PINpad 1000 device.";
        m_physicalDeviceName = "PINpad 1000";        
        // Kept as a plain int together with the description strings above. Nothing in this class
        // reads them except the error messages, which append m_deviceServiceDescription.
        m_deviceServiceVersion = 1011000;

        // Registers this instance as the handler for its own device events, which makes
        // handleEvent and the Fire methods below the receiving side of the exchange that directIO
        // starts.
        m_eventHandler = this;
        
        VFLog.log(m_method, 4, "Opening service object - " + m_deviceServiceDescription);    
        
    }


    
    /**
     * Returns 0, which matches setPowerNotify below: that method refuses every request instead of
     * storing it.
     */
    public int getCapPowerReporting() throws JposException
    {
        // Any value other than 0 here would advertise a power feature that setPowerNotify and
        // getPowerState do not provide.
        return 0; // no power reporting
    }

    public int getPowerNotify() throws JposException
    {
        return 0; // power notification disabled
    }

    public void setPowerNotify(int powerNotify) throws JposException
    {
        // VSP does not support real power reporting and power notification
        String errMsg = "setPowerNotify is not supported by the "
                + 		m_deviceServiceDescription;
        // Rejected without checking the argument, so even a request that power notification stay
        // disabled fails with JPOS_E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getPowerState() throws JposException
    {	
        //VSP devices do not/can not report their power state
        //VSP has to state JPOS_PS_UNKNOWN for the duration of this object
        return JposConst.JPOS_PS_UNKNOWN;

    }



    /**
     * The attribute argument is ignored. The text is prefixed with the command marker "Z2" and the
     * whole string is upper-cased. For example, "total 5.00" is sent as "Z2TOTAL 5.00". A null
     * text is concatenated by Java as "null", so it goes out as "Z2NULL".
     */
    public void displayText(String s, int attribute) throws JposException
    {
        // The base class's full-level readiness check runs before anything is built. If it fails,
        // nothing is sent and the caller gets JPOS_E_FAILURE with no cause attached.
        if (!okToProceed(CHKLVL_FULL))
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.");
        }
        // Upper-casing happens after the prefix is added. This is harmless because "Z2" is already
        // upper case, so only the caller's text changes.
        s = "Z2" + s;  //all upper case

        // show text

        s = s.toUpperCase();

        // Every exception from the send, including a JposException, is rewrapped as JPOS_E_FAILURE
        // with the original kept as its cause.
        try {
            sendDeviceCommand( s );
        } catch (Exception e) {

            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.", e);
        }
    }

    /**
     * Sends the same "Z2" command prefix as displayText, followed by one control byte instead of
     * text. The readiness check and the error wrapping work the same way as in displayText.
     */
    public void clearText() throws JposException
    {
        if (!okToProceed(CHKLVL_FULL))
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.");
        }


        // The command is built as bytes because the last byte is a control character that is
        // awkward to write as a string literal.
        byte [] cmd = {'Z', '2', 0x1A};
        try {
            // new String uses the platform default charset. All three bytes are below 0x80, so
            // they decode to the same characters in common charsets.
            sendDeviceCommand( new String (cmd)); 
        } catch (Exception e) {

            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.", e);
        }
    }
    /**
     * Only the object argument is sent to the device, and it must be the complete command string.
     * command and data are used only to build the error message when that string is null. The call
     * returns as soon as the command is sent; the device's reply arrives later through
     * handleEvent.
     */
    public void directIO(int command, int[] data, Object object)
    throws JposException
    {
        // A non-String object fails this cast with a ClassCastException before the null check, and
        // that exception is not wrapped in a JposException.
        String   cmd = (String) object; 

        // Building the message for a null command reads data[0], so data must be non-null and have
        // at least one element. Otherwise building the message itself throws.
        if (cmd == null)
        {
    	    String errMsg = "directIO: invalid parameter(s): command=[" + command +
    	        "], " + "data[0]=[" + data[0] + "], "  +
    	        "object =[" + object + "]";
            throw new JposException(JposConst.JPOS_E_FAILURE, errMsg);
        }

        try {
            //this is some kind of hack the 'special' port code has to listen
            // to the right listener thread we have to set active listener
            //to the 'special' port before we send the requested message
            m_deviceState.setActiveListener(m_nListenerID);

            // Both the listener slot and the DirectIO flag are set before the send, so a reply
            // that arrives quickly finds the state already in place. If the send throws, this
            // method does not release the slot.
            VFLog.log (m_method, 2, "Sending DirectIO Message");

            // Flag the reply so it is handled as a line display DirectIO response
            m_deviceState.setDirectIOFlag(1);

            //send message
            sendDeviceCommand( cmd );

            //need to wait for result event to complete the directIO call
            //therfore directIO will be handled from FireDirectIOEvent

        } catch (Exception e) {
            // Any failure in the three steps of the try block ends up here as JPOS_E_FAILURE.
            // Steps that already ran before the failure are not undone.
            String errMsg = "directIO: An exception occured while " +
            "attempting to communicate with device.";
            throw new JposException(JposConst.JPOS_E_FAILURE, errMsg, e);
        }
    }
    public int getCapBlink() throws JposException
    {
        return 0;
    }

    public boolean getCapBrightness() throws JposException
    {
        return false;
    }

    public int getCapCharacterSet() throws JposException
    {
        // Returns the same fixed code as getCharacterSet, and setCharacterSet refuses any change,
        // so the two values keep matching.
        return 998;
    }


    public boolean getCapDescriptors() throws JposException
    {
        return false;
    }

    public boolean getCapHMarquee() throws JposException
    {
        return false;
    }

    public boolean getCapICharWait() throws JposException
    {
        return false;
    }

    public boolean getCapVMarquee() throws JposException
    {
        return false;
    }

    public boolean getCapBlinkRate() throws JposException
    {
        return false;
    }

    public int getCapCursorType() throws JposException
    {
        // The cursor setters and getters below reject every call, so this value is never backed by
        // a cursor the caller can use.
        return 1;
    }

    public boolean getCapCustomGlyph() throws JposException
    {
        return false;
    }

    public int getCapReadBack() throws JposException
    {
        // Returns 0 to match readCharacterAtCursor, which rejects the call.
        return 0;
    }

    /**
     * Makes sure the service-type property names the display service before the base open runs. If
     * the property is absent, it is added. If it holds any value such as "X", it is overwritten.
     * If it holds an empty string, it is left as it is.
     */
    public void open(String s, EventCallbacks eventcallbacks) throws JposException
    {
        // set the serviceType property unless it is present but empty
        if ( ! m_jposEntry.hasPropertyWithName( "serviceType" ) ||
                ( ((String)(m_jposEntry.getPropertyValue("serviceType"))).length() >= 1 ) ){
            m_jposEntry.addProperty( "serviceType",  PropertiesAdmin.DISPLAYSERVICE );
        }

        // The property change comes first, so the base open is entered with the adjusted entry.
        super.open(s, eventcallbacks);
    }

    public int getCapReverse() throws JposException
    {
        return 0;
    }

    /**
     * Returns the fixed value from m_rows. No call to the device is made.
     */
    public int getRows() throws JposException
    {		
        return m_rows;
    }
    public int getColumns() throws JposException
    {
        return m_columns;
    }
    public int getDeviceColumns() throws JposException
    {
        return m_columns;
    }

    public int getDeviceRows() throws JposException
    {
        return m_rows;
    }

    public int getCharacterSet() throws JposException
    {
        return 998;
    }

    /**
     * Rejected without looking at the argument, so the character set code stays fixed at the value
     * that getCharacterSet returns.
     */
    public void setCharacterSet(int characterSet) throws JposException
    {
        String errMsg = "setCharacterSet is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * Throws instead of returning a list. A caller that queries the list before choosing a
     * character set gets JPOS_E_ILLEGAL.
     */
    public String getCharacterSetList() throws JposException
    {
        String errMsg = "setCharacterSet is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * Window, cursor, brightness, descriptor, marquee, blink and glyph members from here on do the
     * same thing: they build a message naming the service and throw JPOS_E_ILLEGAL. None of them
     * touches the device or any field.
     */
    public int getCurrentWindow() throws JposException
    {
        // internal windows not supported
        String errMsg = "getCurrentWindow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setCurrentWindow(int currentWindow) throws JposException
    {
        // internal windows not supported
        String errMsg = "setCurrentWindow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getCursorColumn() throws JposException
    {
        // cursor not supported
        String errMsg = "getCursorColumn is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * The arguments of rejected setters like this one are never read, so out-of-range values fail
     * the same way as valid ones.
     */
    public void setCursorColumn(int cursorColumn) throws JposException
    {
        // cursor not supported
        String errMsg = "setCursorColumn is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getCursorRow() throws JposException
    {
        // cursor not supported
        String errMsg = "getCursorRow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setCursorRow(int cursorRow) throws JposException
    {
        // cursor not supported
        String errMsg = "setCursorRow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public boolean getCursorUpdate() throws JposException
    {
        // cursor not supported
        String errMsg = "getCursorUpdate is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setCursorUpdate(boolean b) throws JposException
    {
        // cursor not supported
        String errMsg = "setCursorUpdate is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getDeviceBrightness() throws JposException
    {
        // brightness control not supported
        String errMsg = "getDeviceBrightness is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setDeviceBrightness(int deviceBrightness) throws JposException
    {
        // brightness control not supported
        String errMsg = "getDeviceBrightness is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getDeviceDescriptors() throws JposException
    {
        // no descriptor support
        String errMsg = "getDeviceDescriptors is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getDeviceWindows() throws JposException
    {
        // no internal Jpos windows
        String errMsg = "getDeviceWindows is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * Rejected together with the marquee members below it.
     */
    public int getInterCharacterWait() throws JposException
    {
        // no scrolling capability
        String errMsg = "getInterCharacterWait is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setInterCharacterWait(int interCharacterWait) throws JposException
    {
        // no scrolling capability
        String errMsg = "setInterCharacterWait is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getMarqueeFormat() throws JposException
    {
        // no scrolling capability
        String errMsg = "getMarqueeFormat is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setMarqueeFormat(int marqueeFormat) throws JposException
    {
        // no scrolling capability
        String errMsg = "setMarqueeFormat is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getMarqueeRepeatWait() throws JposException
    {
        // no scrolling capability
        String errMsg = "getMarqueeRepeatWait is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException
    {
        // no scrolling capability
        String errMsg = "MarqueeRepeatWait is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getMarqueeType() throws JposException
    {
        // no scrolling capability
        String errMsg = "MarqueeType is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setMarqueeType(int marqueeType) throws JposException
    {
        // no scrolling capability
        String errMsg = "MarqueeType is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getMarqueeUnitWait() throws JposException
    {
        // no scrolling capability
        String errMsg = "MarqueeUnitWait is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException
    {
        // no scrolling capability
        String errMsg = "MarqueeUnitWait is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * getCapBlink returns 0, which matches this method and setBlinkRate rejecting the call.
     */
    public int getBlinkRate() throws JposException
    {
        // no blinking capability
        String errMsg = "getBlinkRate is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setBlinkRate(int blinkRate) throws JposException
    {
        // no blinking capability
        String errMsg = "setBlinkRate is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getCursorType() throws JposException
    {
        // no cursor support
        String errMsg = "getCursorType is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setCursorType(int cursorType) throws JposException
    {
        // no cursor support
        String errMsg = "setCursorType is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public String getCustomGlyphList() throws JposException
    {
        // no custom glyphs
        String errMsg = "getCustomGlyphList is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getGlyphHeight() throws JposException
    {
        // no custom glyphs
        String errMsg = "getGlyphHeight is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public int getGlyphWidth() throws JposException
    {
        // no custom glyphs
        String errMsg = "getGlyphWidth is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void clearDescriptors() throws JposException
    {
        // no individual descriptor control
        String errMsg = "clearDescriptors is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * None of the six viewport and window sizes is checked. The call fails the same way for any
     * values.
     */
    public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth)
    throws JposException
    {
        // no internal window support
        String errMsg = "createWindow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void destroyWindow() throws JposException
    {
        // no internal window support
        String errMsg = "destroyWindow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * Row, column and attribute are ignored because the call is rejected. Text can only be written
     * with displayText, which always starts at the device's own position.
     */
    public void displayTextAt(int row, int column, String s, int attribute)
    throws JposException
    {
        // no cursor display capability
        String errMsg = "displayTextAt is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void refreshWindow(int window) throws JposException
    {
        // no internal window support
        String errMsg = "refreshWindow is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void scrollText(int direction, int units) throws JposException
    {
        // no scrolling support
        String errMsg = "scrollText is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void setDescriptor(int descriptor, int attribute) throws JposException
    {
        // no descriptor support
        String errMsg = "setDescriptor is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    /**
     * The character array is left untouched on this path.
     */
    public void readCharacterAtCursor(int[] character) throws JposException
    {
        // no cursor support
        String errMsg = "readCharacterAtCursor is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    public void defineGlyph(int glyphCode, byte[] glyph)
    throws JposException
    {
        // no custom glyphs
        String errMsg = "defineGlyph is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL, errMsg);
    }

    // DeviceEventHandler implementation
    public void handleEvent(RouterMessage msg)
    {
        // Receives the device reply to a directIO command. It frees the listener slot, takes the
        // payload from the message and queues it as a new message for later delivery.
        String tmpstr = null;
        byte[] data;

        VFLog.log(m_method, 0, "handleEvent - ListenerID=" + m_nListenerID);

        // Released first, before any check, so the slot is freed even when the message turns out
        // to carry no data.
        m_deviceState.releaseActiveListener(m_nListenerID);

        //Check to see if STRINGDATA is set. If it is then use that, otherwise look for the binary data
        tmpstr = (String)msg.getValue("STRINGDATA");
        // STRINGDATA wins when both keys are present. Its text is converted with the platform
        // default charset, so bytes outside ASCII depend on that setting.
        if ((null != tmpstr) )
        {
            data = tmpstr.getBytes();
        }
        else
        {
            data = (byte[])msg.getValue("BINARYDATA");
            // With neither key set, the reply is logged and dropped. Nothing is queued and
            // m_nDataCount stays the same, so no DirectIOEvent follows for this reply.
            if ( null == data)
            {
                VFLog.log(m_method, 5,"handleEvent called, however, there is no event data.");
                return;
            }
        }

        //Log the data
        VFLog.log(m_method, 0,"handleEvent - data:" + "[" + Ascii.FormatBinaryData
                (data) + "]");

        //Queue the response
        RouterMessage currevent = null;
        currevent =  new RouterMessage();
        // The new message carries the fixed type code and only the binary payload.
        // FireDirectIOEvent reads the payload back under the same BINARYDATA key.
        currevent.setValue("MSGTYPE", new Integer(113));
        currevent.setValue("BINARYDATA", data);


        //Set the dataevent
        if (updateEventQueue(currevent)) {
            // Counted only when the queue accepts the message, so m_nDataCount follows the queue's
            // contents, not every reply received.
            m_nDataCount++;
        }
        currevent = null;
    }


    //Dispatch the events
    public void FireDirectIOEvent(RouterMessage msg)
    {
        // Delivers one queued reply. The event source comes from the stored callbacks, and the
        // payload bytes become the event's object.
        DirectIOEvent dioevent;
        BaseControl coCtrl = m_coCallback.getEventSource();

        // One queued event is dispatched here, so the count queued in
        // handleEvent goes down by one.
        VFLog.log(m_method, 0, "FireDirectIOEvent() - entered, datacount=" + m_nDataCount);
        // Decremented before delivery and without a lower bound. If this runs more often than
        // handleEvent queued messages, the count goes negative.
        m_nDataCount--;

        // If the message has no BINARYDATA, sData is null and the event is still fired, with a
        // null object.
        byte[] sData = (byte[])msg.getValue("BINARYDATA");

        // Fire DirectIO event
        dioevent = new DirectIOEvent(coCtrl,1, 0,sData);
        VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
        // The method returns only after the callback call itself returns, as the log lines before
        // and after it show.
        m_coCallback.fireDirectIOEvent(dioevent);
        VFLog.log(m_method, 0, "FireDirectIOEvent() - AFTER calling controlobject's fireDirectIOEvent");
    }

    /**
     * Empty, like the other Fire methods below. Messages routed to them are dropped without any
     * event or log line.
     */
    public void FireStatusUpdateEvent(RouterMessage msg)
    {

    }

    public void FireDataEvent(RouterMessage msg)
    {

    }

    public void FireErrorEvent(RouterMessage msg)
    {
    }

    public void FireOutputCompleteEvent(RouterMessage msg)
    {
    }


    /**
     * Bitmap and screen-mode setters reject every call. The matching capability getters below
     * report no support: they return false, or 0.
     */
    public void displayBitmap(String fileName, int width, int alignmentX, int alignmentY)
    throws JposException
    {
        String errMsg = "displayBitmap is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                errMsg);

    }

    public boolean getCapBitmap()
    throws JposException
    {
        return false;
    }

    public boolean getCapMapCharacterSet()
    throws JposException
    {
        return false;
    }

    public boolean getCapScreenMode()
    throws JposException
    {
        return false;
    }

    public boolean getMapCharacterSet()
    throws JposException
    {
        return false;
    }

    public int getMaximumX()
    throws JposException
    {
        return 0;
    }

    public int getMaximumY()
    throws JposException
    {
        return 0;
    }

    public int getScreenMode()
    throws JposException
    {
        return 0;
    }

    /**
     * Returns null, not an empty string, so callers must check for null before parsing the list.
     */
    public String getScreenModeList()
    throws JposException
    {
        return null;
    }

    public void setBitmap(int bitmapNumber, String fileName, int width, int alignmentX, int alignmentY)
    throws JposException
    {
        String errMsg = "setBitmap is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                errMsg);

    }

    public void setMapCharacterSet(boolean mapCharacterSet)
    throws JposException
    {
        String errMsg = "setCharacterSet is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                errMsg);

    }

    public void setScreenMode(int screenMode)
    throws JposException
    {
        String errMsg = "setScreenMode is not supported by the "
            + m_deviceServiceDescription;
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                errMsg);

    }

    /**
     * The requested level is ignored. Every call makes the same base-class check with the fixed
     * arguments shown.
     */
    public void checkHealth(int level) throws JposException
    {
      super.checkHealth("72", false);
    }

}
