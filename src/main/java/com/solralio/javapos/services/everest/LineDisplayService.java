/*
 * Runs a JavaPOS line display service for the Everest device with a fixed two-row, sixteen-column
 * layout. displayText and clearText are the only methods that write to the device; both check the
 * full access level first and send a string that starts with "Z2". Capability getters report fixed
 * values, and most properties and methods that are not supported throw JposException code 106 with
 * a message naming the member. directIO, handleEvent and the Fire methods are empty, so routed
 * messages never reach the application as events.
 */
package com.solralio.javapos.services.everest;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;

import jpos.JposException;
import jpos.services.LineDisplayService16;

/**
 *  Line display device service for the SolraLio Everest device.
 */
public class LineDisplayService extends DeviceService implements LineDisplayService16, DeviceEventHandler {
    /**
     * Number of Columns returned by the display
     */
    private int m_columns = 16;

    /**
     * Number of Rows returned by the display
     */
    private int m_rows = 2;

    /**
     * Constructor for the Service Object
     */
    public LineDisplayService() {
        // The base constructor runs first; the fields set below then override its values for this
        // device.
        super();

        // Assign a tracing prefix
        m_method = "LineDisp_SO";

        // Assign a unique listener ID 
        m_nListenerID = 4;

        // Assign Device Service description
        m_deviceServiceDescription = "com.solralio.javapos.services.everest.LineDisplayService";

        // Assign physical device description
        m_physicalDeviceDescription = "SolraLio Everest multipayment device.";

        // Assign physical device name
        m_physicalDeviceName = "Everest";

        // Assign device service version
        m_deviceServiceVersion = 1006000;

        //connect message dispatcher and device service together
        m_eventHandler = (DeviceEventHandler) this;

        // Log creation of object
        VFLog.log(m_method, 4, new StringBuffer().append("Opening service object - ").append(m_deviceServiceDescription).toString());
    }

    public int getCapPowerReporting() throws JposException {
        // No power reporting: capability and notify both report 0, and setPowerNotify rejects
        // every value.
        return 0;
    }

    public int getPowerNotify() throws JposException {
        return 0;
    }

