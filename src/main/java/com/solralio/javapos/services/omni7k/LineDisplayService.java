package com.solralio.javapos.services.omni7k;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService16;

public class LineDisplayService extends DeviceService 
implements LineDisplayService16, DeviceEventHandler
{
   
   /**
     * Sets the common base class data members for this
     * device service.
     */
   public LineDisplayService()
    {
        //      Set unique device service instance paramters.
    m_method = "LineDisp_SO";            // for logging
    // The listener ID handleEvent logs and passes to releaseActiveListener, so it has to match the
    // ID this service is registered under.
    m_nListenerID = 5;
    m_deviceServiceDescription= "com.solralio.javapos.services.omni7k.LineDisplayService";
    m_physicalDeviceDescription= "SolraLio OMNI7xxx multipayment device.";
    m_physicalDeviceName= "OMNI7K";
    m_deviceServiceVersion= 1006000;
    // DeviceService sends router events to m_eventHandler. Pointing it at this object makes
    // handleEvent and the Fire*Event methods below receive them.
    m_eventHandler = this;      //  no subclass, it can be this object.

    // This is logged on every construction, so the log shows one line per service object created,
    // not one per open.
    VFLog.log(m_method,4,"JavaPOS driver version: " +
        Version.getVersionString() + " - Opening service object - " +
        m_deviceServiceDescription);
    }
      
    /** Sets serviceType to DISPLAYSERVICE unless the entry holds an
     * empty serviceType.
     *@see jpos.BaseService#open
     */
    public void open(String logicalName, EventCallbacks callbacks) 
        throws JposException
    {
        // serviceType is written whenever it is missing or holds at least one character. An entry
        // that already carries an empty serviceType is the only case left as it is.
        if (!m_jposEntry.hasPropertyWithName("serviceType") ||
                ((String)m_jposEntry.getPropertyValue("serviceType")).
                    length() >= 1)
        {
            m_jposEntry.addProperty("serviceType", PropertiesAdmin.
                DISPLAYSERVICE);
        }
        // The entry is changed before super.open so the base open sees the serviceType chosen
        // above.
        super.open(logicalName, callbacks);
    }
    
   //--------------------- JavaPOS Common Properties --------------------//
    /** 
     *  <b>not supported </b><br>
     */
    public int getCapPowerReporting()
        throws JposException
    {
        // Power reporting is fixed at none. Callers see the same value in every device state.
        return (JPOS_PR_NONE);
    }
  /** 
   *  <b>not supported </b><br>
   */
   public int getPowerNotify()
        throws JposException
    {
        // PowerNotify always reads disabled, which matches setPowerNotify refusing any change.
        return (JPOS_PN_DISABLED);
    }
   /** 
     *  <b>not supported </b><br>
     */
   public void setPowerNotify(int power) 
        throws JposException
    {
        // Every value is refused, including JPOS_PN_DISABLED, the one getPowerNotify already
        // reports.
        throw new JposException(JPOS_E_ILLEGAL, "setPowerNotify is " +
          "not supported by the "+ m_deviceServiceDescription);
    }
   /** 
     *  @return <b>JPOS_PS_UNKNOWN</b>, power reporting is not supported.
     *  @exception JposException
     */
   public int getPowerState()
        throws JposException
    {
        return (JPOS_PS_UNKNOWN);
    }

 // ------------------ jpos.Display methods ------------------------------
 
  /** 
     * Writes a single text string to the display.
     * @param data the text to be displayed
     * @param attribute ignored.
     * @exception JposException, if the device is not ready or data cannot
     * be delivered to the device.
     */
  public void displayText(String data, int attribute) throws JposException
    {
        // validate setting
    if (!okToProceed(CHKLVL_FULL))
      { // not open, claimed/not claimed or disabled/not enabled
      // okToProceed(CHKLVL_FULL) must pass before any command is sent. Otherwise the call fails
      // with JPOS_E_FAILURE and nothing reaches the device.
      throw new JposException(JPOS_E_FAILURE, "Unable to write to device.");
      }
    // The display command is the two-character prefix followed directly by the text, with no
    // length field or terminator added here.
    String s = "Z2";
    // String concatenation turns a null data into the four letters "null", and an empty data sends
    // the prefix alone. The attribute argument is never used.
    s = s + data;
    try
      {
      // Any failure while sending is wrapped in a JposException with JPOS_E_FAILURE, and the
      // original exception is kept as the cause.
      sendDeviceCommand(s);
      }
    catch (Exception x)
      {
      throw new JposException(JPOS_E_FAILURE, "Unable to write to device.", x);
      }
    }
   /** 
  * Sends the command that clears the display.
  */
   public void clearText()
        throws JposException
    {
        // validate setting
    if (!okToProceed(CHKLVL_FULL))
      { // not open, claimed/not claimed or disabled/not enabled
      // This is the same readiness check as displayText, so clearing needs the same device state
      // as writing.
      throw new JposException(JPOS_E_FAILURE, "Unable to write to device.");
      }
    // The clear command starts with the same two bytes as the displayText prefix and ends with one
    // extra control byte.
    byte [] data = new byte [] {0x5A, 0x32, 0x1a};      
    try
      {
      // The bytes are turned into a String with the platform default charset, because
      // sendDeviceCommand takes text.
      sendDeviceCommand(new String(data));
      }
    catch (Exception x)
      {
      throw new JposException(JPOS_E_FAILURE, "Unable to write to device.", x);
      }
    }
 

  /**
   * directIO only checks that object is present before handing everything to
   * DeviceService.directIO.
   */
  public void directIO(int command, int[] data, Object object)
        throws JposException
    {
        //validate args
        if ((String)object == null)
        {
            // The error message reads data[0], so building it throws if data is null or empty.
            throw new JposException (
                JPOS_E_FAILURE,
                "directIO: invalid parameter(s): command=["
                    + command
                    + "], "
                    + "data[0]=["
                    + data[0]
                    + "], "
                    + "object =["
                    + object
                    + "]");

        }
        else
        {
            // With a non-null object, command, data and object go to the base class unchanged.
            super.directIO(command, data, object);
        }
     
           
    }
    
  /** 
      * <b></b> not supported<br>
  */   
   public int getCapBlink()
        throws JposException
    {
        return (0);
    }
   /** 
  * <b></b>  not suppported<br>
    */
   public boolean getCapBrightness()
        throws JposException
    {
        return (false);
    }
   /** 
     *  @return 998, ASCII character set
     *  @exception JposException
    */
   public int getCapCharacterSet()
        throws JposException
    {
        // Reports character set 998. getCharacterSet returns the same fixed value, and
        // setCharacterSet refuses any change.
        return (998);
    }
   /** 
  * <b></b>  not supported<br>
     */
   public boolean getCapDescriptors()
        throws JposException
    {
        return (false);
    }
 
   /** 
   * "Get the capability to perform horizontal marquee display on the device".
     * <br> NOT supported.
      */   
   public boolean getCapHMarquee()
        throws JposException
    {
        return (false);
    }
   /** 
      * "Get the capability to use an inter-character wait".
     * <br> NOT supported.
     */
   public boolean getCapICharWait()
        throws JposException
    {
        return (false);
    }
   /** 
      * "Get the capability to perform vertical marquee display on the device".
     * <br> NOT supported.
    */ 
   public boolean getCapVMarquee()
        throws JposException
    {
        return (false);
    }

    /** 
       * "Get the capability to change the blink rate".
       * @return false, the OMNI7K does not support variable blink rates. 
       * @exception JposException
       */
    public boolean getCapBlinkRate()
    throws JposException
    {
    	return false;
    }
    
    /** 
       * "Get the capability to use the predefined cursor types".
       * @return 1
       * @exception JposException
       */
    public int getCapCursorType()
    throws JposException
    {
    	// This is the only capability in this group that reports a nonzero value. getCursorType
    	// and setCursorType still throw JPOS_E_ILLEGAL.
    	return (1);
    }

    /** "Get the capability to use user-defined special glyphs".
       * <br> NOT supported.
       * @exception JposException
       */
    public boolean getCapCustomGlyph()
    throws JposException
    {
    	return (false);
    }

    /** 
      * "Get the capability to read the characters being displayed."
      * <br>The OMNI7K cannot read display character data.
       * @exception JposException
       */
    public int getCapReadBack()
    throws JposException
    {
    	return (0);
    }

    /** 
      * "Get the capability of using the reverse video attribute". 
      * <br> Reverse video is NOT supported.
    */
    public int getCapReverse()
    throws JposException
    {
    	return (0);
    }


 // -------------- base service overrides ------------------------------
 /** 
       * "Returns the number of rows of the display".
       * <br>
       * @return integer 4
       * @exception JposException
     */
   public int getRows()
        throws JposException {
            // Reads the m_rows field, which starts at 4. getDeviceRows returns the same field, so
            // the two can never differ.
            return m_rows;
    }
   /** 
       * "Returns the number of columns of the display".
       * <br>
       * @return integer 16
       * @exception JposException
     */
 public int getColumns()
        throws JposException {
            // Reads the m_columns field, which starts at 16. getDeviceColumns returns the same
            // field.
            return m_columns;
    }
   
    /** 
        * "Returns 16 for the OMNI7xxx".
      */
   public int getDeviceColumns()
        throws JposException {
            return m_columns;
    }
   
   /** 
        * "Returns 4 for the OMNI7xxx".
         */
    public int getDeviceRows()
        throws JposException {
            return m_rows;
    }
   /** 
   * <b>not supported</b><br>
   * Character set is a readonly property  (998)
   */
    public int getCharacterSet()
        throws JposException
    {
        return (998);
    }
   /** 
     * not supported. <br>
   * Character set is a readonly property. 
    */
   public void setCharacterSet(int cset) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setCharacterSet is " +
                "not supported by the "+ m_deviceServiceDescription);
    }
 // These devices do not support changing the character set.
    /** 
     * not supported. <br>
  * Character set is a readonly property. 
     */
    public String getCharacterSetList()
        throws JposException
    {
        // Reading the list throws JPOS_E_ILLEGAL instead of returning a single-entry list.
        throw new JposException(JPOS_E_ILLEGAL, "setCharacterSet is " +
           "not supported by the "+ m_deviceServiceDescription);
    }
    
 //------------------ jpos.services.LineDisplayService16 -----------------------------
  /** "Returns the number of the current window".
       * <br>NOT Supported.
       * @exception JposException
       */
    public int getCurrentWindow()
        throws JposException
    {
        // None of the window, cursor, marquee, brightness, glyph or descriptor properties below is
        // supported. Each one throws JPOS_E_ILLEGAL whatever state the device is in.
        throw new JposException(JPOS_E_ILLEGAL, "getCurrentWindow is not " +
           "supported by the "+ m_deviceServiceDescription);
    }
    
    /** "Set the current window".
       * <br> NOT Supported.
       * @param value the window number
       * @exception JposException
    */
   public void setCurrentWindow(int value) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setCurrentWindow is " +
            "not supported by the "+ m_deviceServiceDescription);
    }

  /** "Get the current cursor column in the current window".
    * <br> NOT Supported.
    */
   public int getCursorColumn()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getCursorColumn is not " +
           "supported by the "+ m_deviceServiceDescription);
    }
   
   /** "Set the current cursor column in the current window".
    *<br> NOT Supported.
       */
    public void setCursorColumn(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setCursorColumn is not " +
           "supported by the "+ m_deviceServiceDescription);
    }

  /** "Get the current cursor row in the current window".
    *<br> NOT Supported.
       */
    public int getCursorRow()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getCursorRow is not " +
           "supported by the "+ m_deviceServiceDescription);
    }
  /** "Set the current cursor row in the current window".
    *<br> NOT Supported.
   */
    public void setCursorRow(int value) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setCursorRow is not " +
           "supported by the "+ m_deviceServiceDescription);
    }

  /** 
    * <br>NOT Supported.
   */
    public boolean getCursorUpdate()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getCursorUpdate is not " +
           "supported by the "+ m_deviceServiceDescription);
    }

    public void setCursorUpdate(boolean value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setCursorUpdate is not " +
           "supported by the "+ m_deviceServiceDescription);
    }

 /** 
    * "Get the luminosity attribute value". <br>NOT Supported.
   */
    public int getDeviceBrightness()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getDeviceBrightness is " +
           "not supported by the "+ m_deviceServiceDescription);
    }

  /** 
    * "Set the luminosity attribute value". <br>NOT Supported.
   */
    public void setDeviceBrightness(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getDeviceBrightness is " +
           "not supported by the "+ m_deviceServiceDescription);
    }

 /** 
    * "Get the number of indicators available to be controlled from software".
   * <br>NOT Supported.
  */
    public int getDeviceDescriptors()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getDeviceDescriptors is " +
           "not supported by the "+ m_deviceServiceDescription);
    }

 /** 
    * "Get the number of windows that can be created in the device.".
   <br>
    * @exception JposException. Not supported
  */
    public int getDeviceWindows()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getDeviceWindows is " +
          "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
    * "Get the inter-character pause length". <br>
    *<br>NOT Supported.
  */
    public int getInterCharacterWait()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getInterCharacterWait is " +
          "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
  * "Set the inter-character pause length".  <br>
    *<br>NOT Supported.
  */
    public void setInterCharacterWait(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setInterCharacterWait is " +
          "not supported by the "+ m_deviceServiceDescription);
    }
 /** 
   * "Get the text contents format used to display marquee text". <br>
    *<br>NOT Supported.
   */
    public int getMarqueeFormat()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getMarqueeFormat is " +
         "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
   * "Set the text contents format used to display marquee text". <br>
    *<br>NOT Supported.
   */
    public void setMarqueeFormat(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setMarqueeFormat is " +
         "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
   * "Get the wait time before a scrolling marquee begins a new cycle". <br>
    *<br>NOT Supported.
   */
    public int getMarqueeRepeatWait()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getMarqueeRepeatWait is " +
          "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
   * <br>NOT Supported.
   */
  public void setMarqueeRepeatWait(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "MarqueeRepeatWait is " +
          "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
   * "Get the marquee type".
    *<br>NOT Supported.
   */
    public int getMarqueeType()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "MarqueeType is " +
            "not supported by the "+ m_deviceServiceDescription);
    }

  /** 
    * "Set the marquee type".
    *<br>NOT Supported.
   */
   public void setMarqueeType(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "MarqueeType is " +
            "not supported by the "+ m_deviceServiceDescription);
    }
