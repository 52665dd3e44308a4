package com.solralio.javapos.services.omni7k;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.IntegerParam;
import com.solralio.util.MSRParser;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.MSRService16;

/**
 * This class implements the JavaPOS 1.6 MSRService interface.
 * The JavaPOS MSR service can be used to parse and retrieve the
 * account number, expiration date, and service code from an ISO
 * MSR card.
 *
 * The MSR service can be used to read and parse any track up to
 * a max of three tracks.
 */
public class MSRService extends DeviceService implements MSRService16, DeviceEventHandler{

   /**
    * Stores the tracks to read value which is set by
    * the setTracksToRead method.
    */
   private int m_nTracksToRead = MSRConst.MSR_TR_1_2_3;

   /**
    * Parser that provides the track data for all properties
    * defined by the MSRService class.
    */
   private MSRParser m_parser = new MSRParser();

   /**
    * Stores the String that will be sent as the command
    * packet depending on the number of tracks to read.
    */
   private String m_strCmdPacket = "";

   /**
    * Error reporting type.
    */
   private int m_nErrorReportingType = MSRConst.MSR_ERT_TRACK;

   /**
    * Set when the parser could not parse the last received data.
    */
   private boolean m_bunabletoParse = false;

   /**
    * Constructs the JavaPOS MSR service.
    */
   public MSRService() {
      m_method = "MSR_SO";
      m_nListenerID = 0;
      m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.MSRService";
      m_physicalDeviceName = "OMNI7K";
      // The version number encodes 1.6.0 in the JavaPOS style of major times one million plus
      // minor times one thousand, so 1006000 is 1.6.0.
      m_deviceServiceVersion = 1006000 ;
      m_eventHandler = this;
      VFLog.log(m_method, 4, "JavaPOS driver version: " + Version.getVersionString() + " - Opening service object - " + m_deviceServiceDescription);
   } // constructor


   /**
    * This method opens the specified device.
    * @param logicalDeviceName name of the logical device requested
    * @param eventCallbacks event callback interface
    * @throws JposException if we cannot open communications to the device through the router
    */
   public void open(String logicalDeviceName, EventCallbacks eventCallbacks) throws JposException {

      // set serviceType to MSRService when it is missing or already has a value
      if (!m_jposEntry.hasPropertyWithName("serviceType")||(((String)m_jposEntry.getPropertyValue("serviceType")).length()>=1)){
         m_jposEntry.addProperty("serviceType", PropertiesAdmin.MSRSERVICE);
      }
      super.open(logicalDeviceName, eventCallbacks);
   } // open


   //------------------------------------------------------------------------
   // JavaPOS properties defined in JposBase (see javadocs)
   //------------------------------------------------------------------------

   /**
    * always returns JPOS_PR_NONE.
    * @return always returns JPOS_PR_NONE
    * @exception JposException
    */
   public int getCapPowerReporting() throws JposException {
      return(JposConst.JPOS_PR_NONE);
   } // getCapPowerReporting


   /**
    * always returns JPOS_PS_UNKNOWN.
    * @return always returns JPOS_PS_UNKNOWN
    * @exception JposException
    */
   public int getPowerState() throws JposException {
      return(JposConst.JPOS_PS_UNKNOWN);
   } // getPowerState


   /**
    * getPowerNotify method
    * @return always returns JPOS_PN_DISABLED
    */
   public int getPowerNotify() throws JposException {
      return(JposConst.JPOS_PN_DISABLED);
   } // getPowerNotify

