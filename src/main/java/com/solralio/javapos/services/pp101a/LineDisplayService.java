package com.solralio.javapos.services.pp101a;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;

import jpos.JposException;
import jpos.services.LineDisplayService16;

/**
 * Line display service object for this device. It supports only two operations, writing text with
 * displayText and clearing with clearText. It reports a fixed 16 x 4 display, and every other
 * optional property or method throws JPOS_E_ILLEGAL (106).
 */
public class LineDisplayService extends DeviceService
    implements LineDisplayService16, DeviceEventHandler 
{
    /**
     * The geometry is fixed. Nothing in this class changes these fields, so
     * getColumns/getDeviceColumns and getRows/getDeviceRows always report the same 16 columns and
     * 4 rows.
     */
    private int m_columns = 16;
    private int m_rows = 4;

    /**
     *  Constructor
     */
    public LineDisplayService()
    {
        // This tag is passed to VFLog for every message logged by this service.
        m_method = "LineDisp_SO";
        m_nListenerID = 4;
        m_deviceServiceDescription =
            "com.solralio.javapos.services.omni7k.LineDisplayService";
        m_physicalDeviceDescription =
            "SolraLio OMNI7000 multipayment device.";
        m_physicalDeviceName = "OMNI7K";
        // 1006000 follows the JavaPOS version encoding major * 1000000 + minor * 1000 + build, so
        // it reads as 1.6.0, which matches the LineDisplayService16 interface this class
        // implements.
        m_deviceServiceVersion = 1006000;
		  
        // The service registers itself as its own event handler. All of its handleEvent and
        // Fire*Event methods are empty, so unsolicited messages routed to it are dropped.
        m_eventHandler = this;
        VFLog.log(m_method, 4,
                  "Opening service object - "+m_deviceServiceDescription);
    }

    /**
     * Get method for the CapPowerReporting property.
     * @return the power reporting capabilities of the Line Display.
     */
    public int getCapPowerReporting() throws JposException
    {
        // 0 is JPOS_PR_NONE. Because of this, setPowerNotify rejects changes and getPowerNotify
        // always reports 0.
        return 0;
    }

    /**
     * Get method for the PowerNotify property.
     * @return the PowerNotify state.
     */    
    public int getPowerNotify() throws JposException
    {
        return 0;
    }

    /**
     * Set method for the PowerNotify property.
     * @param powerNotification this value sets the state of power reporting.
     */      
    public void setPowerNotify(int powerNotification) throws JposException
    {
        // 106 is JPOS_E_ILLEGAL, the JavaPOS code for an unsupported property or method. Every
        // other unsupported member in this class throws the same code.
        throw new JposException (106,
            "setPowerNotify is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Get method for the PowerState property.
     * @return the status of power for the physical device.
     */      
    public int getPowerState() throws JposException
    {
        // 2000 is the JavaPOS value JPOS_PS_UNKNOWN. This is consistent with CapPowerReporting
        // being none, because without power reporting the state cannot be known.
        return 2000;
    }
    
    /**
     * This method displays the specified text on the line display.
     * @param data a String variable that specifies the text to display.
     * @param attribute an int that specifies the display attribute.
     */      
    public void  displayText(String data, int attribute) throws JposException
    {
        // The device is written only after the full-level check passes, and nothing is sent
        // otherwise. clearText uses the same check, the same send and the same error handling.
        if (okToProceed(CHKLVL_FULL)) {
          // Every text write is the "Z2" prefix followed by the caller's data, unchanged. The
          // attribute argument is ignored, and no check is made against the 16 x 4 geometry. A
          // null data string becomes the four characters "null" through Java string concatenation.
          String lmsg = "Z2" + data;
          try {
            sendDeviceCommand(lmsg);
            
          } catch (Exception e) {
            // Any exception from sendDeviceCommand is rethrown as JPOS_E_FAILURE (111) with the
            // original kept as the cause, so callers see a single JavaPOS error code for every
            // send failure.
            throw new JposException (111,
                                     "Unable to write to device.", e);
          }
        }
        else {
          // When okToProceed refuses, the same JPOS_E_FAILURE code and message are thrown as for a
          // send failure, but with no cause attached. This is the only way the two cases can be
          // told apart.
          throw new JposException (111,
                                   "Unable to write to device.");
        }
    }
    
    /**
     * This method clears the text shown on the physical line display.
     */  
    public void  clearText() throws JposException
    {
        if (okToProceed(CHKLVL_FULL)) {
          // The payload after the "Z2" prefix is the single control character 0x1A, so this sends
          // the same command that displayText would send if it were given that one character as
          // data.
          byte[] bmsg = {'Z', '2', '\u001a'};
          try {
            sendDeviceCommand(new String(bmsg));            

          } catch (Exception e) {
            throw new JposException (111,
                                     "Unable to write to device.", e);
          }
        }
        else {
          throw new JposException (111,
                                   "Unable to write to device.");
        }
    }

    /**
     * Direct input/output is not used by this device.
     * @param command an int that specifies the direct i/o command.
     * @param data  an int[] array for return data.
     * @param object an Object parameter for return data.
     */  
    public void  directIO(int command, int[] data, Object object)
	throws JposException
    {
        // Performs no action and returns no data.
	return;
    }

    /**
     * Returns:the blink methods supported by this device.
     */
    public int getCapBlink() throws JposException
    {
        // 0 is DISP_CB_NOBLINK. Accordingly, getBlinkRate and setBlinkRate both throw.
        return 0;
    }
    
    /**
     * The device cannot vary its brightness  setting.
     * Returns: the brightness capability: false
     */
    public boolean getCapBrightness() throws JposException
    {
        return false;
    }
    
    /**
     * Returns:the character sets supported by CharacterSet.
     */
    public int getCapCharacterSet() throws JposException
    {
        // 998 is the JavaPOS ASCII character set constant. getCharacterSet returns the same value,
        // and setCharacterSet rejects any change.
        return 998;
    }
    
    /**
     * This device does not have programmable descriptors.
     * Returns: the programmable descriptor capability: false
     */
    public boolean getCapDescriptors() throws JposException
    {
        return false;
    }
    
    /**
     * This device cannot scroll text horizontally.
     * Returns: the horizontal marquee capability: false
     */
    public boolean getCapHMarquee() throws JposException
    {
        return false;
    }
    
    /**
     *  The DisplayText method always returns immediately.
     * Returns: the intercharacter wait capability: false
     */
    public boolean getCapICharWait() throws JposException
    {
        // This reports false, which matches getInterCharacterWait and setInterCharacterWait both
        // throwing JPOS_E_ILLEGAL.
        return false;
    }
    
    /**
     * This device cannot scroll text vertically.
     * Returns: the vertical marquee capability: false
     */
    public boolean getCapVMarquee() throws JposException
    {
        return false;
    }
    
    /**
     * This device does not blink.
     * Returns: the blinkrate capability: false
     */
    public boolean getCapBlinkRate() throws JposException
    {
        return false;
    }
    
    /**
     * This device only has a fixed cursor.
     * Returns: the cursor types supported by the device.
     */
    public int getCapCursorType() throws JposException
    {
        // 1 is DISP_CCT_FIXED, a fixed cursor only. Even so, getCursorType and setCursorType both
        // throw JPOS_E_ILLEGAL.
        return 1;
    }
    
    /**
     *  This device does not support custom glyphs
     * Returns: the custom glyph capability: false
     */
    public boolean getCapCustomGlyph() throws JposException
    {
        return false;
    }
    
    /**
     * This device does not support read back.
     * Returns: the read back capability: none
     */
    public int getCapReadBack() throws JposException
    {
        // 0 is DISP_CRB_NONE, so readCharacterAtCursor is unsupported.
        return 0;
    }
    
    /**
     * This device does not support reverse video.
     * Returns:  the reverse video capability: none
     */
    public int getCapReverse() throws JposException
    {
        // 0 is DISP_CR_NONE, so reverse-video attributes cannot be used.
        return 0;
    }
    
    /**
     * This device has four rows.
     * Returns:   the number of rows of the display.
     */
    public int getRows() throws JposException
    {
        // With no window support, the window rows are the device rows.
        return m_rows;
    }

    /**
     * This device has 16 columns.
     * Returns:   the number of columns of the display.
     */
    public int getColumns() throws JposException
    {
        return m_columns;
    }
    
    /**
     * This device has only one set of characteristics.
     * Returns: the number of columns currently supported by the device. 
     */
    public int getDeviceColumns() throws JposException
    {
        // This must match getColumns, because the display has a single window that covers the
        // whole device.
        return m_columns;
    }
    
    /**
     * This device has only one set of characteristics.
     * Returns: the number of rows currently supported by the device. 
     */
    public int getDeviceRows() throws JposException
    {
        return m_rows;
    }

    /**
     * Returns: the current character set used to interpret character codes in
     * calls to the DisplayText method. 
     */
    public int getCharacterSet() throws JposException
    {
        // This always returns ASCII (998), the only set that getCapCharacterSet advertises.
        return 998;
    }
    
    /**
     * Sets: the current character set used to interpret character codes in
     * calls to the DisplayText method. 
     */
    public void setCharacterSet(int characterSet) throws JposException
    {
        // Only ASCII (998) is available, so every attempt to change the set is refused, including
        // setting it to the value it already has.
        throw new JposException (106,
            "setCharacterSet is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: a list of character sets supported by the device.
     */
    public String getCharacterSetList() throws JposException
    {
        throw new JposException (106,
            "setCharacterSet is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: the current window to which output is directed.
     */
    public int getCurrentWindow() throws JposException
    {
        // With no window support, there is no current window to report, so any caller that queries
        // windows gets JPOS_E_ILLEGAL.
        throw new JposException (106,
            "getCurrentWindow is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the current window to which output is directed.
     */
    public void setCurrentWindow(int window) throws JposException
    {
        throw new JposException (106,
            "setCurrentWindow is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: the column location of the cursor.
     */
    public int getCursorColumn() throws JposException
    {
        throw new JposException (106,
            "getCursorColumn is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Set the column location of the cursor.
     */    
    public void setCursorColumn(int column) throws JposException
    {
        throw new JposException (106,
            "setCursorColumn is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: the row location of the cursor.
     */
    public int getCursorRow() throws JposException
    {
        throw new JposException (106,
            "getCursorRow is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Move the cursor to the desired row.
     */    
    public void setCursorRow(int row) throws JposException
    {
        throw new JposException (106,
            "setCursorRow is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns:  true if cursor update automatically when writing using the 
     * DisplayText method
     */
    public boolean getCursorUpdate() throws JposException
    {
        throw new JposException (106,
            "getCursorUpdate is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the state of cursor update
     */
    public void setCursorUpdate(boolean cursorUpdate) throws JposException
    {
        throw new JposException (106,
            "setCursorUpdate is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: the percentage brightness setting of the physical device
     */
    public int getDeviceBrightness() throws JposException
    {
        throw new JposException (106,
            "getDeviceBrightness is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the percentage brightness setting of the physical device
     */
    public void setDeviceBrightness(int brightness) throws JposException
    {
        throw new JposException (106,
            "getDeviceBrightness is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: The number of descriptors supported by the device.
     */
    public int getDeviceDescriptors() throws JposException
    {
        throw new JposException (106,
            "getDeviceDescriptors is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns: the number of windows supported by the display.
     */
    public int getDeviceWindows() throws JposException
    {
        throw new JposException (106,
            "getDeviceWindows is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Get the intercharacter wait in milliseconds.
     */
    public int getInterCharacterWait() throws JposException
    {
        throw new JposException (106,
            "getInterCharacterWait is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the intercharacter wait in milliseconds.
     */
    public void setInterCharacterWait(int interCharacterWait) 
    throws JposException
    {
        throw new JposException (106,
            "setInterCharacterWait is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns the format of the marquee.
     */
    public int getMarqueeFormat() throws JposException
    {
        throw new JposException (106,
            "getMarqueeFormat is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the format of the marquee. 
     */
    public void setMarqueeFormat(int format) throws JposException
    {
        throw new JposException (106,
            "setMarqueeFormat is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns the marquee wait time.
     */
    public int getMarqueeRepeatWait() throws JposException
    {
        throw new JposException (106,
            "getMarqueeRepeatWait is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the marquee wait time. 
     */
    public void setMarqueeRepeatWait(int repeatWait) throws JposException
    {
        throw new JposException (106,
            "MarqueeRepeatWait is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns the marquee scrolling type.
     */
    public int getMarqueeType() throws JposException
    {
        throw new JposException (106,
            "MarqueeType is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the marquee scrolling type.
     */
    public void setMarqueeType(int type) throws JposException
    {
        throw new JposException (106,
            "MarqueeType is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns the marquee unit wait.
     */
    public int getMarqueeUnitWait() throws JposException
    {
        throw new JposException (106,
            "MarqueeUnitWait is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the marquee unit wait.
     */
    public void setMarqueeUnitWait(int unitWait) throws JposException
    {
        throw new JposException (106,
            "MarqueeUnitWait is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Returns the blink rate.
     */
    public int getBlinkRate() throws JposException
    {
        throw new JposException (106,
            "getBlinkRate is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Sets the blink rate.
     */ 
    public void setBlinkRate(int blinkRate) throws JposException
    {
        throw new JposException (106,
            "setBlinkRate is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Get the cursor type.
     */
    public int getCursorType() throws JposException
    {
        throw new JposException (106,
            "getCursorType is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Set the cursor type.
     */
    public void setCursorType(int cursorType) throws JposException
    {
        throw new JposException (106,
            "setCursorType is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Get the list of custom glyphs.
     */    
    public String getCustomGlyphList() throws JposException
    {
        throw new JposException (106,
            "getCustomGlyphList is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Get the glyph height.
     */
    public int getGlyphHeight() throws JposException
    {
        throw new JposException (106,
            "getGlyphHeight is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Get the glyph width.
     */
    public int getGlyphWidth() throws JposException
    {
        throw new JposException (106,
            "getGlyphWidth is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called by "clear descriptors" to clear the number of descriptors
     * supported by the device.
     */
    public void clearDescriptors() throws JposException
    {
        throw new JposException (106,
            "clearDescriptors is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Method called to create a window.
     */
    public void createWindow(int viewportRow, int viewportColumn, 
    int viewportHeight, int viewportWidth, int windowHeight, int windowWidth)
    throws JposException
    {
        throw new JposException (106,
            "createWindow is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to destroy a window.
     */
    public void destroyWindow() throws JposException
    {
        throw new JposException (106,
            "destroyWindow is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to display the text at the cursor row and column.
     */
    public void displayTextAt(int row, int column, String data, int attribute) 
    throws JposException
    {
        // Text cannot be placed at a given row and column. displayText is the only way to write
        // text, and the data string itself must carry any layout.
        throw new JposException (106,
            "displayTextAt is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to update the display to the passed in window.
     */
    public void refreshWindow(int window) throws JposException
    {
        throw new JposException (106,
            "refreshWindow is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to scroll the text.
     */
    public void scrollText(int direction, int units) throws JposException
    {
        throw new JposException (106,
            "scrollText is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to set a descriptor.
     */
    public void setDescriptor(int descriptor, int attribute)
    throws JposException
    {
        throw new JposException (106,
            "setDescriptor is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to read the character at the cursor.
     */
    public void readCharacterAtCursor(int[] fields)
    throws JposException
    {
        throw new JposException (106,
            "readCharacterAtCursor is not supported by the "+
            m_deviceServiceDescription);
    }

    /**
     * Method called to define the custom glyphs.
     */
    public void defineGlyph(int glyph, byte[] bitmap)
    throws JposException
    {
        throw new JposException (106,
            "defineGlyph is not supported by the "+
            m_deviceServiceDescription);
    }
    
    /**
     * Method called to handle unsolicited message event.
     */
    public void handleEvent(RouterMessage message)
    {}

    /**
     * Method called by the service when a DirectIO event fires.
     */
    public void FireDirectIOEvent(RouterMessage message)
    {}
            
    /**
     * Method called by the service when a StatusUpdate event fires.
     */
    public void FireStatusUpdateEvent(RouterMessage message)
    {}
            
    /**
     * Method called by the service when a Data event fires.
     */
    public void FireDataEvent(RouterMessage message)
    {}
            
    /**
     * Method called by the service when a Error event fires.
     */
    public void FireErrorEvent(RouterMessage message)
    {}
            
    /**
     * Method called by the service when a OutputComplete event fires.
     */
    public void FireOutputCompleteEvent(RouterMessage message)
    {}
}
