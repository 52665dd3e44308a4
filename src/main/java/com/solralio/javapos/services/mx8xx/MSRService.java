/*
 * Implements a JavaPOS magnetic stripe reader service for an Mx8xx payment device on top of
 * DeviceService. It arms the device with a Qxx read command and turns the device's replies into
 * JavaPOS events. Enabling the device, and each swipe while AutoDisable is off, calls
 * requestCardSwipe, which may first send a form batch and then writes the packet chosen by
 * setTracksToRead. Replies reach handleEvent, which either signals a waiting form request or
 * queues the card bytes and counts them in m_nDataCount. FireDataEvent receives card bytes or link
 * notices, parses them with the shared MSRParser, and fires a DataEvent or an ErrorEvent. The
 * track and card getters read what that parse left in the parser until clearInput or
 * clearInputProperties empties it.
 */
package com.solralio.javapos.services.mx8xx;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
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
import jpos.services.MSRService113;

/**
 * The constructor registers the object as its own event handler, so the DeviceEventHandler methods
 * below are the ones handed to the base class.
 */
public class MSRService extends DeviceService implements MSRService113, DeviceEventHandler {

	/**
	 * Holds the bit mask of tracks to read; 7 is tracks 1 to 3 under the JavaPOS MSR track bits.
	 * FireDataEvent passes it to the parser and requires every bit in it to appear in the parse
	 * result before it fires a DataEvent.
	 */
	private int                m_nTracksToRead = 7;
	/**
	 * A single parser shared by every getter. It holds the fields of the last parsed swipe and the
	 * decode settings set through setDecodeData and setParseDecodeData.
	 */
	private MSRParser          m_parser        = new MSRParser();
	/**
	 * The read packet that requestCardSwipe sends. open sets it to Q14, and setTracksToRead
	 * replaces it.
	 */
	private String             m_strCmdPacket  = "";
	/**
	 * Only MSR_ERT_CARD or MSR_ERT_TRACK can be stored here, because setErrorReportingType rejects
	 * every other value.
	 */
	private int                m_nErrorReportingType = MSRConst.MSR_ERT_TRACK;
	/**
	 * Form name read from the MSRFORM entry property. It is reset to empty when reading or sending
	 * the form fails.
	 */
	private String             m_strMSRForm    = "";
	private String             m_strMSRError    = "";
	/**
	 * When true, FireDataEvent fires a DataEvent even if the parsed tracks do not cover
	 * m_nTracksToRead. requestCardSwipe reloads it from the MSRERROR property before each read
	 * request.
	 */
	private boolean            m_bFireDataEventForError = false;
	
	/**
	 * The most recently constructed or opened instance, returned by getMSRServiceObject. close and
	 * release set it back to null, so callers can receive null.
	 */
	private static MSRService  m_othisObject = null;
	
	/**
	 * Set when parseData throws, so that FireDataEvent fires an error instead of data. Only
	 * clearInput resets it. The resulting error has locus JPOS_EL_INPUT, so FireErrorEvent reaches
	 * clearInput and the flag does not outlive that error.
	 */
	private boolean            m_bunabletoParse = false;
	/**
	 * Copy of the emptytrackformat entry property. When true, the plain and encrypted track
	 * getters return an empty array instead of null for a missing track.
	 */
	private boolean            m_bemptytrackformat = false;
	
	public static MSRService    getMSRServiceObject()
	{
		return m_othisObject;
	}
	
	public MSRService()
	{
		m_method = "MSR_SO";
		m_nListenerID=0;
        m_deviceServiceDescription="com.solralio.javapos.services.mx8xx.MSRService";
		m_physicalDeviceDescription="SolraLio MX8xx multipayment device.";
		m_physicalDeviceName="Mx8xx";
		m_deviceServiceVersion = 1013000; // device service version 1.13
		m_eventHandler = this;
        m_bFireDataEventForError = false;
		VFLog.log(m_method, 4, "JavaPOS driver version: "
				+ Version.getVersionString() + " - Opening service object - "
				+ m_deviceServiceDescription);
		
		// It is set here as well as in open, so the instance can be reached from the moment it is
		// constructed.
		m_othisObject = this;
		
	}	
	
	/**
	 * Reads emptytrackformat after the base open. Only the string 1 turns it on, and any other
	 * value or a missing property leaves it off. The read packet is reset to Q14, the same packet
	 * that setTracksToRead uses for 4, 7 and 15.
	 */
	public void open(String logicalName, EventCallbacks cb)
	throws JposException
    {
     	if (!m_jposEntry.hasPropertyWithName("serviceType") || ((String)m_jposEntry.getPropertyValue("serviceType")).length()>=1)
     	{
     		m_jposEntry.addProperty("serviceType", PropertiesAdmin.MSRSERVICE);
     	}
     	
     	// The serviceType property is added first, so it is already in the entry when the base
     	// class opens.
     	super.open(logicalName,cb);
	
		if(m_jposEntry != null)
		{
			if(m_jposEntry.hasPropertyWithName("emptytrackformat"))
			{
	      		String strTemp;
	      		strTemp = (String)m_jposEntry.getPropertyValue("emptytrackformat");
	      		
	      		if(strTemp.equals("1"))
	      		{
	      			m_bemptytrackformat = true;
	      		}
	      		else if(strTemp.equals("0"))
	      		{
	      			m_bemptytrackformat = false;
	      		}
	      		else
	      		{
	      			m_bemptytrackformat = false;
	      		}
			}
			else
      		{
      			m_bemptytrackformat = false;
      		}
		}
		
		m_othisObject = this;
		m_strCmdPacket = "Q14";
     }