   /**
    * setPowerNotify is not supported.
    * @param notifyValue power notify value
    */
   public void setPowerNotify(int notifyValue) throws JposException {
      throw(new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify is not supported by the " + m_deviceServiceDescription));
   } // setPowerNotify


   //------------------------------------------------------------------------
   // JavaPOS properties defined in this class (see javadocs)
   //------------------------------------------------------------------------

   /**
    * Returns true if the device has ISO card reading capabilities.
    * This implementation returns true.
    */
   public boolean getCapISO() throws JposException {
      return(true);
   } // getCapISO


   /**
    * Returns true if the device has JIS Type 1 card reading capabilities.
    * This implementation returns false.
    */
   public boolean getCapJISOne() throws JposException {
      return(false);
   } // getCapJISOne


   /**
    * Returns true if the device has JIS Type 2 card reading capabilities.
    * This implementation returns false.
    */
   public boolean getCapJISTwo() throws JposException {
      return(false);
   } // getCapJISTwo

   /**
    * Transmitting sentinels is not supported; always returns false.
    */
   public boolean getCapTransmitSentinels() throws JposException{
      return false;
   }

   /**
    * Always returns false.
    */
   public boolean getTransmitSentinels() throws JposException{
      return false;
   }

   /**
    * setTransmitSentinels is not supported.
    */
   public void setTransmitSentinels(boolean sentinels) throws JposException{
      throw(new JposException(JposConst.JPOS_E_ILLEGAL,m_deviceServiceDescription +" does not support setTransmitSentinels()."));
   }


   /**
    * Returns the AutoDisable property value.
    */
   public boolean getAutoDisable() throws JposException {
      return(m_bAutoDisable);
   } // getAutoDisable

   /**
    * Sets the AutoDisable property value.
    */
   public void setAutoDisable(boolean bAutoDisable) throws JposException {
      m_bAutoDisable = bAutoDisable;
   } // setAutoDisable


   /**
    * Indicates the number of queued data items that have not yet been
    * delivered to the Application.
    */
   public int getDataCount() throws JposException {
      return(m_nDataCount);
   } // getDataCount


   /**
    * Indicates wether events from the device are enabled or disabled.
    */
   public boolean getDataEventEnabled() throws JposException {
      return(m_bDataEventEnabled);
   } // getDataEventEnabled


   /**
    * Enables or disables device data events.
    * @param bDataEventEnabled value indicating if we want data events enabled or not
    */
   public void setDataEventEnabled(boolean bDataEventEnabled) throws JposException {
      m_bDataEventEnabled = bDataEventEnabled;
      if (m_bDataEventEnabled) {
         // signal the event thread to deliver queued data events
         m_eventThread.setEvent(401);
      }
      VFLog.log(m_method, 4, "DataEventEnabled is set");
   } // setDataEventEnabled

   /**
    * getDecodeData method
    * @return the DecodeData flag held by the parser
    */
   public boolean getDecodeData() throws JposException {
      return(m_parser.getDecodeData());
   }

   /**
    * setDecodeData method
    * @param decode Boolean value indicating whether or not Decode data flag
    * is set
    */
   public void setDecodeData(boolean decode) throws JposException {

      m_parser.setDecodeData(decode);

   }

   /**
    * get the value for the flag ParseDecodeData.
    */
   public boolean getParseDecodeData() throws JposException {
      return(m_parser.getParseDecodeData());
   }

   /**
    * set the value for the flag ParseDecodeData
    */
   public void setParseDecodeData(boolean parse) throws JposException {

      m_parser.setParseDecodeData(parse);

   }


   /**
    * Returns the error reporting type.
    */
   public int getErrorReportingType() throws JposException {
     return m_nErrorReportingType;
   }

   /**
    * Sets the error reporting type.
    */
   public void setErrorReportingType(int m_nErrorReportingType) throws JposException {
      switch (m_nErrorReportingType){
         case MSRConst.MSR_ERT_CARD    :
         case MSRConst.MSR_ERT_TRACK:
            this.m_nErrorReportingType = m_nErrorReportingType;
            break;
         default:
            throw(new JposException(JposConst.JPOS_E_ILLEGAL,"Unknown property value."));
      }
   }


   //------------------------------------------------------------------------
   // JavaPOS methods defined in this class (see javadocs)
   //------------------------------------------------------------------------

   /**
    * Returns the account number for the card that was read.
    * @return A String representing the account number of the read card
    * @exception jpos.JposException
    */
   public String getAccountNumber() throws JposException {
      return(m_parser.getAccountNumber());
   }


   /**
    * Returns the expiration date for the card that was read.
    * @return A String representing the expiration date for
    * the card that was read
    * @exception jpos.JposException
    */
   public String getExpirationDate() throws JposException {
      return(m_parser.getExpirationDate());
   }


   /**
    * Returns the first name for the card that was read.
    * @return A String representing the first name for the read card.
    * @exception jpos.JposException
    */
   public String getFirstName() throws JposException {
      return(m_parser.getFirstName());
   }


   /**
    * Returns the middle initial for the card that was read.
    * @return A String representing the middle initial for the read card.
    * @exception jpos.JposException
    */
   public String getMiddleInitial() throws JposException {
      return(m_parser.getMiddleInitial());
   }


   /**
    * Returns the service code for the card that was read.
    * @return A String representing the service code for
    * the card that was read
    * @exception jpos.JposException
    */
   public String getServiceCode() throws JposException {
      return(m_parser.getServiceCode());
   }


   /**
    * Returns the suffix for the card that was read.
    * @return A String representing the suffix for the read card.
    * @exception jpos.JposException
    */
   public String getSuffix() throws JposException {
      return(m_parser.getSuffix());
   }


   /**
    * Returns the surname (typically the last name) for the card
    * that was read.
    * @return A String representing the name for the read card.
    * @exception jpos.JposException
    */
   public String getSurname() throws JposException {
      return(m_parser.getSurname());
   }


   /**
    * Returns the title for the card that was read.
    * @return A String representing the title for the read card.
    * @exception jpos.JposException
    */
   public String getTitle() throws JposException {
      return(m_parser.getTitle());
   }


   /**
    * Returns the raw data for track 1.
    *
    * @return A byte array representing the raw track 1 data, for the
    * card that was read.
    * @exception jpos.JposException
    */
   public byte[] getTrack1Data() throws JposException {
      return(m_parser.getTrack1Data());
   }


   /**
    * Returns the discretionary data from track 1.
    * @return A byte array representing the raw discretionary data
    * from track 1, for the card that was read.
    * @exception jpos.JposException
    */
   public byte[] getTrack1DiscretionaryData() throws JposException {
      return(m_parser.getTrack1DiscretionaryData());
   }


   /**
    * Returns the raw data for track 2.
    *
    * @return A byte array representing the raw track 2 data, for the
    * card that was read.
    * @exception jpos.JposException
    */
   public byte[] getTrack2Data() throws JposException {
      return(m_parser.getTrack2Data());
   }


   /**
    * Returns the discretionary data from track 2.
    * @return A byte array representing the raw discretionary data
    * from track 2, for the card that was read.
    * @exception jpos.JposException
    */
   public byte[] getTrack2DiscretionaryData() throws JposException {
      return(m_parser.getTrack2DiscretionaryData());
   }


   /**
    * Returns the raw data for track 3.
    *
    * @return A byte array representing the raw track 3 data, for the
    * card that was read.
    * @exception jpos.JposException
    */
   public byte[] getTrack3Data() throws JposException {
      return(m_parser.getTrack3Data());
   }

   /**
    * getTrack4Data
    * @exception jpos.JposException always, track 4 reads are not supported.
    */
   public byte[] getTrack4Data() throws JposException{
      throw(new JposException(JposConst.JPOS_E_ILLEGAL,m_deviceServiceDescription+" does not support track4 reads."));
   }

   /**
    * Returns the tracks to read value.
    */
   public int getTracksToRead() throws JposException{
      return m_nTracksToRead;
   }


   /**
    * tracksToRead method
    * @param tracksToRead the value for the number of tracks to read.
    */
   public void setTracksToRead(int tracksToRead) throws JposException{

      //build the command packet to be send to the device
      switch (tracksToRead){
         case 1:
         case 2:
         case 3:
               m_strCmdPacket = "Q13";
               break;
         case 4:
         case 5:
         case 6:
         case 7:
               m_strCmdPacket = "Q14";
               break;
         default:
               throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription+
                                                        " setTracksToRead() does not support this value.");
      }
      m_nTracksToRead = tracksToRead;
   }


