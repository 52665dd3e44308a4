/*
 * Drives a single-row, eight-column JavaPOS line display on an sc5000 device through the shared
 * DeviceService base. displayText and clearText turn their input into "Z2"-prefixed command
 * strings and pass them to sendDeviceCommand. directIO marks the device state with this service's
 * listener ID and a direct IO flag before sending a caller-supplied string. Messages later
 * reaching handleEvent release that listener and are repacked as type 113 messages for
 * updateEventQueue, and FireDirectIOEvent delivers each queued one to the control as a
 * DirectIOEvent. m_nDataCount is raised on each successful queue and lowered on each fire.
 */
package com.solralio.javapos.services.sc5000;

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
 * Serves as the LineDisplay service and as its own DeviceEventHandler, so the text and command
 * methods and the incoming-message methods share one device state and one listener ID.
 */
public class LineDisplayService extends DeviceService implements LineDisplayService111, DeviceEventHandler 
{
    /**
     * Only column width reported to callers, through getColumns and getDeviceColumns; nothing in
     * this class assigns it after initialization.
     */
    private int m_columns = 8;
    /**
     * Only row count reported to callers, through getRows and getDeviceRows; like the column count
     * it is never reassigned here.
     */
    private int m_rows = 1;


    /**
     * Fills the inherited identity fields that the base class reports for this service, then logs
     * that the service object is opening.
     */
    public LineDisplayService() 
        {
        m_method = "LineDisp_SO";
        // This ID is claimed in directIO through setActiveListener and released in handleEvent
        // through releaseActiveListener, so both must use the same value.
        m_nListenerID = 5;
        m_deviceServiceDescription = "com.solralio.javapos.services.sc5000.LineDisplayService";
        m_physicalDeviceDescription = "SolraLio sc5000 device.";
        m_physicalDeviceName = "sc5000";
        // Follows the JavaPOS version encoding major*1000000 + minor*1000 + build, so 1011000
        // reads as 1.11.0, matching the LineDisplayService111 interface implemented here.
        m_deviceServiceVersion = 1011000;
        // Points the inherited event handler reference at this instance, which supplies
        // handleEvent and the Fire methods below.
        m_eventHandler = this;

        VFLog.log(m_method,4,"Opening service object - " + m_deviceServiceDescription);
    }

    public int getCapPowerReporting() throws JposException 
        { return JposConst.JPOS_PR_NONE; }

    public int getPowerNotify() throws JposException 
        { return JposConst.JPOS_PN_DISABLED; }