    public void setPowerNotify(int powerNotify) throws JposException {
        // Throws for any argument, including 0, the value getPowerNotify reports.
        throw new JposException(106, new StringBuffer().append("setPowerNotify is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getPowerState() throws JposException {
        // Fixed at 2000 whatever the device state is; the MICR service returns the same number as
        // 0x7d0.
        return 2000;
    }

    /**
     * Accepts any command id and data and does nothing; it does not throw, unlike the methods
     * below that are not supported.
     */
    public void directIO(int command, int[] data, Object object) throws JposException {
    }

    public int getCapBlink() throws JposException {
        // Blink, brightness, descriptors, marquees and inter-character wait are reported as
        // absent, which matches the methods below that throw.
        return 0;
    }

    public boolean getCapBrightness() throws JposException {
        return false;
    }

    public int getCapCharacterSet() throws JposException {
        // Matches getCharacterSet; setCharacterSet always throws, so the set cannot change from
        // 998.
        return 998;
    }

    public boolean getCapDescriptors() throws JposException {
        return false;
    }

    public boolean getCapHMarquee() throws JposException {
        return false;
    }

    public boolean getCapICharWait() throws JposException {
        return false;
    }

    public boolean getCapVMarquee() throws JposException {
        return false;
    }




    public boolean getCapBlinkRate() throws JposException {
        return false;
    }

    public int getCapCursorType() throws JposException {
        // Reports cursor type 1, yet getCursorType and setCursorType both throw.
        return 1;
    }

    public boolean getCapCustomGlyph() throws JposException {
        return false;
    }

    public int getCapReadBack() throws JposException {
        // Read-back and reverse both report 0, and readCharacterAtCursor throws.
        return 0;
    }


    public int getCapReverse() throws JposException {
        return 0;
    }


    public int getRows() throws JposException {
        // Rows and columns come from the two fields, which nothing in the class changes, so
        // logical and device geometry are always 2 by 16.
        return m_rows;
    }

    public int getColumns() throws JposException {
        return m_columns;
    }

    public int getDeviceColumns() throws JposException {
        return m_columns;
    }

    public int getDeviceRows() throws JposException {
        return m_rows;
    }

    public int getCharacterSet() throws JposException {
        return 998;
    }

    public void setCharacterSet(int characterSet) throws JposException {
        // Throws whatever value is passed, including 998.
        throw new JposException(106, new StringBuffer().append("setCharacterSet is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public String getCharacterSetList() throws JposException {
        // The character set list is not available; callers should rely on getCharacterSet.
        throw new JposException(106, new StringBuffer().append("setCharacterSet is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getCurrentWindow() throws JposException {
        // Window, cursor, brightness, descriptor, marquee and inter-character wait properties all
        // throw code 106, in both their get and set forms.
        throw new JposException(106, new StringBuffer().append("getCurrentWindow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setCurrentWindow(int window) throws JposException {
        throw new JposException(106, new StringBuffer().append("setCurrentWindow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getCursorColumn() throws JposException {
        throw new JposException(106, new StringBuffer().append("getCursorColumn is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setCursorColumn(int column) throws JposException {
        throw new JposException(106, new StringBuffer().append("setCursorColumn is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getCursorRow() throws JposException {
        throw new JposException(106, new StringBuffer().append("getCursorRow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setCursorRow(int row) throws JposException {
        throw new JposException(106, new StringBuffer().append("setCursorRow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public boolean getCursorUpdate() throws JposException {
        throw new JposException(106, new StringBuffer().append("getCursorUpdate is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setCursorUpdate(boolean cursorUpdate) throws JposException {
        throw new JposException(106, new StringBuffer().append("setCursorUpdate is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getDeviceBrightness() throws JposException {
        throw new JposException(106, new StringBuffer().append("getDeviceBrightness is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setDeviceBrightness(int brightness) throws JposException {
        throw new JposException(106, new StringBuffer().append("getDeviceBrightness is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getDeviceDescriptors() throws JposException {
        throw new JposException(106, new StringBuffer().append("getDeviceDescriptors is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getDeviceWindows() throws JposException {
        throw new JposException(106, new StringBuffer().append("getDeviceWindows is not supported by the ").append(m_deviceServiceDescription).toString());
    }


    public int getInterCharacterWait() throws JposException {
        throw new JposException(106, new StringBuffer().append("getInterCharacterWait is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setInterCharacterWait(int wait) throws JposException {
        throw new JposException(106, new StringBuffer().append("setInterCharacterWait is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getMarqueeFormat() throws JposException {
        throw new JposException(106, new StringBuffer().append("getMarqueeFormat is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setMarqueeFormat(int format) throws JposException {
        throw new JposException(106, new StringBuffer().append("setMarqueeFormat is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getMarqueeRepeatWait() throws JposException {
        throw new JposException(106, new StringBuffer().append("getMarqueeRepeatWait is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setMarqueeRepeatWait(int wait) throws JposException {
        throw new JposException(106, new StringBuffer().append("MarqueeRepeatWait is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getMarqueeType() throws JposException {
        throw new JposException(106, new StringBuffer().append("MarqueeType is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setMarqueeType(int type) throws JposException {
        throw new JposException(106, new StringBuffer().append("MarqueeType is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getMarqueeUnitWait() throws JposException {
        throw new JposException(106, new StringBuffer().append("MarqueeUnitWait is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setMarqueeUnitWait(int wait) throws JposException {
        throw new JposException(106, new StringBuffer().append("MarqueeUnitWait is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    //    Properties that are not implemented by this device service
    public int getBlinkRate() throws JposException {
        // Blink rate and cursor type throw on both read and write.
        throw new JposException(106, new StringBuffer().append("getBlinkRate is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setBlinkRate(int rate) throws JposException {
        throw new JposException(106, new StringBuffer().append("setBlinkRate is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getCursorType() throws JposException {
        throw new JposException(106, new StringBuffer().append("getCursorType is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setCursorType(int type) throws JposException {
        throw new JposException(106, new StringBuffer().append("setCursorType is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    /**
     *  Methods that are not implemented by this device service
     */

    public String getCustomGlyphList() throws JposException {
        // Glyph queries throw, matching getCapCustomGlyph returning false.
        throw new JposException(106, new StringBuffer().append("getCustomGlyphList is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getGlyphHeight() throws JposException {
        throw new JposException(106, new StringBuffer().append("getGlyphHeight is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public int getGlyphWidth() throws JposException {
        throw new JposException(106, new StringBuffer().append("getGlyphWidth is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    /**
     *  Methods that are not implemented by this device service
     */

    public void clearDescriptors() throws JposException {
        // Window, descriptor, scroll and read-back methods throw before looking at their
        // arguments.
        throw new JposException(106, new StringBuffer().append("clearDescriptors is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth) throws JposException {
        throw new JposException(106, new StringBuffer().append("createWindow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void destroyWindow() throws JposException {
        throw new JposException(106, new StringBuffer().append("destroyWindow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void refreshWindow(int window) throws JposException {
        throw new JposException(106, new StringBuffer().append("refreshWindow is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void scrollText(int direction, int units) throws JposException {
        throw new JposException(106, new StringBuffer().append("scrollText is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void setDescriptor(int descriptor, int attribute) throws JposException {
        throw new JposException(106, new StringBuffer().append("setDescriptor is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void readCharacterAtCursor(int[] character) throws JposException {
        throw new JposException(106, new StringBuffer().append("readCharacterAtCursor is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    /**
     *  Methods that are not implemented by this device service
     */

    public void defineGlyph(int glyphCode, byte[] glyph) throws JposException {
        // Only displayText and clearText below do real work; glyph definition and positioned text
        // throw.
        throw new JposException(106, new StringBuffer().append("defineGlyph is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void displayTextAt(int row, int column, String data, int attribute) throws JposException {
        throw new JposException(106, new StringBuffer().append("displayTextAt is not supported by the ").append(m_deviceServiceDescription).toString());
    }

    public void displayText(String text, int attr) throws JposException {
        // If the check fails, code 111 is thrown before anything is sent. Otherwise "Z2" is put
        // before the text with no length check and no carriage return; for example "TOTAL 5.00" is
        // sent as "Z2TOTAL 5.00", and a null text becomes "Z2null".
        if (!okToProceed(CHKLVL_FULL))
            throw new JposException(111, "Unable to write to device.");
        String strPrefix = "Z2";
        String strCommand = new StringBuffer().append(strPrefix).append(text).toString();
        try {
            sendDeviceCommand(strCommand);
        } catch (Exception e) {
            // The send error is kept as the cause here; clearText throws the same message without
            // a cause.
            throw new JposException(111, "Unable to write to device.", e);
        }
    }

    /**
     *  Clears the display
     */
    public void clearText()
            throws JposException {
        if (!okToProceed(CHKLVL_FULL))
            throw new JposException(111, "Unable to write to device.");
        // The same "Z2" prefix as displayText, followed by the single byte 0x1A, three bytes in
        // all.
        byte[] bData = new byte[3];
        bData[0] = (byte) 'Z';
        bData[1] = (byte) '2';
        bData[2] = 0x1A;
        String strCommand = new String(bData);
        try {
            sendDeviceCommand(strCommand);
        } catch (Exception e) {
            throw new JposException(111, "Unable to write to device.");
        }
    }

    /**
     *  Handles a message routed to this device service; the line display
     *  does not process any messages.
     */
    public void handleEvent(RouterMessage routermessage) {
    }

    /**
     * Direct IO, status, data, error and output-complete calls are all ignored, so no events reach
     * the application.
     */
    public void FireDirectIOEvent(RouterMessage routermessage) {
    }


    public void FireStatusUpdateEvent(RouterMessage routermessage) {
    }



    public void FireDataEvent(RouterMessage routermessage) {
    }

    public void FireErrorEvent(RouterMessage routermessage) {
    }

    public void FireOutputCompleteEvent(RouterMessage routermessage) {
    }

}