   /**
    * Enables or disables the device and sends the matching command to it.
    */
   public void setDeviceEnabled(boolean bEnable) throws JposException {
      // defer to parent, which includes initializing error handling; a disable is passed on
      // after the Q3 below, which is sent while the device is still enabled
      if (bEnable) super.setDeviceEnabled(bEnable);

      // perform method logic
      if (bEnable) {
         // do not issue enable commands if service is closed
         okToProceed(CHKLVL_ENABLED);

         // The field starts at MSR_TR_1_2_3, and setTracksToRead never stores 0, so this check
         // guards only against a value set elsewhere. It runs before any command is sent.
         if (0 == m_nTracksToRead) {
            throw(new JposException(JposConst.JPOS_E_ILLEGAL, "The 'tracksToRead' " +
                                      "property has not been initialized, it must be set before calling setDeviceEnabled(true)."));
         }

         //clear the MSR parser
         m_parser.clearProperties();

         try {
            // The command packet is rebuilt from the current tracks to read value, so the default
            // value also produces a command.
            setTracksToRead(m_nTracksToRead);
            sendDeviceCommand(m_strCmdPacket);
            m_deviceState.setActiveListener(m_nListenerID);
         } catch (JposException jpe) {
            // A JposException is rethrown unchanged so its error code survives. Any other failure
            // is wrapped as JPOS_E_FAILURE.
            throw(jpe);
         }
         catch (Exception e) {
            throw(new JposException(JposConst.JPOS_E_FAILURE, "Could not Write to Device.", e));
         } // catch
      } else {

         try {
            // Disabling sends its own command and then still sets the active listener.
            sendDeviceCommand("Q3");
            m_deviceState.setActiveListener(m_nListenerID);
         } catch (Exception e) {
            throw(new JposException(JposConst.JPOS_E_FAILURE, "Could not Write to Device.", e));
         } // catch
         super.setDeviceEnabled(bEnable);

      } // else
   }