    /**
     * Always rejects the call, in line with getCapPowerReporting reporting no power reporting
     * support.
     */
    public void setPowerNotify( int value ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setPowerNotify is not supported by the "
            + m_deviceServiceDescription );
    }


    public int getPowerState() throws JposException 
        { return JposConst.JPOS_PS_UNKNOWN; }



    /**
     * The attribute argument never reaches the command; only the data string is sent.
     */
    public void displayText(
        String data, 
        int attribute) throws JposException 
    {
        // When the base-class readiness check at full level fails, the method throws before
        // building any command, so nothing goes to the device.
        if(!okToProceed(CHKLVL_FULL))
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.");

        /*
         * Construct the command to write to the line
         * display
         */
        String command = "Z2";
        // The caller's text follows the two-character prefix directly, with no length check
        // against the eight-column width.
        command += data;
        // Uppercases the whole command, so for data "Total 5.00" the device receives "Z2TOTAL
        // 5.00"; the prefix is already uppercase and is unaffected.
        command = command.toUpperCase();
        try 
        {  
            // Any exception from the send, checked or not, is rethrown as JPOS_E_FAILURE with the
            // original kept as the cause.
            sendDeviceCommand(command); 
        } catch(Exception e) 
            {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.", e);
        }
    }

    public void clearText() throws JposException 
    {
        if(!okToProceed(CHKLVL_FULL))
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.");

        // Uses the same prefix as displayText, with a single control byte as the payload; the
        // string is not uppercased, and that would not change it anyway.
        String command = new String(new byte[] {'Z', '2', 0x1A}); // "Z2" followed by SUB (0x1A)
        try 
        {  
            // Failures are wrapped the same way as in displayText, so callers see a single error
            // code for both write paths.
            sendDeviceCommand(command); 
        } catch(Exception e) 
            {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "Unable to write to device.", e);
        }
    }

    /**
     * The int command and data arguments are not used to build what is sent; they appear only in
     * the error text when the object argument is null.
     */
    public void directIO(int command, int[] data, Object object)
        throws JposException 
    {
        // The object argument carries the raw command string sent to the device as-is, with no
        // prefix or case change.
        String commandStr = (String) object;
        
        if (commandStr == null)
            throw new JposException(
                JposConst.JPOS_E_FAILURE,
                "directIO: invalid parameter(s): command=[" + command +
                "], data[0]=[" + data[0] + "], object =[" + object +
                "]");

        try 
        {
            // Claims the active listener for this service before sending, so the listener is
            // already set when handleEvent runs and releases it.
            m_deviceState.setActiveListener( m_nListenerID );
            VFLog.log(m_method,2,"Sending DirectIO Message");
            // Set before the send together with the active listener, so both state changes are in
            // place for any message that follows.
            m_deviceState.setDirectIOFlag(1);
            sendDeviceCommand(commandStr);
        }
        catch (Exception e) 
        {
            // Any exception from the state updates or the send becomes JPOS_E_FAILURE with the
            // cause attached.
            throw new JposException(
                JposConst.JPOS_E_FAILURE, 
                "directIO: An exception occured while attempting to " + 
                "communicate with device.", e);
        }
    }

    public void open(String logicalName, EventCallbacks cb) throws JposException 
    {
        // Runs before super.open so that the entry carries the display service type when the base
        // class opens the device.
        if (!m_jposEntry.hasPropertyWithName("serviceType") ||
            ((String)m_jposEntry.getPropertyValue("serviceType")).length() >= 1)
        {
            // Add the Service Type property that the LineDisplay control expects to see
            m_jposEntry.addProperty("serviceType", PropertiesAdmin.DISPLAYSERVICE);
        }//if

        super.open( logicalName, cb );
    }

    //****************************************************************************
    // LineDisplayService111 Methods
    //****************************************************************************
    public int getCapBlink() throws JposException 
        { return 0; }

    public boolean getCapBrightness() throws JposException 
        { return false; }

    /**
     * 998 is the ASCII character set constant in the JavaPOS LineDisplay definitions;
     * getCharacterSet returns the same fixed value.
     */
    public int getCapCharacterSet() throws JposException 
        { return 998; }

    public boolean getCapDescriptors() throws JposException 
        { return false; }

    public boolean getCapHMarquee() throws JposException 
        { return false; }

    public boolean getCapICharWait() throws JposException 
        { return false; }

    public boolean getCapVMarquee() throws JposException 
        { return false; }

    public boolean getCapBlinkRate() throws JposException 
        { return false; }

    /**
     * The only nonzero cursor capability reported, although getCursorType and setCursorType both
     * throw.
     */
    public int getCapCursorType() throws JposException 
        { return 1; }

    public boolean getCapCustomGlyph() throws JposException 
        { return false; }

    /**
     * Zero read-back capability goes with readCharacterAtCursor always throwing.
     */
    public int getCapReadBack() throws JposException 
        { return 0; }

    public int getCapReverse() throws JposException 
        { return 0; }

    /**
     * Current and device dimensions return the same fields because no windows can be created, so
     * the device window is the only one.
     */
    public int getRows() throws JposException 
        { return m_rows; }

    public int getColumns() throws JposException 
        { return m_columns; }

    public int getDeviceColumns() throws JposException 
        { return m_columns; }

    public int getDeviceRows() throws JposException 
        { return m_rows; }

    public int getCharacterSet() throws JposException 
        { return 998; }

    /**
     * The character set stays at the fixed value returned by getCharacterSet; any change is
     * rejected with JPOS_E_ILLEGAL.
     */
    public void setCharacterSet( int charSet ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCharacterSet is not supported by the " + m_deviceServiceDescription);
    }//setCharacterSet()


    /**
     * Throws instead of returning a list, so callers cannot enumerate character sets.
     */
    public String getCharacterSetList() throws JposException 
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCharacterSet is not supported by the " + m_deviceServiceDescription);
    }//getCharacterSetList()


    /**
     * From here through defineGlyph, every window, cursor, brightness, descriptor, marquee, blink
     * and glyph member throws JPOS_E_ILLEGAL, matching the false or zero capabilities reported
     * above.
     */
    public int getCurrentWindow() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getCurrentWindow is not supported by the " + m_deviceServiceDescription);
    }

    public void setCurrentWindow( int wndn ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCurrentWindow is not supported by the " + m_deviceServiceDescription);
    }

    public int getCursorColumn() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getCursorColumn is not supported by the " + m_deviceServiceDescription);
    }

    public void setCursorColumn( int curcol ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCursorColumn is not supported by the " + m_deviceServiceDescription);
    }

    public int getCursorRow() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getCursorRow is not supported by the " + m_deviceServiceDescription);
    }

    public void setCursorRow( int currow ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCursorRow is not supported by the " + m_deviceServiceDescription);
    }

    public boolean getCursorUpdate() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getCursorUpdate is not supported by the " + m_deviceServiceDescription);
    }

    public void setCursorUpdate( boolean updt ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCursorUpdate is not supported by the " + m_deviceServiceDescription);
    }

    public int getDeviceBrightness() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getDeviceBrightness is not supported by the " + m_deviceServiceDescription);
    }

    public void setDeviceBrightness( int bright ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getDeviceBrightness is not supported by the " + m_deviceServiceDescription);
    }

    public int getDeviceDescriptors() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getDeviceDescriptors is not supported by the " + m_deviceServiceDescription);
    }

    public int getDeviceWindows() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getDeviceWindows is not supported by the " + m_deviceServiceDescription);
    }

    public int getInterCharacterWait() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getInterCharacterWait is not supported by the " + m_deviceServiceDescription);
    }

    public void setInterCharacterWait( int iwait ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setInterCharacterWait is not supported by the " + m_deviceServiceDescription);
    }

    public int getMarqueeFormat() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getMarqueeFormat is not supported by the " + m_deviceServiceDescription);
    }

    public void setMarqueeFormat( int mf ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setMarqueeFormat is not supported by the " + m_deviceServiceDescription);
    }

    public int getMarqueeRepeatWait() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getMarqueeRepeatWait is not supported by the " + m_deviceServiceDescription);
    }

    public void setMarqueeRepeatWait( int wait ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "MarqueeRepeatWait is not supported by the " + m_deviceServiceDescription);
    }

    public int getMarqueeType() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "MarqueeType is not supported by the " + m_deviceServiceDescription);
    }

    public void setMarqueeType( int mt ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "MarqueeType is not supported by the " + m_deviceServiceDescription);
    }

    public int getMarqueeUnitWait() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "MarqueeUnitWait is not supported by the " + m_deviceServiceDescription);
    }

    public void setMarqueeUnitWait( int iwait ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "MarqueeUnitWait is not supported by the " + m_deviceServiceDescription);
    }

    public int getBlinkRate() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getBlinkRate is not supported by the " + m_deviceServiceDescription);
    }

    public void setBlinkRate( int br ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setBlinkRate is not supported by the " + m_deviceServiceDescription);
    }

    public int getCursorType() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getCursorType is not supported by the " + m_deviceServiceDescription);
    }

    public void setCursorType( int ct ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setCursorType is not supported by the " + m_deviceServiceDescription);
    }

    public String getCustomGlyphList() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getCustomGlyphList is not supported by the " + m_deviceServiceDescription);
    }

    public int getGlyphHeight() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getGlyphHeight is not supported by the " + m_deviceServiceDescription);
    }

    public int getGlyphWidth() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "getGlyphWidth is not supported by the " + m_deviceServiceDescription);
    }

    public void clearDescriptors() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "clearDescriptors is not supported by the " + m_deviceServiceDescription);
    }

    public void createWindow( int viewportRow, int viewportColumn, int viewportHeight,
              int viewportWidth, int windowHeight, int windowWidth ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "createWindow is not supported by the " + m_deviceServiceDescription);
    }
    
    public void destroyWindow() throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "destroyWindow is not supported by the " + m_deviceServiceDescription);
    }

    /**
     * Positioned output is rejected, so displayText is the only way to put text on the display.
     */
    public void displayTextAt( int row, int column, String data, int attribute ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "displayTextAt is not supported by the " + m_deviceServiceDescription);
    }

    public void refreshWindow( int wndn ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "refreshWindow is not supported by the " + m_deviceServiceDescription);
    }

    public void scrollText( int direction, int units ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "scrollText is not supported by the " + m_deviceServiceDescription);
    }

    public void setDescriptor( int descriptor, int attribute )	throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "setDescriptor is not supported by the " + m_deviceServiceDescription);
    }

    public void readCharacterAtCursor( int[] pData )	throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "readCharacterAtCursor is not supported by the " + m_deviceServiceDescription);
    }

    public void defineGlyph( int glyphCode, byte[] pGlyphData ) throws JposException 
        {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "defineGlyph is not supported by the " + m_deviceServiceDescription);
    }


    //****************************************************************************
    // Event handling
    //****************************************************************************

    public void handleEvent( RouterMessage r_message) {

        // All three locals start null; bdata is filled from either payload form, and message is
        // built only after data is found.
        byte[] bdata = null;
        String sdata = null;
        RouterMessage message = null;


        // Level 0 trace of which listener ID is handling the incoming message.
        VFLog.log(m_method,0,"handleEvent - ListenerID=" + m_nListenerID);
        // Releases the listener claimed in directIO before any data checks, so even a message with
        // no payload frees it.
        m_deviceState.releaseActiveListener( m_nListenerID );

        /* check to see if this is event data */
        sdata = (String)r_message.getValue("STRINGDATA");
        // A STRINGDATA value takes priority; BINARYDATA is consulted only when no string is
        // present.
        if (null == sdata)
        {
            /* check to see if this is binary data */

            bdata = (byte[])r_message.getValue("BINARYDATA");
            if (null == bdata)
            {
                VFLog.log(m_method,5, "handleEvent called, however, there is no event data.");
                // Returns without queuing, so m_nDataCount is unchanged and no DirectIOEvent
                // follows.
                return;
            }//if
        }//if
        else
        {
            // Converts the string with the platform default charset, so both payload forms reach
            // the queue as a byte array.
            bdata=sdata.getBytes();
        }//else

        // Logs the payload through Ascii.FormatBinaryData before it is queued.
        VFLog.log(m_method,0,"handleEvent - data:["+Ascii.FormatBinaryData(bdata)+"]");
        // A new message is built instead of forwarding the incoming one, so only MSGTYPE and
        // BINARYDATA are carried to the queue.
        message = new RouterMessage();
        // 113: direct IO event message type
        message.setValue("MSGTYPE", new Integer(113));
        message.setValue("BINARYDATA", bdata);
        // The count rises only when the queue accepts the message, keeping it in step with the
        // decrement in FireDirectIOEvent.
        if( updateEventQueue(message) ) { m_nDataCount++; }
        // Clears the local reference only; the queued message is not affected.
        message = null;
    }//handleEvent

    /**
     * Turns one queued type 113 message into a DirectIOEvent for the control; for a STRINGDATA
     * payload of "OK", the event carries the bytes 0x4F 0x4B as its object.
     */
    public void FireDirectIOEvent(com.solralio.router.RouterMessage message) 
    {
        // The event source is the control object obtained from the stored callbacks, which
        // DirectIOEvent needs as its first argument.
        BaseControl bc = (BaseControl)m_coCallback.getEventSource();

        VFLog.log(m_method,0,"FireDirectIOEvent() - entered, datacount=" + m_nDataCount);
        // Decremented before the event is built and fired, so the count already excludes this
        // message if firing throws.
        m_nDataCount--;

        byte[] data  = (byte[])message.getValue("BINARYDATA");

        // Event number 1 and data value 0 are fixed, so listeners distinguish messages only by the
        // byte array.
        DirectIOEvent de = new DirectIOEvent( bc, 1,0, data);

        VFLog.log(m_method,0,"FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
        // Delivery goes through the control's callback, and the surrounding log lines show when
        // that call returns.
        m_coCallback.fireDirectIOEvent(de);
        VFLog.log(m_method,0,"FireDirectIOEvent() - AFTER calling controlobject's fireDirectIOEvent");
    };


    //****************************************************************************
    // Event firing methods that this device does not use; implemented as stubs.
    //****************************************************************************
    public void FireStatusUpdateEvent(com.solralio.router.RouterMessage message) {};

    /**
     * Empty handlers, so any message routed to these event kinds is dropped without reaching the
     * control.
     */
    public void FireDataEvent(com.solralio.router.RouterMessage message) {};

    public void FireErrorEvent(com.solralio.router.RouterMessage message) {};

    public void FireOutputCompleteEvent(com.solralio.router.RouterMessage message) {};

    /**
     * Always rejected, consistent with getCapBitmap returning false.
     */
    public void displayBitmap(
        java.lang.String fileName,
        int width,
        int alignmentX,
        int alignmentY) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            "displayBitmap is not supported by the "
                + m_deviceServiceDescription);
    }//displayBitmap()


    public boolean getCapBitmap() throws JposException
    {
        return false;
    }//getCapBitmap()


    public boolean getCapMapCharacterSet() throws JposException
    {
        return false;
    }//getCapMapCharacterSet


    public boolean getCapScreenMode() throws JposException
    {
        return false;
    }//getCapScreenMode()


    public boolean getMapCharacterSet() throws JposException
    {
        return false;
    }//getMapCharacterSet()


    /**
     * Zero extents go with getCapScreenMode and getCapBitmap being false.
     */
    public int getMaximumX() throws JposException
    {
        return 0;
    }//getMaximumX()


    public int getMaximumY() throws JposException
    {
        return 0;
    }//getMaximumY()


    public int getScreenMode() throws JposException
    {
        return 0;
    }//getScreenMode()


    /**
     * Returns null rather than an empty string when there are no screen modes.
     */
    public String getScreenModeList() throws JposException
    {
        return null;
    }//getScreenModeList()


    public void setBitmap(
        int bitmapNumber,
        java.lang.String fileName,
        int width,
        int alignmentX,
        int alignmentY) throws JposException
    {
        throw new JposException(
            JposConst.JPOS_E_ILLEGAL,
            "setBitmap is not supported by the " + m_deviceServiceDescription);
    }//setBitmap


    /**
     * Rejected while getMapCharacterSet stays false, so character mapping is never enabled.
     */
    public void setMapCharacterSet(boolean mapCharacterSet) throws JposException
    {
        throw new JposException(
            JposConst.JPOS_E_ILLEGAL,
            "setCharacterSet is not supported by the " + m_deviceServiceDescription);
    }//setMapCharacterSet


    public void setScreenMode(int screenMode) throws JposException
    {
        throw new JposException(
            JposConst.JPOS_E_ILLEGAL,
            "setScreenMode is not supported by the " + m_deviceServiceDescription);
    }//setScreenMode


    /**
     * The requested level is ignored; every call makes the same base-class check with the fixed
     * arguments shown.
     */
    public void checkHealth(int level) throws JposException 
    {
        super.checkHealth( "72", false);
    }//checkHealth()


}//class LineDisplayService