/** 
    * "Get the pause time  before updating the display".
    *<br>NOT Supported.
   */
  public int getMarqueeUnitWait()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "MarqueeUnitWait is " +
            "not supported by the "+ m_deviceServiceDescription);
    }
  /** 
    * <br>NOT Supported.
    */
  public void setMarqueeUnitWait(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "MarqueeUnitWait is " +
            "not supported by the "+ m_deviceServiceDescription);
    }

        /** 
         * Get the rate at which the display or cell flashes, in milliseconds.
         * <br>NOT Supported.
         * @exception JposException.
         */         
     public int getBlinkRate()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getBlinkRate is not " +
           "supported by the " + m_deviceServiceDescription);
    }
        /** 
         * Set the rate at which the display or cell flashes, in milliseconds.
         * <br>NOT Supported.
         * @param value  the blink rate in milliseconds.
         * @exception JposException.
        */
    public void setBlinkRate(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setBlinkRate is not " +
           "supported by the " + m_deviceServiceDescription);
    }
    
   /** 
    * "Get the predefined cursor type displayed by the device.".
    * <br>NOT Supported.
    * @exception JposException.
    */
   public int getCursorType()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getCursorType is not " +
           "supported by the " + m_deviceServiceDescription);
    }

    /** 
    * "Set the predefined cursor type displayed by the device.".
    * <br>NOT Supported.
    * @param value  the cursor type.
    * @exception JposException.
    */
    public void setCursorType(int value) 
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setCursorType is not " +
           "supported by the " + m_deviceServiceDescription);
    }

    /** 
     * "Get the list of the user-defined special glyphs in the device".
       * <br>NOT Supported.
     * @exception JposException.
     */
    public String getCustomGlyphList()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getCustomGlyphList is not " +
           "supported by the " + m_deviceServiceDescription);
    }

  /** 
     * "Get the height of the user-defined special glyph".<br>
   * OMNI7k  do not support creation of custom glyphs
   * <br>NOT Supported
     * @exception JposException.
  */
    public int getGlyphHeight()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getGlyphHeight is not " +
           "supported by the " + m_deviceServiceDescription);
    }

  /** 
     * Get the width of the user-defined special glyph.<br>
   * OMNI7k  do not support creation of custom glyphs
   * <br>NOT Supported
     * @exception JposException.
  */
    public int getGlyphWidth()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "getGlyphWidth is not " +
           "supported by the " + m_deviceServiceDescription);
    }
    
 
    // ---------------- jpos.services.LineDisplayService16 methods. -------------
    
  /** 
     * <b>NOT Supported</b><br>
     * @exception JposException.
     */
  public void clearDescriptors()
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "clearDescriptors is not " +
           "supported by the " + m_deviceServiceDescription);
    }
  /** 
     * <b>NOT Supported</b><br>
         */
    public void createWindow(int viewportRow, int viewportColumn, 
        int viewportHeight, int viewportWidth, int windowHeight, 
        int windowWidth) throws JposException
    {
        // Only displayText and clearText send anything to the device. Every other display method
        // throws JPOS_E_ILLEGAL.
        throw new JposException(JPOS_E_ILLEGAL, "createWindow is not " +
           "supported by the " + m_deviceServiceDescription);
    }

   /** 
        * <b>NOT Supported. </b><br>
         */
    public void destroyWindow()throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "destroyWindow is not " +
           "supported by the " + m_deviceServiceDescription);
    }

  /** 
   * <b>NOT Supported. </b><br> 
   */
   public void displayTextAt(int row, int column, String data, int attribute)
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "displayTextAt is not " +
           "supported by the " + m_deviceServiceDescription);
    }

  /** 
   * <b>NOT Supported. </b><br> 
   */
   public void refreshWindow(int window)
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "refreshWindow is not " +
           "supported by the " + m_deviceServiceDescription);
    }

  /** 
   * <b>NOT Supported. </b><br> 
   */
   public void scrollText(int direction, int units)
        throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "scrollText is not " +
           "supported by the " + m_deviceServiceDescription);
    }

  /** 
   * <b>NOT Supported. </b><br> 
     */
    public void setDescriptor(int descriptor, int attribute) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "setDescriptor is not " +
           "supported by the " + m_deviceServiceDescription);
    }
 /** 
   * <b>NOT Supported. </b><br> 
   */
   public void readCharacterAtCursor(int[] data) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "readCharacterAtCursor is " +
            "not supported by the " + m_deviceServiceDescription);
    }
      /** 
    * <b>NOT Supported. </b><br> 
      */
    public void defineGlyph(int ascii, byte[] bitmap) throws JposException
    {
        throw new JposException(JPOS_E_ILLEGAL, "defineGlyph " +
            "is not supported by the " + m_deviceServiceDescription);
    }
    // ---------------------------------------------------------------------
    
    //------------------------- PosDevice methods -----------------------
    
    /**
     * handleEvent() queues the received data as a DirectIO event.
     */
   public void handleEvent(RouterMessage event)
    {
        // rawData ends up holding either the string data's bytes or the binary data. Nothing else
        // is queued.
        byte[] rawData = null;
      
        // Level 0 logging happens on every event, before the data is checked.
        VFLog.log(m_method, 0, "handleEvent - ListenerID=" + m_nListenerID);
        //Turn this service's active listener flag off
      m_deviceState.releaseActiveListener(m_nListenerID);
        // The active listener was released above, before the data is inspected. An event with no
        // data still frees the listener, even though it queues nothing.
        String strData = (String)event.getValue("STRINGDATA"); 
        // STRINGDATA wins when both keys are present. BINARYDATA is read only when the string is
        // absent.
        if (strData != null)
        {
            // getBytes() uses the platform default charset. Characters outside it do not survive
            // the round trip unchanged.
            rawData = strData.getBytes();
        }
        else
        {
         rawData = (byte[])event.getValue("BINARYDATA");
         if(rawData == null)
         { 
            VFLog.log(m_method, 5, "handleEvent called, " +
               "however, there is no event data.");
            // An event with neither key is logged at level 5 and dropped, so m_nDataCount stays
            // unchanged.
            return;
         }
        }
        VFLog.log(m_method, 0, "handleEvent - data:[" + 
            Ascii.FormatBinaryData(rawData)  + "]");
        // A new message is built instead of reusing the incoming one, so only MSGTYPE and
        // BINARYDATA reach the queue.
        RouterMessage event2 = new RouterMessage();
            
        // Message type 113 marks this queue entry as data that FireDirectIOEvent delivers.
        event2.setValue("MSGTYPE", new Integer(113));
        event2.setValue("BINARYDATA", rawData);
        if (updateEventQueue(event2)) {
            // The count rises only when updateEventQueue reports that the message was queued.
            // FireDirectIOEvent decrements it once per delivery, so each delivered event should
            // match one successful queueing.
            m_nDataCount++;
        }
        // The local references are cleared after queueing. The queue keeps its own reference to
        // event2 and its byte array.
        event2 = null;
        rawData = null;
    }

    /**
     * No error events are generated by the javapos driver for the
     * OMNI7000.
     */
    public void FireErrorEvent(RouterMessage event)
    {    
   }

   /**
     * No output complete events are generated for the OMNI7000.
     */
    public void FireOutputCompleteEvent(RouterMessage event)
    {
   }


    /**
     * No status update events are generated for the OMNI7000.
     */
    public void FireStatusUpdateEvent(RouterMessage event)
    {
    }

    /**
     * No data events are generated for the OMNI7000.
     */
    public void FireDataEvent(RouterMessage event)
    {
   }

  /**
     * FireDirectIOEvent() delivers the binary data conveyed in the
     * RouterMessage to the control object as a DirectIOEvent.
     */
    public void FireDirectIOEvent(RouterMessage event)
    {
        // Each event is raised on the control object that registered the callbacks. That object
        // becomes the DirectIOEvent source.
        BaseControl base = m_coCallback.getEventSource();
        VFLog.log(m_method,0,   
   	              "FireDirectIOEvent() - entered, datacount=" + m_nDataCount);
        
        // The count drops before the event is fired, so it is already lower if the listener's
        // callback throws or blocks.
        m_nDataCount--;
        // BINARYDATA is read without a null check. Messages queued by handleEvent always carry a
        // non-null array there.
        byte [] returnData = (byte[])event.getValue("BINARYDATA");
        
        // Event number 1 and data 0 are fixed. Listeners tell events apart only by the byte array
        // passed as the object.
        DirectIOEvent evt = new DirectIOEvent(base, 1, 0, returnData);
        VFLog.log(m_method,0,   
            "FireDirectIOEvent() - calling controlobject's " +
            "fireDirectIOEvent" );
        // The control object's listeners run inside this call, so a slow listener holds up
        // delivery of the next queued event.
        m_coCallback.fireDirectIOEvent(evt);
        VFLog.log(m_method,0,   
            "FireDirectIOEvent() - AFTER calling controlobject's " +
            "fireDirectIOEvent" );
    }
    
    private int crap;
    /**
     * 16 columns by 4 rows. Nothing shown changes these values after construction.
     */
    private int m_columns = 16;
    private int m_rows = 4;
    }