   /**
    * directIO is not implemented; this method does nothing.
    *
    * @param command - this method does nothing base on this value
    * @param data - this method does nothing base on this value
    * @param object - this method does nothing base on this value
    **/
  public void   directIO(int command, int[] data, Object object ) throws JposException{
     //no implementation needed
  }

  /**
   * clears the pending input and closes the service.
   */
  public void close() throws JposException {
     // Pending input is cleared before the parent close, while the device state and listener are
     // still available.
     clearInput();
     super.close();
  }

  /**
   * clears the pending input and releases the device.
   */
  public void release() throws JposException {
     // Pending input is cleared before the parent release runs.
     clearInput();
     super.release();
  }


  /**
   * called by close() and release() to clear the internal buffers
   * and other data holders
   */
  public void clearInput() {
     VFLog.log(m_method, 1, "Inside clearInput()");
     m_parser.clearProperties();
     m_nDataCount = 0;
     m_bJposErrContinueInput = false;
     m_nState = m_deviceState.getDeviceState();
     m_deviceState.releaseActiveListener(m_nListenerID);
     m_bunabletoParse = false;
     // The physical name is reset because a successful read may have appended the card data source
     // to it.
     m_physicalDeviceName = "OMNI7K";
     // Queued messages are drained one at a time. If a take is interrupted, the queue is replaced
     // with a fresh empty one so the loop can end.
     while(!m_eventDataQueue.isEmpty()) {
        try {
           m_eventDataQueue.take();
        }
        catch(InterruptedException e) {
           m_eventDataQueue = new LinkedQueue();
        } // catch

     }
  }

    /**
     * This method gets called by the Router when it has an event for us.
     * The received data is queued for delivery as a data event.
     */
    public void handleEvent(RouterMessage message) {

       RouterMessage rmmessage = null ;

       //Ok, disable the active listener
       m_deviceState.releaseActiveListener(m_nListenerID);

       // get the buffer of data:
       String str = (String)message.getValue("STRINGDATA");
       byte[] bytebuff = null;
       // String data takes priority over binary data. It is converted with the platform default
       // charset.
       if (null != str) {
          bytebuff = str.getBytes();
       } else {
          bytebuff = (byte[])message.getValue("BINARYDATA");
          if (null == bytebuff) {
             VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
             return;
          }
       }
       //create the message to be sent to the service
       rmmessage = new RouterMessage();
       rmmessage.setValue("MSGTYPE", new Integer(111));

       rmmessage.setValue("BINARYDATA", bytebuff);

       // DataCount is raised only when queueing succeeds, which keeps it in step with the queue.
       if (true == updateEventQueue(rmmessage)) {
          m_nDataCount++;
       }
    }

