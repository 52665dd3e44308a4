/*
 * Writes text to the device's display and reports a fixed 8-column, 1-row layout for the standard
 * JavaPOS LineDisplay interface. Both write paths, displayText and clearText, first pass the
 * inherited okToProceed(CHKLVL_FULL) check and then send a command string starting with "Z2"
 * through the inherited sendDeviceCommand. Any failure in either step is raised as JPOS_E_FAILURE.
 * The capability getters report the optional display features as absent, and the matching
 * properties and methods throw JPOS_E_ILLEGAL. The event callbacks required by DeviceEventHandler
 * all return at once, so this service never raises JavaPOS events.
 */
package com.solralio.javapos.services.pp201;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.LineDisplayService16;

/**
 * DeviceEventHandler is implemented only to satisfy the base class wiring; every handler method
 * below is empty.
 */
public class LineDisplayService extends DeviceService implements LineDisplayService16, DeviceEventHandler 
{
	// member variables	
	private int m_columns = 8;
	/**
	 * m_rows and m_columns are never written after construction. Their values feed both the
	 * logical getters (getRows, getColumns) and the device getters (getDeviceRows,
	 * getDeviceColumns), so a caller always sees 1 x 8 for both.
	 */
	private int m_rows = 1;
	
	/**
	 * Constructor
	 */
	public LineDisplayService()
	{
		// set private variables
		m_method = "LineDisp_SO";
		// The listener ID tells this service apart in the shared device state; the keyboard
		// service uses 2. This service never claims the active listener itself.
		m_nListenerID = 4;
		m_deviceServiceDescription = "com.solralio.javapos.services.pp1000.LineDisplayService";
		m_physicalDeviceDescription = "SolraLio PINpad 1000 device.";
		m_physicalDeviceName = "PINpad 1000";
		m_deviceServiceVersion = 1006000;
		// Registers this object as the inherited event handler. Since the handler methods here do
		// nothing, any message routed to this service is dropped.
		m_eventHandler = this;
		
		VFLog.log(m_method, 4, "Opening service object - " + m_deviceServiceDescription);
	}

	/**
     * Returns the power reporting capability of the Service (PWR_REPORT_NONE in this case)
     * @return 0, means PWR_REPORT_NONE
     */
    public int getCapPowerReporting() throws JposException 
    {
    	// Matches getPowerState and getPowerNotify: no power reporting, so the power state is
    	// never known.
    	return JposConst.JPOS_PR_NONE;
    }
    
    /**
     * Gets the device power notification (not supported)
     * @return the device power notification
     */
    public int getPowerNotify() throws JposException
    {
    	return JposConst.JPOS_PN_DISABLED;
    }
    
    /**
	 * Sets the device power notification - not supported
	 * @param powerNotify - not supported
	 */ 
    public void setPowerNotify(int powerNotify) throws JposException
    {
    	 // Throws for every value, including the disabled value that getPowerNotify returns, so
    	 // PowerNotify can only stay disabled.
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify is not supported by the " + m_deviceServiceDescription);
    }

    /**
     * LineDisplay does not report its own power state 
     * @return ALWAYS JPOS_PS_UNKNOWN
     */
    public int getPowerState() throws JposException
    {
    	return JposConst.JPOS_PS_UNKNOWN;
    }

    /**
     * The attribute argument is ignored, so blinking and other attributes have no effect.
     */
    public void displayText(String str, int attr) throws JposException 
    {
		// check state and initiate informed consent 		
		if (!okToProceed(CHKLVL_FULL)) 
		{
			// okToProceed returning false means the device is not in a usable state (for example
			// closed, unclaimed or disabled), and nothing is sent.
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to write to device.");
		}
		
		// prepend command "Z2" to display characters at current cursor position
		String strCmndMsg = ("Z2" + str).toUpperCase();

		// issue a synchronous device write request
		try 
		{
			// This write is synchronous: the method returns only after sendDeviceCommand returns,
			// and no OutputCompleteEvent follows.
			sendDeviceCommand(strCmndMsg);
		}
		catch(Exception jpe)
		{
			// Every exception from the send, checked or unchecked, is wrapped so that callers only
			// see JposException; the original is kept as the cause.
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to write to device.", jpe);
		}
    }
    