    /**
     * Checks and returns the device's <code>CapIsoTrack</code> property.
     * @return <code>true</code> - as this property is always true.
    */ 
	public boolean getCapISO() throws JposException
	{
		return true;
	}

    /**
     * Returns the device's <code>CapJISOne</code> property.
     * @return <code>false</code> - as this property is always false.
    */ 
	public boolean getCapJISOne() throws JposException
	{
		return false;
	}

    /**
     * Returns the device's <code>CapJISTwo</code> property.
     * @return <code>false</code> - as this property is always false.
    */ 
    public boolean getCapJISTwo() throws JposException
	{
		return false;
	}


    /**
     * Returns the device's <code>capTransmitSentinels</code> property.
     * @return <code>false</code> - as this property is always false.
    */
	public boolean getCapTransmitSentinels() throws JposException
	{
		return false;
	}

    /**
     * Returns the device's <code>TransmitSentinels</code> property.
     * @return <code>false</code> - as this property is always false.
    */
	public boolean getTransmitSentinels() throws JposException
	{
		return false;
	}


    /**
     * The <code>TransmitSentinels</code> property cannot be set.
     * @exception JposException always, as this is not supported.
    */
	public void setTransmitSentinels(boolean pTransmitSentinels) throws JposException
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support setTransmitSentinels().");
	}



    /**
     * Returns the device's <code>AutoDisable</code> property.
     * @return the <code>AutoDisable</code> value.
    */
	public boolean getAutoDisable() throws JposException
	{
		return m_bAutoDisable;
	}

    /**
     * Sets the device's <code>AutoDisable</code> property.
     * @param pAutoDisable the new value.
    */
	public void setAutoDisable(boolean pAutoDisable) throws JposException
	{
		m_bAutoDisable = pAutoDisable;
		return;
	}


    /**
     * Returns the device's DataEvent count.
     * @return <code>int - number of DataEvents</code>
    */
	public int getDataCount() throws JposException
	{
		return m_nDataCount;
	}


    /**
     * Returns the device's DataEventEnabled property.
     * @return <code>boolean</code> DataEventEnabled property.
    */
	public boolean getDataEventEnabled() throws JposException
	{
		return m_bDataEventEnabled;
	}

    /**
     * Sets the device's DataEventEnabled property.
     * @param pDataEventEnabled DataEventEnabled property.
    */
	public void setDataEventEnabled(boolean pDataEventEnabled) throws JposException
    {

    	VFLog.log(m_method, 4, "Device Enabled");

    	m_bDataEventEnabled= pDataEventEnabled;


      	// Only a change to true signals the event thread with code 401. Setting the value to false
      	// just stores the flag.
      	if (m_bDataEventEnabled)
    	{
    		m_eventThread.setEvent(401);
    	}

    	VFLog.log(m_method, 4, "DataEventEnabled is set");

	}

    /**
     * Gets the <code>DecodeData</code> property value.
     * @return <code>true</code> means <code>DecodeData</code> is enabled.
    */
	public boolean getDecodeData() throws JposException
	{
		return m_parser.getDecodeData();
	}

    /**
     * Sets the <code>DecodeData</code> property value.
     * @param bEnable value for the <code>DecodeData</code> property.
    */
	public void setDecodeData(boolean bEnable) throws JposException
	{
		m_parser.setDecodeData(bEnable);
	}


    /**
     * Gets the <code>ParseDecodeData</code> property value.
     * @return the <code>ParseDecodeData</code> value.
    */
	public boolean getParseDecodeData() throws JposException
	{
		return m_parser.getParseDecodeData();
	}

    /**
     * Sets the <code>ParseDecodeData</code> property value.
     * @param bEnable value for the <code>ParseDecodeData</code> property.
    */
	public void setParseDecodeData(boolean bEnable) throws JposException
	{
		m_parser.setParseDecodeData(bEnable);
	}

    /**
     * Returns the reporting type of errors.
     * @return the <code>ErrorReportingType</code> value.
    */
	public int getErrorReportingType() throws JposException
	{
		return m_nErrorReportingType;
	}

    /**
     * Set <code>ErrorReportingType</code>.
     * @param pErrorReportingType the new <code>ErrorReportingType</code>.
    */
	public void setErrorReportingType(int pErrorReportingType) throws JposException
	{
		// Any other value throws JPOS_E_ILLEGAL and leaves the stored reporting type unchanged.
		switch(pErrorReportingType)
		{
		case MSRConst.MSR_ERT_CARD:
		case MSRConst.MSR_ERT_TRACK:
			m_nErrorReportingType = pErrorReportingType;
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unknown property value.");
		}
		return;
	}


    /**
     * Returns the <code>AccountNumber</code> property.
    */
	public String getAccountNumber() throws JposException
	{
		return m_parser.getAccountNumber();
	}


    /**
     * Returns the <code>ExpirationDate</code> property.
    */
	public String getExpirationDate() throws JposException
	{
		return m_parser.getExpirationDate();
	}


    /**
     * Returns the <code>FirstName</code> property.
    */
	public String getFirstName() throws JposException
	{
		return m_parser.getFirstName();
	}


    /**
     * Returns the <code>MiddleInitial</code> property.
    */
	public String getMiddleInitial() throws JposException
	{
		return m_parser.getMiddleInitial();
	}


    /**
     * Returns the <code>ServiceCode</code> property.
    */
	public String getServiceCode() throws JposException
	{
		return m_parser.getServiceCode();
	}


    /**
     * Returns the <code>Suffix</code> property.
    */
	public String getSuffix() throws JposException
	{
		return m_parser.getSuffix();

	}


    /**
     * Returns the <code>Surname</code> property.
    */
	public String getSurname() throws JposException
	{
		return m_parser.getSurname();
	}

    /**
     * Returns the <code>Title</code> property.
    */
	public String getTitle() throws JposException
	{
		return m_parser.getTitle();
	}


    /**
     * Returns the <code>Track1Data</code> property.
    */
	public byte[] getTrack1Data() throws JposException
	{
		// A null track 1 becomes an empty array only when emptytrackformat is set. Otherwise the
		// parser's null is returned unchanged.
		if (m_parser.getTrack1Data() == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Track1 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Track1 as NULL");
			}	
		}
		
		return m_parser.getTrack1Data();
		
	}


    /**
     * Returns the <code>Track1DiscretionaryData</code> property.
    */
	public byte[] getTrack1DiscretionaryData() throws JposException
	{
		return m_parser.getTrack1DiscretionaryData();
	}


    /**
     * Returns the <code>Track2Data</code> property.
    */
	public byte[] getTrack2Data() throws JposException
	{
		if (m_parser.getTrack2Data() == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Track2 as empty string as emptytrackformat is set");
				return "".getBytes();
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Track2 as NULL");			
			}
		}
		else
		{
			// Only the length of track 2 is logged, never its content.
			String strTrack2 = "MSRTRACK2 length=" + m_parser.getTrack2Data().length;
			
			VFLog.log(m_method, 0, strTrack2);
		}
		
		return m_parser.getTrack2Data();
	}


    /**
     * Returns the <code>Track2DiscretionaryData</code> property.
    */
	public byte[] getTrack2DiscretionaryData() throws JposException
	{
		return m_parser.getTrack2DiscretionaryData();
	}


    /**
     * Returns the <code>Track3Data</code> property.
    */
	public byte[] getTrack3Data() throws JposException
	{
		if (m_parser.getTrack3Data() == null)
		{
		
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Track3 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Track3 as NULL ");
			}
		}
		
		return m_parser.getTrack3Data();
	}


    /**
     * Returns the <code>Track4Data</code> property.
    */
	public byte[] getTrack4Data() throws JposException
	{
		if (m_parser.getTrack4Data() == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Track4 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Track4 as NULL ");
			}
		}
		
		return m_parser.getTrack4Data();
	}


    /**
     * Returns the <code>TracksToRead</code> property.
    */
	public int getTracksToRead() throws JposException
	{
		return m_nTracksToRead;
	}


    /**
     * Sets the <code>TracksToRead</code> property.
     * @param pTracksToRead parameter corresponding to the track bits.
    * Allowed values are 1,2,3,4,5,6,7,15
    */
	public void setTracksToRead(int pTracksToRead) throws JposException
	{
		// Maps the track mask to a read packet: 1 to 6 select Q11 to Q16, and 4, 7 and 15 all
		// select Q14. For example, setTracksToRead(3) stores mask 3 and packet Q13. The packet is
		// not sent here; it goes out on the next requestCardSwipe.
		switch(pTracksToRead)
		{
		case 1:
			m_strCmdPacket = "Q11";
			break;
		case 2:
			m_strCmdPacket = "Q12";
			break;
		case 3:
			m_strCmdPacket = "Q13";
			break;
		case 4:
			m_strCmdPacket = "Q14";
			break;
		case 5:
			m_strCmdPacket = "Q15";
			break;
		case 6:
			m_strCmdPacket = "Q16";
			break;
		case 7:
			m_strCmdPacket = "Q14";
			break;
		case 15:
			m_strCmdPacket = "Q14";
			break;
		default:
			throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " setTracksToRead()" + " does not support this value.");
		}
		// The mask is stored only after the switch, so a rejected value such as 8 throws and
		// leaves both the old mask and the old packet in place.
		m_nTracksToRead = pTracksToRead;
		return;
	}

	/**
	* function to set the device enabled attribute. It executes special states
	* when enabling the device.
	* @param bDeviceEnabled
	*    attribute value to be set for the device.
	* @exception JposException
	*    if any error occurs 
	*/
    public void setDeviceEnabled(boolean bDeviceEnabled) throws JposException {
       // Requesting the current state does nothing, so a repeated enable does not send a second
       // read command.
       if (bDeviceEnabled==getDeviceEnabled()){
           // nothing to do here
           return;
       }
       if (!bDeviceEnabled) {
           // ensure device is currently enabled
           okToProceed(CHKLVL_ENABLED);
           // The pending read request is withdrawn before the base class marks the device
           // disabled.
           clearMSRRequest();
           super.setDeviceEnabled(bDeviceEnabled);
           return;
       }
       // ensure device has been claimed
       okToProceed(CHKLVL_CLAIMED);
		// allow the baseclass's method to enable the device
		super.setDeviceEnabled(bDeviceEnabled);
       
       // ensure device has been enabled
       okToProceed(CHKLVL_ENABLED); 

       if (0==m_nTracksToRead){
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The 'tracksToRead' property has not been initialized, it must be set before calling setDeviceEnabled(true).");
       }
       // clear the private input attributes
       this.m_parser.clearProperties();
		// The parser fields were cleared just above, so the getters return nothing until a new
		// swipe is parsed. The read command is sent, and then this listener is made active in the
		// shared device state. Exceptions other than JposException are wrapped as JPOS_E_FAILURE.
		try{
			requestCardSwipe();
			m_deviceState.setActiveListener(m_nListenerID);
			
			}
		catch (JposException je) {
			throw je;
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Could not Write to Device.", e);
		}
   
}	
	/**
	* functions as a customized pass-through to the MSR device. The "XRSACOMMAND"
	* command turns on RSA encryption in the parser; anything else goes to the base class.
	* @param command
	* @param data
	* @param object the command string
	*/
	public void directIO(int command, int[] data, Object object) throws JposException {
		// XRSACOMMAND is matched case-insensitively and handled before the link check, so it turns
		// on RSA encryption in the parser even while the link is down. No line of this class
		// assigns that flag false.
		String bfrCommand = (String)object;
		if(bfrCommand != null && bfrCommand.equalsIgnoreCase("XRSACOMMAND"))
		{
			VFLog.log(m_method, 2, "XRSACOMMAND through directIO ");
			m_parser.m_bRSAEncrypt = true;
			return;
		}
		// Every other command needs a live link and a non-null object before it is passed to the
		// base class.
		if(m_bLinkDisconnected){
			throw new JposException(JposConst.JPOS_E_OFFLINE,"Link Disconnected");
		}
		if ((object == null)){
			throw new JposException(JposConst.JPOS_E_FAILURE , "directIO: invalid parameter(s): command=[" + command + "], " +
					"data[0]=[" + data[0] + "], " +
					"object =[" + object + "]");			
		}

		super.directIO(command, data, object);
	}
	
	/**
	 * function to close the JavaPOS device.  It executes special states related
	 * to closing the device.
	 * @exception JposException
	 *    if any error occurs 
	 */

	public void close() throws JposException
	{
		// Queued events and parser fields are dropped before the base close. The static reference
		// is then cleared, so getMSRServiceObject stops returning this closed instance.
		clearInput();
		super.close();
		m_othisObject = null;
	}
	/**
	* releases the device, cancelling any pending MSR request first.
	*/
	public void release() throws JposException 
	{
		
		VFLog.log(m_method, 5, "release called,");  
		// The base class briefly enables the device so that clearMSRRequest can run, then disables
		// it again. A JposException anywhere in this block is ignored, including okToProceed
		// failing when the device was not enabled. The finally block still clears input, releases
		// the claim and clears the static reference.
		try
		{
			okToProceed(CHKLVL_ENABLED);
			super.setDeviceEnabled(true);
			if (!m_bLinkDisconnected)
			{
				clearMSRRequest();
			}
			super.setDeviceEnabled(false);
		}
		catch(JposException e){}
		finally
		{
			clearInput();
            super.release();
            m_othisObject = null;
		}
	}
	
	/**
	* clears the variables used for an aborted input operation.
	*/
	public void clearInput(){
		// Logs only when the m_nNoOfSOs counter is above 1.
		if(m_nNoOfSOs > 1)
			VFLog.log(m_method, 1, "Inside clearInput()");
		m_parser.clearProperties();
		m_nDataCount=0;
		m_bJposErrContinueInput = false;
		// Resynchronises the local state from the shared device state and gives up the active
		// listener slot that setDeviceEnabled took.
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener(m_nListenerID);
		m_bunabletoParse = false;
		// Removes the card source suffix that FireDataEvent appends to the device name.
		m_physicalDeviceName = "Mx8xx";
		// Drains the queued event messages one by one. If a take is interrupted, the queue is
		// replaced by a new empty LinkedQueue, which also ends the loop.
		while(!m_eventDataQueue.isEmpty())
		{
			try{
			m_eventDataQueue.take();
			}
			catch(InterruptedException e)
			{
				m_eventDataQueue = new LinkedQueue();
			}
		}
	}
	
	/**
	 * function to handle an event from the Device Router.
	 *
	 * @param pMsg: RouterMessage containing the event data.
	 */


	public void handleEvent(RouterMessage pMsg)
	{
	    // STRINGDATA takes priority over BINARYDATA. A message with neither is logged and dropped.
	    byte[] data=null;
	    String strData=null;
		strData = (String)pMsg.getValue("STRINGDATA");
		if(null != strData)
		{
			data = strData.getBytes();
		}
		else
		{
			data = (byte[])pMsg.getValue("BINARYDATA");
			if(null == data)
			{
				VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
				return;
			}
		}
		strData = new String(data);
		// The formatted copy is used only for the prefix checks; the raw bytes are what get
		// queued.
		String strEventString = Ascii.FormatBinaryData(data);
		
		
		// Replies starting with XEVT or XDAT are ignored here. For other replies, the first four
		// characters choose the case. XIFM, XSFM and XBAT match the commands in the form batch
		// built by requestCardSwipe, and they signal m_waitResponseEvent with code 403. Anything
		// else is treated as card data. A reply shorter than four characters makes substring
		// throw.
		if((!strEventString.startsWith("XEVT")) && (!strEventString.startsWith("XDAT")))
		{
			String strCardFormBackTimeOut = strEventString.substring(0, 4);
			if(strCardFormBackTimeOut.equals("XIFM"))
			{
			    VFLog.log(m_method, 4, "XIFM response received");
				m_waitResponseEvent.setEvent(403);
				return;
			}
		    else if(strCardFormBackTimeOut.equals("XSFM"))
			{
		    	VFLog.log(m_method, 4, "XSFM response received");
				m_waitResponseEvent.setEvent(403);
				return;
			}
			else if(strCardFormBackTimeOut.equals("XBAT"))
			{
	            VFLog.log(m_method, 4, "XBatch response received");
				m_waitResponseEvent.setEvent(403);
				return;
			}
			// Card data is wrapped in a new message of type 111 that carries the raw bytes. It is
			// queued only when the router's MSRRESPCMD value equals 81., and m_nDataCount counts
			// only the messages the queue accepted.
			RouterMessage msg = new RouterMessage();
			msg.setValue("MSGTYPE", new Integer(111));
			msg.setValue("BINARYDATA",data);
			
			if(pMsg.getValue("MSRRESPCMD").equals("81."))
			{
				if(true == this.updateEventQueue(msg))
				{
					m_nDataCount++;
				}

			}
			
			// With AutoDisable on, or with the link down, the device is marked disabled and no new
			// read is requested. Otherwise a new MSRWriteThread sends the next read packet, so
			// this handler returns without waiting for the device write.
			if((m_bAutoDisable) ||(m_bLinkDisconnected))
			{
				m_bDeviceEnabled = false;
			}
			else
			{
				MSRWriteThread queueMSRWriteT = new MSRWriteThread();
				queueMSRWriteT.start();
			}
			msg = null;
		}
	}
	/**
	 * A one-shot thread that rearms the reader. A JposException from requestCardSwipe is discarded
	 * and other exceptions are only printed, so a failed rearm reaches neither the caller nor the
	 * application.
	 */
	private class MSRWriteThread extends Thread
	{
		public void run()
		{
			try
			{
				VFLog.log(m_method, 4, "Sending Qxx command from the MSR thread");				
				requestCardSwipe();
			}
			catch(JposException je)
			{
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	public void FireDataEvent(RouterMessage pMsg)
	{
		int nTrackOkCode = 0;
		int nTrackAt = 0;
		String s =null;
		// The count is decremented before any check, so a message with null data, or a link
		// notice, also uses up one count.
		m_nDataCount--;

		
		byte[] data = (byte[])pMsg.getValue("BINARYDATA");
		if(null == data)
		{
			VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null data.");
			return;
		}
		// The bytes become a String only to test for the LINKDISCONNECT and LINKCONNECT notices.
		// These notices change m_bLinkDisconnected instead of carrying card data.
		String hexData = new String(data);
		//Check if it LINKDISCONNECTED event
		if(hexData.equals("LINKDISCONNECT")){
			m_bLinkDisconnected = true;
			int nErrCode= m_parser.getExtendedErrorCode();
			// nTrackOkCode is still 0 at this point, so the locus is JPOS_EL_INPUT and
			// FireErrorEvent responds with JPOS_ER_CLEAR and clears input.
			int iLocus= (0==nTrackOkCode)?JposConst.JPOS_EL_INPUT :JposConst.JPOS_EL_INPUT_DATA;
			RouterMessage msg = new RouterMessage();
			msg.setValue("ERRORCODE",new Integer(JposConst.JPOS_E_OFFLINE));
			msg.setValue("ERRORCODEEX", new Integer(nErrCode));
			msg.setValue("ERRORLOCUS", new Integer(iLocus));

			FireErrorEvent(msg);
			msg = null;
			return;
		}
		else if(hexData.equals("LINKCONNECT")){
			m_bLinkDisconnected = false;
			return;
		}
		
	// Parse the event data
		
		try
		{
			// Here the result of the optional parameter check only selects which line is logged.
			if(m_parser.checkForOptionalParams(data))
		    {	if(m_parser.isM_bEparmPresent()){
		    	VFLog.log(m_method, 2, m_deviceServiceDescription +"Optional Param check returned Eparms");
		    }
		    else if(m_parser.isM_bVSDPresent()){
		    	VFLog.log(m_method, 2, m_deviceServiceDescription +"Optional Param check returned VSD Data");
		    }
		    }
		    else{
		    	VFLog.log(m_method, 2, m_deviceServiceDescription +"No Optional  Param Found");
		    }
			
			// RSA_ENCRYPT set to 1 in the entry turns on RSA encryption before each parse. Any
			// other value leaves the flag as it was, so a value turned on earlier by directIO
			// stays on.
			if(m_jposEntry.hasPropertyWithName("RSA_ENCRYPT")){
				if(((String)m_jposEntry.getPropertyValue("RSA_ENCRYPT")).equals("1"))
				{
					m_parser.m_bRSAEncrypt = true;
				}
			}
			
			// The returned code is treated as a track bit mask in the check below. If parseData
			// throws, nTrackOkCode stays 0 and the unable-to-parse flag is set.
			nTrackOkCode = m_parser.parseData(data,m_nTracksToRead);
		}
		catch(JposException e)
		{
			VFLog.log(m_method, 5, "Coouldnot Parse the Card ");
			this.m_bunabletoParse =true;
		}	
		// When the parser reports a card data source, it is appended to the physical device name
		// until clearInput restores the name. For example, a source of S gives Mx8xx -S.
		s = m_parser.getCardDataSource();
		
		if(s!=null)
		{
			m_physicalDeviceName = "Mx8xx" + " -" + s; 
		}
		VFLog.log(m_method, 5, "Card Data source = "+s);
		
		// A parse failure skips the track check. Because nTrackOkCode is 0, the error locus is
		// JPOS_EL_INPUT.
		if(m_bunabletoParse)
		{
			int nErrCode= m_parser.getExtendedErrorCode();
			int iLocus = 0==nTrackOkCode?JposConst.JPOS_EL_INPUT :JposConst.JPOS_EL_INPUT_DATA;

            RouterMessage msg = new RouterMessage();
            msg.setValue("ERRORCODE",new Integer(JposConst.JPOS_E_FAILURE));
            msg.setValue("ERRORCODEEX", new Integer(nErrCode));
            msg.setValue("ERRORLOCUS", new Integer(iLocus));

            FireErrorEvent(msg);
            msg = null;
			return;
		}
		
		//throw the data event if anything returned matches what was asked for OR MSRERROR is configured as DATAEVENT
		//else throw a error event.
        if (( 0!=nTrackOkCode ) && (( nTrackOkCode & m_nTracksToRead) == m_nTracksToRead) || m_bFireDataEventForError ) {
			BaseControl control = m_coCallback.getEventSource();
			{
				char    trackReadError  = 0;
				char    trackEmptyError = 0;
				char    trackTestError  = 0;
				int nStatusFlag=0;

				// the status carries the length of each track
				char t0 = 0;
				// The four track lengths go to IntegerParam.makeParam after a zero t0, in order
				// from track 4 to track 1. The result, cast to int, becomes the DataEvent status.
				char t1 = (char)m_parser.getTrack1Length();
				char t2 = (char)m_parser.getTrack2Length();
				char t3 = (char)m_parser.getTrack3Length();
				char t4 = (char)m_parser.getTrack4Length();
				long nStatusCode = IntegerParam.makeParam(t0,t4,t3,t2,t1);
				
				DataEvent e = new DataEvent(control, (int)nStatusCode);
				
				m_coCallback.fireDataEvent(e);
			}
		}
		
		else 
		{			
			{
				// A nonzero nTrackOkCode means some tracks were read but not all of the requested
				// ones. That gives locus JPOS_EL_INPUT_DATA, so FireErrorEvent offers
				// JPOS_ER_CONTINUEINPUT and keeps the input unless the application changes the
				// response. A zero code gives JPOS_EL_INPUT, and the input is cleared.
				int nErrCode= m_parser.getExtendedErrorCode();
                int iLocus = 0==nTrackOkCode?JposConst.JPOS_EL_INPUT :JposConst.JPOS_EL_INPUT_DATA;

                RouterMessage msg = new RouterMessage();
                msg.setValue("ERRORCODE",new Integer(JposConst.JPOS_E_FAILURE));
                msg.setValue("ERRORCODEEX", new Integer(nErrCode));
                msg.setValue("ERRORLOCUS", new Integer(iLocus));

                FireErrorEvent(msg);
				msg = null;
			}
		}
	
	}
	/**
	 * Builds an ErrorEvent from ERRORCODE, ERRORCODEEX and ERRORLOCUS. When a value is missing, it
	 * falls back to JPOS_E_FAILURE, JPOS_E_EXTENDED and JPOS_EL_INPUT.
	 */
	public void FireErrorEvent(RouterMessage pMsg)
	{
		VFLog.log(m_method, 2, "Firing Error Event From MSR");
		BaseControl control = m_coCallback.getEventSource();
        Integer inte = (Integer)pMsg.getValue("ERRORCODE"); 
        int errorcode = ((null!=inte)?inte.intValue():JposConst.JPOS_E_FAILURE);
        inte=null;
        inte = (Integer)pMsg.getValue("ERRORCODEEX");
        int errorcodeex = ((null!=inte)?inte.intValue():JposConst.JPOS_E_EXTENDED);
        inte=null;
        inte = (Integer)pMsg.getValue("ERRORLOCUS");
        int iLocus = ((null!=inte)?inte.intValue():JposConst.JPOS_EL_INPUT);
        
        // An input-locus error is offered with JPOS_ER_CLEAR; any other locus is offered with
        // JPOS_ER_CONTINUEINPUT.
        int iCode = 0;
        if(JposConst.JPOS_EL_INPUT == iLocus)
        {
        	iCode = JposConst.JPOS_ER_CLEAR;
        }
        else
        {
        	iCode = JposConst.JPOS_ER_CONTINUEINPUT;
        }
        ErrorEvent e = new ErrorEvent(control, errorcode, errorcodeex, iLocus,iCode);
        m_coCallback.fireErrorEvent(e);
        // The response is read back after firing, because the application's handler can change it.
        // Input is kept only for an input-data error still answered with continue-input. In every
        // other case the state is set to 2 and clearInput runs; for example, an input-data error
        // that the handler changes to JPOS_ER_CLEAR also clears.
        if(!((JposConst.JPOS_EL_INPUT_DATA == iLocus) && (JposConst.JPOS_ER_CONTINUEINPUT ==  e.getErrorResponse())))
        {
        	m_nState = 2;
            clearInput();
        }
	}
    
	/**
	 * This also uses up one data count. The raw BINARYDATA reaches the application as a
	 * DirectIOEvent with event number 1 and data 0.
	 */
	public void FireDirectIOEvent(RouterMessage pMsg)
	{
		BaseControl control = m_coCallback.getEventSource();
		VFLog.log(m_method, 2, "FireDirectIOEvent() - entered, datacount="+m_nDataCount);
		m_nDataCount--;
		
		byte[] data = (byte[])pMsg.getValue("BINARYDATA");
		DirectIOEvent e = new DirectIOEvent(control, 1, 0, data);
		VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
		m_coCallback.fireDirectIOEvent(e);
	}
	
	/**
	 * Neither this method nor the next reads the message; each fires its event with 0.
	 */
	public void FireOutputCompleteEvent(RouterMessage pMsg)
	{
		BaseControl control = m_coCallback.getEventSource();
		OutputCompleteEvent e = new OutputCompleteEvent(control, 0);
		m_coCallback.fireOutputCompleteEvent(e);
	}
	public void FireStatusUpdateEvent(RouterMessage pmsg)
	{
		BaseControl control = m_coCallback.getEventSource();
		StatusUpdateEvent e = new StatusUpdateEvent(control, 0);
		m_coCallback.fireStatusUpdateEvent(e);
	}
	

	/**
	 * Clears only the parser fields. Unlike clearInput, it leaves the queue, the count and the
	 * active listener untouched.
	 */
	public void clearInputProperties() throws JposException
	{
		m_parser.clearProperties();
	}

	public int getCapWritableTracks() throws JposException 
	{
		return 0;
	}

	public int getEncodingMaxLength() throws JposException 
	{
        return JposConst.JPOS_E_ILLEGAL;
	}

	public int getTracksToWrite() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getTracksToWrite.");
	}
	
	public void setTracksToWrite(int pTracksToWrite) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support setTracksToWrite(int).");		
	}

	/**
	 * Rereads the MSRERROR and MSRFORM entry properties, may send a form batch, and then sends the
	 * current read packet. It is called when the device is enabled, from MSRWriteThread after each
	 * swipe, and from reEnableDevice.
	 */
	private void requestCardSwipe() throws JposException
	{
		VFLog.log(m_method, 4, "Inside requestCardSwipe()");
		
		if(m_jposEntry!=null)
		{
			try
			{
				// MSRERROR set to DATAEVENT makes incomplete reads come back as DataEvents. Any
				// other value, or an exception while reading the property, sets the flag false. A
				// missing property leaves the previous value in place.
				if(m_jposEntry.hasPropertyWithName("MSRERROR"))
				{
					String strMSRError;
					strMSRError = (String)m_jposEntry.getPropertyValue("MSRERROR");
					VFLog.log(m_method, 4, strMSRError);
					if(strMSRError.equals("DATAEVENT"))
					{
						VFLog.log(m_method, 4, "Setting m_bFireDataEventForError to true");
						m_bFireDataEventForError = true;
					}
					else
					{
						VFLog.log(m_method, 4, "setting m_bFireDataEventForError to false ");
						m_bFireDataEventForError = false;
					}
				}
			}
			catch(Exception ble)
			{
			    m_bFireDataEventForError = false;
			}
			
			// The form is shown only while AutoDisable is on.
			if(m_bAutoDisable)
			{
				try
				{
					if(m_jposEntry.hasPropertyWithName("MSRFORM"))
					{
						m_strMSRForm = (String)m_jposEntry.getPropertyValue("MSRFORM");
						if(m_strMSRForm.length() > 0)
						{
							String strRequest = "";
							String strFmt = "";
							VFLog.log(m_method, 4, "Displaying Form associated with MSR");
							// With MSRFORM set to CARD, the request before Ascii.UnBracket expands
							// the bracketed names is XBATCH<FS>XIFM<FS>CARD<RS>XSFM<FS>1. This is
							// one batch of the form commands whose replies handleEvent routes to
							// m_waitResponseEvent.
							strRequest = "XIFM<FS>" + m_strMSRForm;
							strRequest = Ascii.UnBracket(strRequest);
							strFmt += strRequest;
							strFmt += "<RS>";
							VFLog.log(m_method, 4, "Sending XBATCH");
							String strSubCommand = "XSFM<FS>" + "1";
							strFmt += strSubCommand;
							strRequest = "XBATCH<FS>" + strFmt;
		                    try {
		                        this.sendAndWaitForResponse(Ascii.UnBracket(strRequest));
		                    }
		                    catch (JposException je){
		                        throw je;
		                    }
		                    catch (Exception e) {
		                        throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured while attempting to communicate with device.", e);
		                    }
		        				
						}
					}
				}
		        catch(Exception ble)
		        {
		        	// This block catches every failure from the form step, including a
		        	// JposException rethrown from the send, and clears the form name.
		        	// requestCardSwipe then goes on to send the read packet.
		        	m_strMSRForm = "";
		        }
			}
		}
		else
		{
			// With no entry, the MSRERROR setting falls back to false.
			m_bFireDataEventForError = false;
		}
		try
		{
			VFLog.log(m_method, 1, "Sending Qxx command");
			// The read packet is sent only while the device is enabled. A call made after the
			// device was disabled just logs and sends nothing.
			if(getDeviceEnabled())
				this.sendDeviceCommand(m_strCmdPacket);
			else
				VFLog.log(m_method, 5, "MSR is not enabled so forget sending QXX");				
		}
        catch (JposException je){
            throw je;
        }
        catch (Exception e) {
            throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured while attempting to communicate with device.", e);
        }
    }
	
	/**
	 * Rearms the reader only when AutoDisable is off. With it on, the device stays disabled as
	 * handleEvent left it.
	 */
	public void reEnableDevice() throws JposException
	{
		if(!m_bAutoDisable)
		{
			requestCardSwipe();
		}
	}

	
	public void writeTracks(byte[][] pTracksData, int pTimeout)
			throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support writeTracks");
	}
    /**
     * function executes the Check Health for the Device
     * @param level
     */
	public void checkHealth(int level) throws JposException 
	{
        // The level argument is not used; the base health check always runs with the XCHKHLTH
        // command and false.
        super.checkHealth("XCHKHLTH", false) ;
	}


	public void authenticateDevice(byte[] pResponse) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support authenticateDevice");
	}


	public void deauthenticateDevice(byte[] pCommand) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support deauthenticateDevice");
	}


	public byte[] getAdditionalSecurityInformation() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getAdditionalSecurityInformation");
	}


	public String getCapCardAuthentication() throws JposException 
	{
		return "TRUE";
	}


	public int getCapDataEncryption() throws JposException 
	{
		return 16777216;
	}


	public int getCapDeviceAuthentication() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCapDeviceAuthentication");
	}


	public boolean getCapTrackDataMasking() throws JposException 
	{
		return true;
	}


	public byte[] getCardAuthenticationData() throws JposException 
	{
		byte[] temp = m_parser.getCardAuthenticationData();
        if(temp == null)
        {
        	VFLog.log(m_method, 5, "Returning Card Authentication Data as empty string as emptytrackformat is set ");
        	// A missing value is returned as an empty array when emptytrackformat is set, otherwise
        	// as null.
        	return m_bemptytrackformat ? "".getBytes() : null;
        }
        else
		    return temp;
	}


	public int getCardAuthenticationDataLength() throws JposException 
	{
		return this.m_parser.getCardAuthenticationDataLength();
	}


	public String getCardPropertyList() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCardPropertyList");
	}


	public String getCardType() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCardType");
	}


	public String getCardTypeList() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getCardTypeList");
	}


	public int getDataEncryptionAlgorithm() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getDataEncryptionAlgorithm");
	}


	public boolean getDeviceAuthenticated() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getDeviceAuthenticated");
	}


	public int getDeviceAuthenticationProtocol() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getDeviceAuthenticationProtocol");
	}


	public byte[] getTrack1EncryptedData() throws JposException 
	{
		// Follows the same null rule as the plain track getters: an empty array with
		// emptytrackformat, null otherwise.
		byte[] ret = m_parser.getTrack1EncryptedData();	
		if(ret == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Encrypted Track1 as empty string as emptytrackformat is set ");
				ret = "".getBytes();	
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Encrypted Track1 as NULL");
			}	
		}
		return ret;
	}


	public int getTrack1EncryptedDataLength() throws JposException 
	{
		// Lengths for encrypted tracks 1 and 2 come from the parser, while tracks 3 and 4 are
		// measured from formatted data further down.
		return m_parser.getEncryptedTrack1Length();
	}


	public byte[] getTrack2EncryptedData() throws JposException 
	{
		byte[] ret = m_parser.getTrack2EncryptedData(); 	
		if(ret == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Encripted Track2 as empty string as emptytrackformat is set ");	
				ret = "".getBytes();	
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Encrypted Track2 as NULL");
			}	
		}
		return ret;
	}


	public int getTrack2EncryptedDataLength() throws JposException 
	{
		return m_parser.getEncryptedTrack2Length();
	}


	public byte[] getTrack3EncryptedData() throws JposException 
	{
		byte[] ret = m_parser.getTrack3EncryptedData();	
		if(ret == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Encripted Track3 as empty string as emptytrackformat is set ");	
				ret = "".getBytes();
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Encrypted Track3 as NULL");
			}	
		}
		return ret;
	}


	public int getTrack3EncryptedDataLength() throws JposException 
	{
		// This is the length of the Ascii.FormatBinaryData text for the track, not of the raw
		// bytes, so it depends on how that formatting expands each byte.
		return (Ascii.FormatBinaryData(getTrack3EncryptedData())).length();
	}


	public byte[] getTrack4EncryptedData() throws JposException 
	{
		byte[] ret =  m_parser.getTrack4EncryptedData();
		if(ret == null)
		{
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5, "Returning Encripted Track4 as empty string as emptytrackformat is set ");
				ret = "".getBytes();	
			}
			else
			{
				VFLog.log(m_method, 5, "Returning Encrypted Track4 as NULL");
			}	
		}
		return ret;
	}


	public int getTrack4EncryptedDataLength() throws JposException 
	{
		return Ascii.FormatBinaryData(getTrack4EncryptedData()).length();
	}


	public String getWriteCardType() throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support getWriteCardType");
	}


	public void retrieveCardProperty(String pPropertyName, String[] psPropertyValue) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support retrieveCardProperty");
	}


	public void retrieveDeviceAuthenticationData(byte[] pResponse) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support retrieveDeviceAuthenticationData");
	}

	public void retrieveDeviceAuthenticationData(byte[][] pResponse) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support retrieveDeviceAuthenticationData");
	}

	public void setDataEncryptionAlgorithm(int pAlgorithm) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support setDataEncryptionAlgorithm");
	}


	public void setWriteCardType(String pWriteCardType) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support setWriteCardType");
	}


	public void updateKey(String pKeyName, String pKey) throws JposException 
	{
		throw new jpos.JposException(jpos.JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription + " does not support updateKey");
	}
}