    /**
     * This method is called when a queued data message is to be
     * delivered to the application as a data event.
     */
    public void FireDataEvent(RouterMessage message) {
       // The count is decremented before the null check, so a message without data still counts as
       // delivered. This keeps DataCount equal to the number of messages still queued.
       m_nDataCount--;
       byte[] bytebuff = (byte[])message.getValue("BINARYDATA");
       int nTrksParsed = 0;
       if (null == bytebuff) {
          VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null data.");
          return;
       }
       //parse the incoming stream
       try{
          nTrksParsed = m_parser.parseData(bytebuff, m_nTracksToRead);
       } catch(JposException e){
          VFLog.log(m_method, 5, "Coouldnot Parse the Card ");
          System.out.println("Unable to Parse the Data");
          m_bunabletoParse = true;
       }

       if(m_bunabletoParse){
          m_nState = JposConst.JPOS_S_ERROR;
          int nErrCodeExt = m_parser.getExtendedErrorCode();
          // When no track was parsed the locus is JPOS_EL_INPUT, which FireErrorEvent answers with
          // JPOS_ER_CLEAR, so all queued input is dropped. When some tracks were parsed the locus
          // is JPOS_EL_INPUT_DATA, and the application may choose to continue input.
          int nErrLocus = 0 == nTrksParsed ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA;
          RouterMessage msgObj = new RouterMessage();
          msgObj.setValue("ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE));
          msgObj.setValue("ERRORCODEEX", new Integer(nErrCodeExt));
          msgObj.setValue("ERRORLOCUS", new Integer(nErrLocus));
          // The flag is reset before the error event fires because FireErrorEvent can call
          // clearInput, and the next queued message must start without it.
          m_bunabletoParse = false;
          FireErrorEvent(msgObj);
          return;
       }

       //checking if we received all the requested tracks
       if ( (0 != nTrksParsed) && (nTrksParsed & m_nTracksToRead) == (m_nTracksToRead) ) {
           //if we got this far it means we received all the requested tracks successfully,
          //we now fire a data event indicating data is available
          //populate the physical device name
          String cardDataSource = m_parser.getCardDataSource();
          if (cardDataSource != null){
             m_physicalDeviceName = "OMNI7K-" + cardDataSource;
          }

          char nTrk1Len = (char)m_parser.getTrack1Length() ;
          char nTrk2Len = (char)m_parser.getTrack2Length() ;
          char nTrk3Len = (char)m_parser.getTrack3Length() ;

          //status of data: packed track lengths
          int nStatus = IntegerParam.makeParam(0, (char)0, nTrk3Len, nTrk2Len, nTrk1Len);

          DataEvent de = new DataEvent(m_coCallback.getEventSource(),nStatus);
          m_coCallback.fireDataEvent(de);
       } else {

          int nErrCodeExt = m_parser.getExtendedErrorCode();
          int nErrLocus = 0 == nTrksParsed ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA;
          m_nState = JposConst.JPOS_S_ERROR;
          RouterMessage msgObj = new RouterMessage();
          msgObj.setValue("ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE));
          msgObj.setValue("ERRORCODEEX", new Integer(nErrCodeExt));
          msgObj.setValue("ERRORLOCUS", new Integer(nErrLocus));
          FireErrorEvent(msgObj);

       } // else
    }

    /**
     * This method is called when we encounter a device error.
     */
    public void FireErrorEvent(RouterMessage message) {
        // These defaults apply to any key missing from the message. With no keys at all, the
        // result is a failure at the input locus.
        int nErrCode = JposConst.JPOS_E_FAILURE, nErrCodeEx = JposConst.JPOS_E_EXTENDED, nErrLocus = JposConst.JPOS_EL_INPUT;
        int nErrResponse = JposConst.JPOS_ER_CONTINUEINPUT;

        BaseControl bc = m_coCallback.getEventSource();
        Integer intObj;
        intObj=(Integer)message.getValue("ERRORCODE");
        if(intObj != null)
        nErrCode = intObj.intValue();

        intObj=(Integer)message.getValue("ERRORCODEEX");
        if(intObj != null) {
        nErrCodeEx = intObj.intValue();
        }

        intObj=(Integer)message.getValue("ERRORLOCUS");
        if(intObj != null) {
        nErrLocus = intObj.intValue();
        }
        // For an input-locus error the default response offered to the application is
        // JPOS_ER_CLEAR rather than continue.
        if(JposConst.JPOS_EL_INPUT == nErrLocus)
           nErrResponse = JposConst.JPOS_ER_CLEAR;

        ErrorEvent ee = new ErrorEvent(bc, nErrCode, nErrCodeEx, nErrLocus, nErrResponse);
        m_coCallback.fireErrorEvent(ee);
        // Input continues only for a data-locus error where the application left the response as
        // JPOS_ER_CONTINUEINPUT. Every other outcome returns the service to idle and discards all
        // pending input and parsed properties.
        if (JposConst.JPOS_EL_INPUT_DATA == nErrLocus && JposConst.JPOS_ER_CONTINUEINPUT == ee.getErrorResponse()) {
           m_bJposErrContinueInput = true;
        } else {
           m_nState = JposConst.JPOS_S_IDLE;
           clearInput();
        }
    }

    public void FireDirectIOEvent(RouterMessage message) {
       BaseControl bc = m_coCallback.getEventSource();
       DirectIOEvent event = new DirectIOEvent(bc, 0, 0, "");
       m_coCallback.fireDirectIOEvent(event);
    }

    public void FireOutputCompleteEvent(RouterMessage message) {
       BaseControl bc = m_coCallback.getEventSource();
       OutputCompleteEvent event = new OutputCompleteEvent(bc, 0);
       m_coCallback.fireOutputCompleteEvent(event);
    }

    public void FireStatusUpdateEvent(RouterMessage message) {
       BaseControl bc = m_coCallback.getEventSource();
       StatusUpdateEvent event = new StatusUpdateEvent(bc, 0);
       m_coCallback.fireStatusUpdateEvent(event);
    }
}