    /**
     * Uses the same state check and error handling as displayText, but builds the command from raw
     * bytes.
     */
    public void clearText() throws JposException 
    {
		// check state and initiate informed consent 		
		if (!okToProceed(CHKLVL_FULL)) 
		{
			throw new JposException(JposConst.JPOS_E_FAILURE,	"Unable to write to device.");
		}

		// issue a synchronous device write request
    	byte[] btCmndMsg = new byte[3];     	
    	// The command is "Z2" plus one control byte, 0x1A. This byte cannot be written as a plain
    	// string literal the way displayText's text is.
    	btCmndMsg[0] = 'Z';
    	btCmndMsg[1] = '2';
    	btCmndMsg[2] = 0x1A;
    	try 
		{
    		// new String(byte[]) decodes with the platform default charset. All three bytes are
    		// below 0x80, so they keep their values under the usual ASCII-compatible charsets.
    		sendDeviceCommand(new String(btCmndMsg));
		}
		catch(Exception jpe)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to write to device.", jpe);
		}
    	
    } 
    
    /**
     * Every command is accepted and ignored; lData and vDataObj are left unchanged and no
     * exception is thrown.
     */
    public void directIO(int nCommand, int[] lData, Object vDataObj) throws JposException 
    {
    	return;
    }
      
    public int getCapBlink() throws JposException 
    {
    	// Reports no blinking, which is consistent with getBlinkRate and setBlinkRate throwing.
    	return jpos.LineDisplayConst.DISP_CB_NOBLINK;
    } 
      
    public boolean getCapBrightness() throws JposException 
    {
    	return false;
    }
     
    public int getCapCharacterSet() throws JposException 
    {
    	// Must stay equal to the value getCharacterSet returns, since the character set cannot be
    	// changed.
    	return 998; // ASCII character set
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
    	// Reports cursor type 1, although getCursorType and setCursorType below both throw.
    	return 1; // fixed cursor
    }
  
    public boolean getCapCustomGlyph() throws JposException 
    {
    	return false;
    }
  
    /**
     * 0 reports no read-back support; readCharacterAtCursor throws accordingly.
     */
    public int getCapReadBack() throws JposException 
    {
    	return 0;
    }
  
    /**
     * 0 reports no reverse-video support; displayText ignores attributes anyway.
     */
    public int getCapReverse() throws JposException 
    {
    	return 0;
    }
  
    public int getRows() throws JposException 
    {
    	return m_rows;
    }
  
    public int getColumns() throws JposException 
    {
    	return m_columns;
    }
  
    /**
     * The device size and the window size are the same because only the single device window
     * exists; createWindow throws.
     */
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
    	return 998; // ASCII character set
     }
    
    /**
     * Throws for every value, so the character set stays fixed at the value getCharacterSet
     * returns.
     */
    public void setCharacterSet(int nNewValue) throws JposException 
    { 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCharacterSet is not supported by the " + m_deviceServiceDescription);
     }
    
    public String getCharacterSetList() throws JposException 
    { 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCharacterSet is not supported by the " + m_deviceServiceDescription);
     }
    
     /**
      * From here through defineGlyph, each property getter, setter and method throws
      * JPOS_E_ILLEGAL without checking device state or arguments. A caller gets the same error
      * whether or not the device is open or enabled.
      */
     public int getCurrentWindow() throws JposException 
     { 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "getCurrentWindow is not supported by the " + m_deviceServiceDescription);
     }
     /**
      * Window 0 is the only window, so selecting another is refused outright.
      */
     public void setCurrentWindow(int nNewValue) throws JposException 
     { 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCurrentWindow is not supported by the " + m_deviceServiceDescription);
     }
     public int getCursorColumn() throws JposException 
     { 
       	throw new JposException(JposConst.JPOS_E_ILLEGAL, "getCursorColumn is not supported by the " + m_deviceServiceDescription);
     }
     /**
      * The cursor position cannot be set or read; displayText always writes at the device's own
      * current position.
      */
     public void setCursorColumn(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCursorColumn is not supported by the " + m_deviceServiceDescription);
     }
     public int getCursorRow() throws JposException 
     {
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getCursorRow is not supported by the " + m_deviceServiceDescription);
     }
     public void setCursorRow(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCursorRow is not supported by the " + m_deviceServiceDescription);
     }
     public boolean getCursorUpdate() throws JposException 
     { 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "getCursorUpdate is not supported by the " + m_deviceServiceDescription);
     }
     public void setCursorUpdate(boolean bNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCursorUpdate is not supported by the " + m_deviceServiceDescription);
     }
     public int getDeviceBrightness() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getDeviceBrightness is not supported by the " + m_deviceServiceDescription);
     }
     public void setDeviceBrightness(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getDeviceBrightness is not supported by the " + m_deviceServiceDescription);
     }
     public int getDeviceDescriptors() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getDeviceDescriptors is not supported by the " + m_deviceServiceDescription);
     }
     
     public int getDeviceWindows() throws JposException 
    { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getDeviceWindows is not supported by the " + m_deviceServiceDescription);
     }
     public int getInterCharacterWait() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getInterCharacterWait is not supported by the " + m_deviceServiceDescription);
     }
     public void setInterCharacterWait(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setInterCharacterWait is not supported by the " + m_deviceServiceDescription);
     }
     public int getMarqueeFormat() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getMarqueeFormat is not supported by the " + m_deviceServiceDescription);
     }
     public void setMarqueeFormat(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setMarqueeFormat is not supported by the " + m_deviceServiceDescription);
     }
     public int getMarqueeRepeatWait() throws JposException 
     { 
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, "getMarqueeRepeatWait is not supported by the " + m_deviceServiceDescription);
     }
     public void setMarqueeRepeatWait(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "MarqueeRepeatWait is not supported by the " + m_deviceServiceDescription);
     }
     public int getMarqueeType() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "MarqueeType is not supported by the " + m_deviceServiceDescription);
     }
     public void setMarqueeType(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "MarqueeType is not supported by the " + m_deviceServiceDescription);
     }
     public int getMarqueeUnitWait() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "MarqueeUnitWait is not supported by the " + m_deviceServiceDescription);
     }
     public void setMarqueeUnitWait(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "MarqueeUnitWait is not supported by the " + m_deviceServiceDescription);
     }
     public int getBlinkRate() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getBlinkRate is not supported by the " + m_deviceServiceDescription);
     }
     public void setBlinkRate(int nNewValue) throws JposException 
     {
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setBlinkRate is not supported by the " + m_deviceServiceDescription);
      }
     public int getCursorType() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getCursorType is not supported by the " + m_deviceServiceDescription);
     }
     public void setCursorType(int nNewValue) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCursorType is not supported by the " + m_deviceServiceDescription);
     }
     public String getCustomGlyphList() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getCustomGlyphList is not supported by the " + m_deviceServiceDescription);
     }
     public int getGlyphHeight() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getGlyphHeight is not supported by the " + m_deviceServiceDescription);
     }
     public int getGlyphWidth() throws JposException 
     {
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "getGlyphWidth is not supported by the " + m_deviceServiceDescription);
     }
     public void clearDescriptors() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "clearDescriptors is not supported by the " + m_deviceServiceDescription);
     }
     public void createWindow(int nViewportRow, int nViewportColumn, int nViewportHeight, int nViewportWidth, int nWindowHeight, int nWindowWidth) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "createWindow is not supported by the " + m_deviceServiceDescription);
     }
     public void destroyWindow() throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "destroyWindow is not supported by the " + m_deviceServiceDescription);
     }
     /**
      * Positioned output is refused; callers must use displayText, which writes at the current
      * cursor position.
      */
     public void displayTextAt(int nRow, int nColumn, String sData, int nAttribute) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "displayTextAt is not supported by the " + m_deviceServiceDescription);
     }
     public void refreshWindow(int nWindow) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "refreshWindow is not supported by the " + m_deviceServiceDescription);
     }
     /**
      * Text cannot scroll. A string longer than the eight reported columns is still sent whole by
      * displayText.
      */
     public void scrollText(int nDirection, int nUnitsToScroll) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "scrollText is not supported by the " + m_deviceServiceDescription);
     }
     public void setDescriptor(int nDescriptor, int nAttribute) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setDescriptor is not supported by the " + m_deviceServiceDescription);
     }
     
     public void readCharacterAtCursor(int[] character) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "readCharacterAtCursor is not supported by the " + m_deviceServiceDescription);
     }
     public void defineGlyph(int glyphCode, byte[] glyphData) throws JposException 
     { 
    	 throw new JposException(JposConst.JPOS_E_ILLEGAL, "defineGlyph is not supported by the " + m_deviceServiceDescription);
     }
	 
     /**
      * Returns without reading msg, so data arriving for this listener is discarded and no event
      * is queued.
      */
     public void handleEvent(RouterMessage msg)
	{
		return;
	}

	/**
	 * Each Fire method is empty, so even if the event thread dispatches a message here, no
	 * listener of the control is notified.
	 */
	public void FireDataEvent(RouterMessage msg) 
	{
		return;
	}

	/**
	 * No ErrorEvent is ever fired; write failures reach the caller only as exceptions from
	 * displayText and clearText.
	 */
	public void FireErrorEvent(RouterMessage msg) 
	{
		return;
	}

	public void FireDirectIOEvent(RouterMessage msg) 
	{
		return;
	}

	/**
	 * Writes are synchronous, so no output ID is issued and nothing is completed here.
	 */
	public void FireOutputCompleteEvent(RouterMessage msg) {
		return;
	}

	/**
	 * No status updates are raised, in line with power reporting being none.
	 */
	public void FireStatusUpdateEvent(RouterMessage msg) {
		return;
	}
}
