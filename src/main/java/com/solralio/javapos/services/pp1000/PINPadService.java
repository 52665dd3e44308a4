package com.solralio.javapos.services.pp1000;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.PINPadService111;

/**
 * 
 * This class implements the JavaPOS PINPad service specific to
 * Solralio PINpad 1000 SE. 
 */

public class PINPadService
	extends DeviceService
	implements PINPadService111, DeviceEventHandler {

	private String m_strEncryptedPIN		= "";
	private String m_strKeySerialNumber		= "";
	private String m_strMerchantID			= "";
	private String m_strTerminalID			= "";
	private String m_strAccountNumber 		= "";
	private String m_strWorkingKey 			= "";
	private String m_strEncryptionType 		= "";
	private int m_nMaxPINLength				= 12;
	private int m_nMinPINLength				= 4;
	private int m_nTransactionType			= 0;
	private int	MIN_LENGTH_DUKPT			= 31;
	private int	MIN_LENGTH_MS				= 21;
	private long m_lAmount 					= 0;
	private byte [] m_baTrack1Data			= null;
	private byte [] m_baTrack2Data			= null;
	private byte [] m_baTrack3Data			= null;
	private byte [] m_baTrack4Data			= null;
	private String m_strPrompt1 			= "ENTER PIN";
 	private String m_strPrompt2 			= " ";
	private String m_strPrompt3 			= "PROCESSING PLEASE WAIT... ";
	private char   m_cNullPinFlag 			= 'Y';
	private char   m_cCCNVFlag 				= '0';
	
	private boolean m_bEnablePINEntry		= false;
	private boolean m_bEFTEnabled			= false;
	private boolean m_bIsBusy			= false;

	private static PINPadService m_oPPObject = null; 

	public static PINPadService getPINPadServiceObject() {
		return m_oPPObject;
	}
	
	public boolean isBusy() {
		return m_bIsBusy;
	}
	
	/**
	 * default constructor
	 */
	public PINPadService() {
	
		m_method = "PINPad_SO";
		m_nListenerID = 1;
		m_deviceServiceDescription = "com.solralio.javapos.services.pp1000.PINPadService";
		m_physicalDeviceDescription = "SolraLio PINpad 1000 SE " + "sdevice.";
		m_physicalDeviceName = "PINpad 1000";
		m_deviceServiceVersion = 1011000;
		m_eventHandler = this;

		VFLog.log(m_method, 4, "Opening service object - " + m_deviceServiceDescription);	
	}

	/*****************************************************************************
	* COMMON PROPERTIES
	*****************************************************************************/

	/**
	 * Opens a connection to the PINPad device represented by this JavaPOS Service.
	 * @param strLogicalDeviceName.
	 * @param objEventCallback
	 */
	public void open(String strLogicalDeviceName, EventCallbacks objEventCallback)
		throws JposException {

		// The service type is written into the entry before super.open() runs, so the base class
		// opens the service with the PIN pad type.
		if (!m_jposEntry.hasPropertyWithName("serviceType")
			|| ((String) m_jposEntry.getPropertyValue("serviceType")).length()
				>= 1) {
			m_jposEntry.addProperty("serviceType", PropertiesAdmin.PINPADSERVICE);
		}
		super.open(strLogicalDeviceName, objEventCallback);
	}

	/**
	 * Returns the power reporting capabilities of the device.
 	 */
	public int getCapPowerReporting() throws JposException {
		return JposConst.JPOS_PR_NONE;
	}

	/*
	* Returns the power reporting being used.
	*/	
	public int getPowerNotify() throws JposException {
		return JposConst.JPOS_PN_DISABLED;
	}

	/**
	 * Sets the power reporting being used.
 	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"setPowerNotify is not supported by "
			+ m_deviceServiceDescription);
	}

	/**
	 * Returns the state of the power.
 	 */
	public int getPowerState() throws JposException {
		return JposConst.JPOS_PS_UNKNOWN;
	}

	/*****************************************************************************
	* PINPAD CAPABILITIES
	****************************************************************************/

	/**
	 * Returns the display capability of the connected device.
	 */	
	public int getCapDisplay() throws JposException {
		return 2;
	}

	/**
	 * Returns the languages supported by the connected device.
	 */	
	public int getCapLanguage() throws JposException {
		return 1;
	}

	/**
	 * Returns if keyboard is used during PIN entry.
	 */	
	public boolean getCapKeyboard() throws JposException {
		return true;
	}

	/**
	 * Returns if MAC calculation is supported by the connected device.
	 */	
	public boolean getCapMACCalculation() throws JposException {
		return false;
	}

	/**
	 * Returns if client application can control the beep by PINPad device.
	 */	
	public boolean getCapTone() throws JposException {
		return false;
	}

	/*****************************************************************************
	* PINPAD PROPERTIES
	*****************************************************************************/

	/**
	 *Contains the number of data elements in the input queue.
	 */
	public int getDataCount() throws JposException {
		return m_nDataCount;
	}

	/**
	 * Defines whether the DataEvent is enabled.
	 */
	public boolean getDataEventEnabled() throws JposException {
		return m_bDataEventEnabled;
	}

	/**
	 * Determines whether a DataEvent is enabled and triggered.  For applications using the asynchronous model,
	 * if there is input data in the queue when this property is set to true, the driver must queue a DataEvent immediately.
	 */
	public void setDataEventEnabled(boolean dataEventEnabled)
		throws JposException {

		// Enabling data events sets an event on the event thread at once, so input that is already
		// queued is delivered without waiting for new data.
		m_bDataEventEnabled = dataEventEnabled;
		if (m_bDataEventEnabled)
			m_eventThread.setEvent(401);
		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	/**
	 *Contains a comma-delimited list of available languages by the indicated type of prompt.
	 */

	public String getAvailableLanguagesList() throws JposException {
	
		return "";
	}

	/**
	 *Contains the list of available prompts.
	 */

	public String getAvailablePromptsList() throws JposException {
		return "";
	}	

	/**
	 *Contains the maximum PIN length to be accepted.
	 */
	public int getMaximumPINLength() throws JposException {
		return m_nMaxPINLength;
	}	

	/**
	 * Defines the maximum PIN length to be accepted.
	 */
	public void setMaximumPINLength(int maximumPINLength)
		throws JposException {
			m_nMaxPINLength = maximumPINLength;
	}	

	/**
	 *Contains the merchant identifier.
	 */
	public String getMerchantID() throws JposException {
		return m_strMerchantID;
	}	

	/**
	 * Defines the merchant identifier.
	 */
	public void setMerchantID(String merchantID)
		throws JposException {
			m_strMerchantID = merchantID;
	}	

	/**
	 *Contains the minimum length of the PIN to be accepted.
	 */
	public int getMinimumPINLength() throws JposException {
		return m_nMinPINLength;
	}	

	/**
	 * Defines the minimum length of the PIN to be accepted.
	 */
	public void setMinimumPINLength(int minimumPINLength)
		throws JposException {
			m_nMinPINLength = minimumPINLength;
	}	

	/**
	 *Controls access to the PIN entry device.
	 */
	public boolean getPINEntryEnabled() throws JposException {
		return m_bEnablePINEntry;
	}	

	/**
	 *Contains the identification of the current prompt.
	 */
	public int getPrompt() throws JposException {
        return 0;
    }

	/**
	 * Defines the identification of the current prompt.
	 */
	public void setPrompt(int prompt)
		throws JposException {
    }

	/**
	 *Contains the identification of the language to be used.
	 */
	public String getPromptLanguage() throws JposException {
		return "";
	}	

	/**
	 * Defines the identification of the language to be used.
	 */
	public void setPromptLanguage(String promptLanguage)
		throws JposException {
	}	

	/**
	 *Contains the identifier of the terminal.
	 */
	public String getTerminalID() throws JposException {
		return m_strTerminalID;
	}	

	/**
	 * Defines the identifier of the terminal.
	 */
	public void setTerminalID(String terminalID)
		throws JposException {
			m_strTerminalID = terminalID;
	}	

	/**
	 * Contains the customer account number or track 1 structured data.
	 */
	public String getAccountNumber() throws JposException {
		return m_strAccountNumber;
	}

	/**
	 * Defines the customer account number or track 1 structured data.
	 */
	public void setAccountNumber(String accountNumber) throws JposException {
		m_strAccountNumber = accountNumber;
	}

	/**
	 * Contains the key serial number.
	 */
	public String getAdditionalSecurityInformation() throws JposException {
		return m_strKeySerialNumber;
	}

	/**
	 * Contains the amount to be authorized by the transaction (without leading zeros).
	 */
	public long getAmount() throws JposException {
		return m_lAmount;
	}

	/**
	 * Defines the amount to be authorized by the transaction (without leading zeros).
	 */
	public void setAmount(long baSaleAmount) throws JposException {
		m_lAmount = baSaleAmount;
	}

	/**
	 * Contains the track 1 data.
	 */
	public byte[] getTrack1Data() throws JposException {
		return m_baTrack1Data;
	}

	/**
	 * Defines the track 1 data.
	 */
	public void setTrack1Data(byte[] track1Data) throws JposException {
		m_baTrack1Data = track1Data;
	}

	/**
	 * Contains the track 2 data.
	 */
	public byte[] getTrack2Data() throws JposException {
		return m_baTrack2Data;
	}

	/**
	 * Defines the track 2 data.
	 */
	public void setTrack2Data(byte[] track2Data) throws JposException {
		m_baTrack2Data = track2Data;
	}

	/**
	 * Contains the track 3 data.
	 */
	public byte[] getTrack3Data() throws JposException {
		return m_baTrack3Data;
	}

	/**
	 * Defines the track 3 data.
	 */
	public void setTrack3Data(byte[] track3Data) throws JposException {
		m_baTrack3Data = track3Data;
	}

	/**
	 * Contains the track 4 data.
	 */
	public byte[] getTrack4Data() throws JposException {
		return m_baTrack4Data;
	}

	/**
	 * Defines the track 4 data.
	 */
	public void setTrack4Data(byte[] track4Data) throws JposException {
		m_baTrack4Data = track4Data;
	}
	
	/**
	 * Returns the transaction type to be done.
	 */
	public int getTransactionType() throws JposException {
		return m_nTransactionType;
	}

	/**
	 * Defines the transaction type to be done; only the values 1 to 5 are accepted.
	 */
	public void setTransactionType(int transType) throws JposException {

		// Only transaction types 1 to 5 are stored. Any other value throws and leaves the previous
		// type unchanged.
		switch (transType) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
			case 5 :
				m_nTransactionType = transType;
				break;

			default :
				throw new JposException(
					JposConst.JPOS_E_ILLEGAL,
					"The transactionType value is not supported.");
		}
	}

	/**
	 * Defines the working key to be used to encrypt the PIN.
	 */
	public void updateKey(int key, String value)
		throws JposException {
			// Only the value is kept. The key argument is ignored, and an empty value counts as no
			// working key.
			m_strWorkingKey = value;
	}

	/**
	 * Causes the device to compute the MAC for a message and place the result in a string.
	 */
	public void computeMAC(String value, String [] str)
		throws JposException {
		
		throw new JposException(
			JposConst.JPOS_E_ILLEGAL,
			"computeMAC is not supported by "
			+ m_deviceServiceDescription);
	}
	
	/**
	 * Causes the device to verify the MAC of a message.
	 */
	public void verifyMAC(String res) throws JposException {

		throw new JposException(
			JposConst.JPOS_E_ILLEGAL,
			"verifyMAC is not supported by "
			+ m_deviceServiceDescription);
	}

	
	/**
	 * Contains the enciphered PIN.
	 */
	public String getEncryptedPIN() throws JposException {
		return m_strEncryptedPIN;
	}

	
	/**
	 * Provides direct Input/Output access to the connected device.
	 */
	public void directIO(int command, int [] data, Object object)
		throws JposException {
	}

	/**
	 * closes the connection to the connected device.
	 */
	public void close() throws JposException {
		// Pending input and transaction data are cleared before the base class closes the device.
		clearInput();
		super.close();
	}

	/**
	 * Releases the connected device.
	 */
	public void release() throws JposException {
		// Release also clears input first, so a later claim starts with no leftover PIN or track
		// data.
		clearInput();
		super.release();
	}
	
	/**
	 * clears the input data
	 */
	public void clearInput()
	{
		VFLog.log(m_method, 1, "Inside clearInput()");

		// Only the transaction data is reset here. The PIN length limits and the prompts keep
		// their values.
		clearProperties();
		m_nDataCount = 0;
		m_bJposErrContinueInput = false;
		m_nState = m_deviceState.getDeviceState();
		// The listener is released so that later device data is no longer routed to this service.
		m_deviceState.releaseActiveListener(m_nListenerID);
		
		// Any pending messages are discarded. If take() is interrupted, the queue is replaced by
		// an empty one, which ends the loop.
		while (!m_eventDataQueue.isEmpty()) {
			try {
				m_eventDataQueue.take();
			} catch (InterruptedException e) {
				m_eventDataQueue = new LinkedQueue();
			}
		}
	}
	
	/**
	 *Sets the Properties to their uninitialized state.
	 */
	private void clearProperties()
	{
		m_strEncryptedPIN = "";
		m_strKeySerialNumber ="";
		m_strMerchantID ="";
		m_strTerminalID ="";
		m_strAccountNumber = "";
		m_strWorkingKey = "";
		m_strEncryptionType = "";
		m_nTransactionType = 0;
		m_lAmount = 0;
		m_baTrack1Data = null;
		m_baTrack2Data = null;
		m_baTrack3Data = null;
		m_baTrack4Data = null;
	}
	
	/**
	 * Expands on the essential properties and prepares the device to received a PIN block.
	 */
	public void beginEFTTransaction(String strTransactionType, int iTransactionKey)
		throws JposException {

		// Checks that the device is enabled before any transaction state is touched.
		okToProceed(CHKLVL_ENABLED);
		
		m_bEFTEnabled = true;
		
		// use the configured working key, if not already set.
		if(0==m_strWorkingKey.length() && m_jposEntry.hasPropertyWithName("WORKINGKEY"))
			m_strWorkingKey = (String)m_jposEntry.getPropertyValue("WORKINGKEY");
		 
		// select the encryption type: configured value or DUKPT when none is given.
		if(null == strTransactionType) {
			if(m_jposEntry.hasPropertyWithName("ENCRYPTION"))
		  		m_strEncryptionType = (String)m_jposEntry.getPropertyValue("ENCRYPTION");
			else
				m_strEncryptionType = "DUKPT";
		}
		else {
			if(strTransactionType.equals("M/S")) // master/session
				m_strEncryptionType = "M/S";
			else // DUKPT
				m_strEncryptionType = "DUKPT";
		}
			
		// Master/session encrypts with the working key, which enablePINEntry sends inside the Z62
		// command. So an empty key is rejected here, before the device is contacted.
		if((0==m_strEncryptionType.compareToIgnoreCase("M/S")) && 0==m_strWorkingKey.length())
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Using master session with no working key. Call updateKey() to set the working key.");
				
		// The account number must be present because enablePINEntry builds the Z62 command from
		// it.
		if(0 == m_strAccountNumber.length()) 
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Account Number must be provided before beginEFTTransaction.");

		m_bEFTEnabled = true;
		// The service reports busy from here on, until the device answers or endEFTTransaction
		// ends the transaction.
		m_bIsBusy = true;
	}

	/**
	 * Cancels the current PIN transaction.
	 */
	public void endEFTTransaction(int value)
		throws JposException {
		
		// Command 72 is sent to end the transaction. The EFT flag is cleared only when the send
		// succeeds. On failure the flag stays set and the exception propagates.
		String strCommand = null;
		
		strCommand = "72";
		try {
			sendDeviceCommand(strCommand); 
		 }
		catch (JposException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured" +
									" while attempting to comunicate with device.", e);
		}
		m_bEFTEnabled=false;
		m_bIsBusy = false;
	}
	
	/**
	 * Waits for the customer to enter the PIN using the keyboard attached to the PINpad device.
	 */
	public void enablePINEntry() throws JposException {
		okToProceed(CHKLVL_ENABLED);
		// These are the same checks as in beginEFTTransaction, repeated here. updateKey(),
		// setAccountNumber() or clearInput() may have changed the state in between.
		if(!m_bEFTEnabled) 
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
				"beginEFTTransaction must be called before enablePINEntry.");

		if((0==m_strEncryptionType.compareToIgnoreCase("M/S")) && 0==m_strWorkingKey.length())
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Using master session with no working key. call updateKey() to set the working key.");
				
		if(0 == m_strAccountNumber.length()) 
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Account Number must be provided before enablePINEntry.");

		String strAccount=null;
		String strCommand=null;
		int index, index1, index2, index3;
		
		VFLog.log(m_method, 4, "Sending Z62 command");	

		// Default prompts and flags; the account number may carry FS-separated
		// prompts and flags that override them.
		m_strPrompt1 = "ENTER PIN...";
 		m_strPrompt2 = "PROCESSING..."; 
		m_strPrompt3 = "PLEASE WAIT...";
		m_cNullPinFlag='Y';
		m_cCCNVFlag='1';
		strAccount = m_strAccountNumber;
		// Only the text before the first FS is sent as the account. Without any FS, the whole
		// string is the account and the defaults above stay in effect.
		index = m_strAccountNumber.indexOf('\034');
		if(-1!=index) { 
			 try {
			 	// there are prompts, extract and remove them
				strAccount = m_strAccountNumber.substring(0, index);
				index1 = m_strAccountNumber.indexOf('\034', index+1);
				if (-1 != index1) {
					VFLog.log(m_method, 4, "Extracting prompt1index1 = " +
												(new Integer(index1)).toString());
												
					m_strPrompt1 = m_strAccountNumber.substring(index+1, index1);
					index2 = m_strAccountNumber.indexOf('\034', index1+1);
					if (-1 != index2) {
						VFLog.log(m_method, 4, "Extracting prompt2index = " +
																				(new Integer(index2)).toString());
						m_strPrompt2 = m_strAccountNumber.substring(index1+1, index2);
						index3 = m_strAccountNumber.indexOf('\034', index2+1);
						if (-1 != index3) {
							m_strPrompt3 = m_strAccountNumber.substring(index2+1, index3);
							VFLog.log(m_method, 4, "Extracting prompt3index1 = " +
                                    (new Integer(index3)).toString());
							// The flags sit at fixed offsets after the third separator. The
							// null-PIN flag is one character past it and the CCNV flag is three
							// characters past it, so the character between them is skipped.
							m_cNullPinFlag=m_strAccountNumber.charAt(index3+1);
							m_cCCNVFlag=m_strAccountNumber.charAt(index3+3);	
						}
					} 
				}
			} catch (IndexOutOfBoundsException ex){
				VFLog.log(m_method, 4, ex.toString());
			} 
		}
		
		strCommand = "Z62.";
        String strFS = "";
        byte[] temp = new byte[1];
        temp[0] = 0x1C;
        strFS = new String(temp);
		
	    if(0==m_strEncryptionType.compareToIgnoreCase("M/S")) {
		    // Only master/session sends the working key after the separator. DUKPT sends an empty
		    // field there.
		    strCommand += strAccount + "<FS>" + m_strWorkingKey;
	    } else {
		    strCommand += strAccount + "<FS>";
	    }
	    String strTmp = "";
		// PIN lengths are sent as two digits, zero-padded below 10. With the defaults of min 4 and
		// max 12, "0412" is appended.
		if (m_nMinPINLength < 10) {
			strTmp = "0" + ( new Integer(m_nMinPINLength)).toString();
		}
		else	
			strTmp = (new Integer(m_nMinPINLength)).toString();
			
		strCommand += strTmp ;
		strTmp = "";
		if (m_nMaxPINLength < 10) {
			strTmp = "0" + ( new Integer(m_nMaxPINLength)).toString();
		}
		else	
			strTmp = (new Integer(m_nMaxPINLength)).toString();				
			
		strCommand += strTmp;
		// The null-PIN flag directly precedes prompt 1 with no separator. The CCNV flag closes the
		// command after the last separator.
		strCommand += m_cNullPinFlag + m_strPrompt1; 			
		strCommand += "<FS>" + m_strPrompt2 + "<FS>" + m_strPrompt3 + "<FS>" + m_cCCNVFlag;
		
		// The "<FS>" tokens in the text are written in bracketed form, and the whole command is
		// passed through Ascii.UnBracket before it is sent.
		strCommand = Ascii.UnBracket(strCommand);
		// PIN entry is flagged before the send. If the send throws, the flag remains true until
		// handleEvent clears it.
		m_bEnablePINEntry = true;
		try {
			sendDeviceCommand(strCommand);
			// The listener is made active only after the command was sent without an exception.
			// handleEvent releases it again when the device answers.
			m_deviceState.setActiveListener(m_nListenerID);		 
		}
		catch (JposException e) {
			throw e;
		}
		catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "An exception occured" +
									" while attempting to communicate with device.", e);
		}
		m_bIsBusy = true;
	}

	/*****************************************************************************
	 * DeviceEventHandler interface.
	 * handleEvent, FireDataEvent, FireErrorEvent.
	 *****************************************************************************/
	/**
	 * Called, from the event queue thread, to handle data records inserted into queue.
	 * @param message messages inserted in event queue.
	 */
	public void handleEvent(RouterMessage message) {
		int nEventStatus;

		m_bEnablePINEntry = false;
		m_bIsBusy = false;
		nEventStatus=0;
		boolean bErrorFlag = false;
		String strData = null;
		byte [] baTemp = null;
		byte [] baPinData = null;
		byte [] baKeyData = null;

		m_deviceState.releaseActiveListener(m_nListenerID);

		/*
		 *  First, accept both string and binary data.
		 */
		strData= (String) message.getValue("STRINGDATA");
		if (null != strData) {
			baTemp = strData.getBytes(); 
		} else {
			baTemp = (byte []) message.getValue("BINARYDATA");
			if (null == baTemp) {
				VFLog.log(m_method,5,"handleEvent called, however, there is no event data.");
				return;
			}
		}
		if (baTemp.length == 0) {
			VFLog.log(m_method,4,"inputData length is 0");
			return;
		}
		// A leading byte of 4 (EOT) means the customer cancelled. A leading byte of 5 means the
		// credit key was pressed. Neither of these carries a PIN block.
		if (baTemp[0] == 4) {
			VFLog.log(m_method,4, "Got EOT in PINpad Data Event");
			nEventStatus = 1; // Cancel
		}
		else if (baTemp[0] == 5) {
			VFLog.log(m_method,4, "CREDIT Pressed");
			nEventStatus = 0;
		} else {
			// In all other replies the last 16 bytes are the PIN block.
			baPinData = new byte[16];
		    if ((0 == m_strEncryptionType.compareToIgnoreCase("DUKPT")) && MIN_LENGTH_DUKPT > baTemp.length) {
					bErrorFlag = true;
		    } else if (0 == m_strEncryptionType.compareToIgnoreCase("DUKPT")) {
		    	//	strip PIN data
		    	System.arraycopy(baTemp, baTemp.length-16, baPinData, 0, 16);
		    	// strip key data and save.
		    	baKeyData = new byte[baTemp.length-16];
				System.arraycopy(baTemp, 0, baKeyData, 0, baTemp.length-16);
				VFLog.log(m_method,4, "PINPad type is PP1000, don't Strip the first 5 digits");
		    } else if(MIN_LENGTH_MS>baTemp.length) {
					bErrorFlag = true;
			} else {
					// the last 16 bytes of the data are the PIN block.
					System.arraycopy(baTemp, baTemp.length-16, baPinData, 0, 16);
	    	}
		} 
		/*
		 *		Take care of errors first, then cancel, if applicable, then handle success.
		 */
		if (bErrorFlag) {
			m_nState = JposConst.JPOS_S_ERROR;
			/*
			 *	message data too short: fire an error event
			 */	 
			RouterMessage msg = new RouterMessage();
			msg.setValue("MSGTYPE", new Integer(112));
			msg.setValue("ERRORCODE", new Integer (JposConst.JPOS_E_FAILURE));
			msg.setValue("ERRORCODEEX", new Integer (114));
			msg.setValue("ERRORLOCUS", new Integer (JposConst.JPOS_EL_INPUT));
			updateEventQueue(msg);
			baPinData = null;
			baKeyData = null;
			baTemp = null;
			return;			
		}
		Integer objStatus;
		// The device status is mapped to the DataEvent status: a cancel gives 2, and credit or a
		// PIN gives 1.
		if (nEventStatus != 0)
			objStatus = new Integer(2);
		else
			objStatus =new Integer(1);
		RouterMessage msg = new RouterMessage();
		msg.setValue("MSGTYPE", new Integer(111));
		if(null != baPinData)
			msg.setValue("ENCRYPTEDPIN",new String(baPinData));
		if(null != baKeyData)
			msg.setValue("KEYSERIAL",new String(baKeyData));
		msg.setValue("EVENTSTATUS", objStatus);
		// DataCount grows only when the message was actually queued. FireDataEvent lowers it by
		// one for each event it delivers.
		if(true == updateEventQueue(msg))
			m_nDataCount++;
		baPinData = null;
		baKeyData = null;
		baTemp = null;
	}

	/**
	 * Prepares extracted data and fires a DataEvent. Called from event thread.
	 * @param message - information placed in this message will be used to initialize DataEvent.
	 * If the DeviceEventHandler for a device object must support several event types, 
	 * it is the responsibility of device object firing the event to thow two or more different message types  
	 * and for the DeviceEventHandler to handle the specific message type.
	 */
	public void FireDataEvent(RouterMessage message) {
		
		// Status 2 is the fallback for a message without EVENTSTATUS. In that case the PIN and key
		// serial are also blanked, so no stale values are exposed.
		int nStatus=2;
		m_nDataCount--;
		
		// The PIN and key serial properties are filled before the event fires, so listeners can
		// read them inside the DataEvent.
		m_strEncryptedPIN = (String) message.getValue("ENCRYPTEDPIN");
		if (null == m_strEncryptedPIN) m_strEncryptedPIN = "";
		
		m_strKeySerialNumber = (String) message.getValue("KEYSERIAL");
		if (null == m_strKeySerialNumber) m_strKeySerialNumber = "";
		
		Integer objStatus = (Integer) message.getValue(
					"EVENTSTATUS");
		if(null == objStatus) {
			m_strEncryptedPIN = "";
			m_strKeySerialNumber = "";
			VFLog.log(m_method, 5, m_deviceServiceDescription +
				" received a FireDataEvent with null status param.");
		}
		else
			nStatus = objStatus.intValue();

		BaseControl objEventSource = m_coCallback.getEventSource();
		DataEvent objEvent = new DataEvent(objEventSource, nStatus);
		m_coCallback.fireDataEvent(objEvent);
	}

	/**
	 * Prepares extracted data and fires an ErrorEvent. Called from event thread.
	 * @param message - information placed in this message will be used to initialize ErrorEvent.
	 * If the DeviceEventHandler for a device object must support several event types, 
	 * it is the responsibility of device object firing the event to thow two or more different message types  
	 * and for the DeviceEventHandler to handle the specific message type.
	 */
	public void FireErrorEvent(RouterMessage message) {
		
		BaseControl objEventSource = m_coCallback.getEventSource();
		// These defaults apply to any field the message lacks. They match the values handleEvent
		// puts in its own error message.
		int nErrorCode = JposConst.JPOS_E_FAILURE;
		int nErrorCodeEx = 114;
		int nErrorLocus = JposConst.JPOS_EL_INPUT;
		int nErrorResponse = JposConst.JPOS_ER_CLEAR;

		Integer objErrorCode = (Integer) message.getValue(
			"ERRORCODE");
		if (null != objErrorCode)
			nErrorCode = objErrorCode.intValue();

		Integer objErrorCodeEx = (Integer) message.getValue(
			"ERRORCODEEX");
		if (null != objErrorCodeEx)
			nErrorCodeEx = objErrorCodeEx.intValue();

		Integer objErrorLocus = (Integer) message.getValue(
			"ERRORLOCUS");
		if (null != objErrorLocus)
			nErrorLocus = objErrorLocus.intValue();
		
		ErrorEvent objEvent = new ErrorEvent(objEventSource, nErrorCode, nErrorCodeEx, nErrorLocus, nErrorResponse);
		m_coCallback.fireErrorEvent(objEvent);
		// The state is set to idle, but clearInput() then reloads it from the device state.
		// clearInput() also drops queued data and resets the transaction properties.
		m_nState = JposConst.JPOS_S_IDLE;
		clearInput();
	}

	/**
	 * Prepares extracted data and fires an DirectIOEvent. Called from event thread.
	 * @param message - information placed in this message will be used to initialize DirectIOEvent.
	 * If the DeviceEventHandler for a device object must support several event types, 
	 * it is the responsibility of device object firing the event to thow two or more different message types  
	 * and for the DeviceEventHandler to handle the specific message type.
	 */
	public void FireDirectIOEvent(RouterMessage message) {

		DirectIOEvent objEvent = new DirectIOEvent("", 0, 0, "");
		m_coCallback.fireDirectIOEvent(objEvent);
	}

	/**
	 * Prepares extracted data and fires an OutputCompleteEvent. Called from event thread.
	 * @param message - information placed in this message will be used to initialize OutputCompleteEvent.
	 * If the DeviceEventHandler for a device object must support several event types, 
	 * it is the responsibility of device object firing the event to thow two or more different message types  
	 * and for the DeviceEventHandler to handle the specific message type.
	 */
	public void FireOutputCompleteEvent(RouterMessage message) {

		OutputCompleteEvent objEvent = new OutputCompleteEvent("", 0);
		m_coCallback.fireOutputCompleteEvent(objEvent);
	}

	/**
	 * Prepares extracted data and fires a StatusUpdateEvent. Called from event thread.
	 * @param message - information placed in this message will be used to initialize StatusUpdateEvent.
	 * If the DeviceEventHandler for a device object must support several event types, 
	 * it is the responsibility of device object firing the event to thow two or more different message types  
	 * and for the DeviceEventHandler to handle the specific message type.
	 */
	public void FireStatusUpdateEvent(RouterMessage message) {

		StatusUpdateEvent objEvent = new StatusUpdateEvent("", 0);
		m_coCallback.fireStatusUpdateEvent(objEvent);
	}

	/**
	 * Sets the input properties to their uninitialized state.
	 */
	public void clearInputProperties() throws JposException {

		clearProperties();
	}

	/**
	 * Tests whether the device is connected and operational.
	 * @param nNameOfLevel - Level 1,2,3, or internal, or external, etc.
	 */	
	public void checkHealth(int nNameOfLevel) throws JposException {
		
		// The health check sends the same command 72 that endEFTTransaction uses.
		String strCommand = "72";
		boolean bInternalTest = false;
	
		super.checkHealth(strCommand, bInternalTest);
	}
}
