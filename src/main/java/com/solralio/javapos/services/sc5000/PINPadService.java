package com.solralio.javapos.services.sc5000;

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
 * This class is the Service Object PINPad device for the Solralio SC5000
 * Payment Terminal.
 * 
 */

public class PINPadService extends DeviceService implements PINPadService111,
		DeviceEventHandler
{

	// Life Cycle
	// Mandatory
	private String m_strEncryptedPIN = "";

	private String m_strKeySerialNumber = "";

	// Optional
	private String m_strMerchantID = "";

	private String m_strTerminalID = "";

	private String m_strAccountNumber = "";

	private String m_strWorkingKey = "";

	private String m_strEncryptionType = "";

	private int m_nMaxPINLength = 12;
	private int m_nMinPINLength = 4;
	private int m_nTransactionType = 0;

	private int MIN_LENGTH_DUKPT = 31;
	private int MIN_LENGTH_MS = 21;

	private long m_lAmount = 0;

	private byte[] m_baTrack1Data = null;

	private byte[] m_baTrack2Data = null;

	private byte[] m_baTrack3Data = null;

	private byte[] m_baTrack4Data = null;

	private String m_strPrompt1 = "ENTER PIN";

	private String m_strPrompt2 = " ";

	private String m_strPrompt3 = "PROCESSING PLEASE WAIT... ";

	private char m_cNullPinFlag = 'Y';

	private char m_cCCNVFlag = '0';

	private boolean m_bEnablePINEntry = false;

	private boolean m_bEFTEnabled = false;

	private boolean m_bIsBusy = false;

	private static PINPadService m_oPPObject = null;

	/**
	 * Returns the static PINPad service object.
	 * 
	 * @return PINPadService object
	 */
	public static PINPadService getPINPadServiceObject()
	{
		return PINPadService.m_oPPObject;
	}

	/**
	 * Indicates if the device is busy
	 * 
	 * @return boolean
	 */
	public boolean isBusy()
	{
		return m_bIsBusy;
	}

	/**
	 * Creates the Service Object PINpad device for the sc5000 Payment
	 * Terminal.
	 */
	public PINPadService()
	{
		m_method = "PINPad_SO";
		// Listener ID 1 identifies this service to the device state for routing replies.
		m_nListenerID = 1;
		m_deviceServiceDescription = "com.solralio.javapos.services.sc5000.PINPadService";
		m_physicalDeviceDescription = "SolraLio sc5000 device.";
		m_physicalDeviceName = "sc5000";
		// The version is encoded as major*1000000 + minor*1000 + build: 1011000 gives 1.11.0.
		m_deviceServiceVersion = 1011000;
		m_eventHandler = this;
		VFLog.log(m_method, 4, "Opening service object - "
				+ m_deviceServiceDescription);
	}

	/**
	 * Opens a device server.
	 * 
	 * @param name Specifies a logical device name in the jpos.xml file.
	 * @param eventCallbacks Reference to the EventCallbacks object for the
	 *        control.
	 * @throws JposException
	 */
	public void open(String name, EventCallbacks eventCallbacks) throws JposException
	{

		if (!m_jposEntry.hasPropertyWithName("serviceType")
				|| ((String) this.m_jposEntry.getPropertyValue("serviceType")).length() >= 1)
		{
			// dynamically add the x.serviceType = pinpad for PinPad device
			m_jposEntry.addProperty("serviceType", PropertiesAdmin.PINPADSERVICE);
		}

		super.open(name, eventCallbacks);
	}

	public int getCapPowerReporting() throws JposException
	{
		// 0 is JPOS_PR_NONE: power reporting is not supported.
		int retValue = 0;
		// this method is used to get the capability to
		// report power event-The property is not applicable to a service.
		return retValue;
	}

	/**
	 * Gets the PowerNotify property
	 * 
	 * @return PowerNotify (0) Disabled
	 * @exception JposException
	 */
	public int getPowerNotify() throws JposException
	{
		// return the type of power notification for this device
		return JposConst.JPOS_PN_DISABLED;
	}

	/**
	 * Sets the PowerNotify property. Not supported by this device.
	 * 
	 * @param powerNotify as an integer object
	 * @exception JposException always
	 */
	public void setPowerNotify(int powerNotify) throws JposException
	{
		// this method is used to enable the property "PowerNotify".
		// Here it is not supported.
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"setPowerNotify is not supported by " + m_deviceServiceDescription);
	}

	public int getPowerState() throws JposException
	{
		// this method will gives the power state of the device
		return JposConst.JPOS_PS_UNKNOWN;
	}

	public int getCapDisplay() throws JposException
	{
		// 2 is PPAD_DISP_RESTRICTED_LIST.
		int retValue = 2;
		// This method reports if it can display user-specified text as well as
		// if a prewritten menu of prompts is available
		return retValue;
	}

	public int getCapLanguage() throws JposException
	{
		// 1 is PPAD_LANG_NONE.
		int retValue = 1;
		// This method reports if the device will accept a language value on
		// setPrompt
		return retValue;
	}

	public boolean getCapKeyboard() throws JposException
	{
		// This method reports if the device will allow the keyboard to be used
		// as an input source
		boolean retValue = true;
		return retValue;
	}

	public boolean getCapMACCalculation() throws JposException
	{
		// This method reports if the device can be used for computing a MAC
		boolean retValue = false;
		return retValue;
	}

	public boolean getCapTone() throws JposException
	{
		// This method reports if the device will emit a beep on setDisplayData
		boolean retValue = false;
		return retValue;
	}

	public int getDataCount() throws JposException
	{
		// This method return the number of complete PIN buffers if an EFT
		// transaction has been performed, otherwise this value is zero
		return m_nDataCount;
	}

	public boolean getDataEventEnabled() throws JposException
	{
		// This method returns the boolean value to enable-disable data events
		return m_bDataEventEnabled;
	}

	/**
	 * @param dataEventEnabled <code>true</code> or <code>false</code>
	 * @exception JposException
	 */
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
	{
		// this is used to enable the data events
		this.m_bDataEventEnabled = dataEventEnabled;
		if (this.m_bDataEventEnabled)
		{
			// Enabling data events signals the event thread with code 401 so that queued data can
			// be delivered.
			m_eventThread.setEvent(401);
		}

		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	public String getAvailableLanguagesList() throws JposException
	{
		String retValue = "";
		return retValue;
	}

	public String getAvailablePromptsList() throws JposException
	{
		String retValue = "";
		return retValue;
	}

	public int getMaximumPINLength() throws JposException
	{
		int retValue = m_nMaxPINLength;
		return retValue;
	}

	/**
	 * @param maximumPINLength as an int object
	 * @exception JposException
	 */
	public void setMaximumPINLength(int maximumPINLength) throws JposException
	{
		// This method is used to set maximum PIN length.
		m_nMaxPINLength = maximumPINLength;
	}

	public String getMerchantID() throws JposException
	{
		String retValue = m_strMerchantID;
		return retValue;
	}

	/**
	 * @param merchantID as a String object
	 * @exception JposException
	 */
	public void setMerchantID(String merchantID) throws JposException
	{
		// this method is used to set the merchant id
		m_strMerchantID = merchantID;
	}

	public int getMinimumPINLength() throws JposException
	{
		// This method is used to get the min. PIN length
		int retValue = m_nMinPINLength;
		return retValue;
	}

	/**
	 * @param minimumPINLength as int object
	 * @exception JposException
	 */
	public void setMinimumPINLength(int minimumPINLength) throws JposException
	{
		// This method is used to set the min. PIN length
		m_nMinPINLength = minimumPINLength;
	}

	public boolean getPINEntryEnabled() throws JposException
	{
		// this method returns true while PIN entry is enabled on the device
		// and false otherwise
		boolean retValue = m_bEnablePINEntry;
		return retValue;
	}

	public int getPrompt() throws JposException
	{
		int retValue = 0;
		// No prompts are supported for this device. Hence, return value is 0.
		return retValue;
	}

	/**
	 * @param prompt as an int object
	 * @exception JposException
	 */
	public void setPrompt(int prompt) throws JposException
	{
		// This method is not supported for this device
	}

	public String getPromptLanguage() throws JposException
	{
		String retValue = "";
		return retValue;
	}

	public void setPromptLanguage(String language) throws JposException
	{
	}

	public String getTerminalID() throws JposException
	{
		String retValue = m_strTerminalID;
		return retValue;
	}

	/**
	 * @param terminalID as a String object
	 * @exception JposException
	 */
	public void setTerminalID(String terminalID) throws JposException
	{
		// this method is used to set a unique terminal id
		m_strTerminalID = terminalID;

	}

	public String getAccountNumber() throws JposException
	{
		String retValue = m_strAccountNumber;
		return retValue;
	}

	/**
	 * @param accountNumber as a String object
	 * @exception JposException
	 */
	public void setAccountNumber(String accountNumber) throws JposException
	{
		// this method is used to set account number
		m_strAccountNumber = accountNumber;
	}

	public String getAdditionalSecurityInformation() throws JposException
	{
		String retValue = m_strKeySerialNumber;
		return retValue;
	}

	public long getAmount() throws JposException
	{
		long retValue = m_lAmount;
		return retValue;
	}

	/**
	 * @param amount the transaction amount in the minor unit of currency
	 * @exception JposException
	 */
	public void setAmount(long amount) throws JposException
	{
		// this method is set the amount for the transaction
		m_lAmount = amount;
	}

	public byte[] getTrack1Data() throws JposException
	{
		byte[] retValue = m_baTrack1Data;
		return retValue;
	}

	/**
	 * @param track1Data as a byte array object
	 * @exception JposException
	 */
	public void setTrack1Data(byte[] track1Data) throws JposException
	{
		// This method is used to set the track 1 data
		m_baTrack1Data = track1Data;
	}

	public byte[] getTrack2Data() throws JposException
	{
		byte[] retValue = m_baTrack2Data;
		return retValue;
	}

	/**
	 * @param track2Data as a byte array object
	 * @exception JposException
	 */
	public void setTrack2Data(byte[] track2Data) throws JposException
	{
		// this method is used to set track 2 data
		m_baTrack2Data = track2Data;
	}

	public byte[] getTrack3Data() throws JposException
	{
		byte[] retValue = m_baTrack3Data;
		return retValue;
	}

	/**
	 * @param track3Data as a byte array object
	 * @exception JposException
	 */
	public void setTrack3Data(byte[] track3Data) throws JposException
	{
		// this method is used to set track 3 data
		m_baTrack3Data = track3Data;
	}

	public byte[] getTrack4Data() throws JposException
	{
		byte[] retValue = m_baTrack4Data;
		return retValue;
	}

	/**
	 * @param track4Data as a byte array object
	 * @exception JposException
	 */
	public void setTrack4Data(byte[] track4Data) throws JposException
	{
		// this method is used to set track 4 data
		m_baTrack4Data = track4Data;
	}

	/**
	 * Gets the TransactionType property.
	 * 
	 * @return transaction type for use by the device
	 * @exception JposException if error.
	 */
	public int getTransactionType() throws JposException
	{
		// this method is used to get the transaction type
		return m_nTransactionType;
	}

	/**
	 * Sets the TransactionType property.
	 * 
	 * @param transactionType the transaction type
	 * @exception JposException if the value is not supported.
	 */
	public void setTransactionType(int transactionType) throws JposException
	{
		// this method is used to set transaction type
		switch (transactionType)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			m_nTransactionType = transactionType;
			break;
		default:
			JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,
				"The transactionType value is not supported.");
			throw je;
		}
	}

	/**
	 * Stores the working key used for master/session encryption.
	 * 
	 * @param nType key type
	 * @param strKey working key
	 * @exception JposException
	 */
	public void updateKey(int nType, String strKey) throws JposException
	{
		// The key type is ignored; the key is used only when the encryption type is M/S.
		m_strWorkingKey = strKey;
	}

	/**
	 * Not supported by this device.
	 * 
	 * @param pMacData as String object.
	 * @param pMac as String array object.
	 * @exception JposException always
	 */
	public void computeMAC(String pMacData, String[] pMac) throws JposException
	{
		// this method is not supported
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"computeMAC is not supported by " + m_deviceServiceDescription);
	}

	/**
	 * Not supported by this device.
	 * 
	 * @param pMac the MAC to verify
	 */
	public void verifyMAC(String pMac) throws JposException
	{
		// this method is not supported
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
			"verifyMAC is not supported by " + m_deviceServiceDescription);
	}

	/**
	 * Gets the Encrypted PIN data delivered with the last DataEvent.
	 * 
	 * @return the Encrypted PIN block
	 * @exception JposException if error.
	 */
	public String getEncryptedPIN() throws JposException
	{
		// This method is used to get the encrypted PIN.
		return m_strEncryptedPIN;
	}

	public void directIO(int command, int[] nData, Object pObject)
			throws JposException
	{

	}

	/**
	 * Clears pending input and closes this object.
	 * 
	 * @exception JposException
	 */
	public void close() throws JposException
	{
		// Properties and queued events are cleared before the base class closes the device.
		clearInput();
		super.close();
	}

	/**
	 * Clears pending input and releases the device but does not remove the
	 * device.
	 * 
	 * @exception JposException
	 */
	public void release() throws JposException
	{
		clearInput();
		super.release();
	}

	public void clearInput()
	{
		VFLog.log(m_method, 1, "Inside clearInput()");
		// Implement device dependent contents of the
		// clearInput method

		// clear service properties
		clearProperties();

		m_nDataCount = 0;
		m_bJposErrContinueInput = false;
		m_nState = m_deviceState.getDeviceState();
		// Releasing the listener stops further replies from reaching handleEvent.
		m_deviceState.releaseActiveListener(m_nListenerID);
		// Drains queued events so that none are delivered after the clear. If the thread is
		// interrupted, the queue is replaced by a new empty one, which also ends the loop.
		while (m_eventDataQueue.isEmpty() == false)
		{
			try
			{
				m_eventDataQueue.take();
			}
			catch (InterruptedException ex)
			{
				// The replacement queue is empty, so isEmpty() is true on the next check.
				m_eventDataQueue = new LinkedQueue();
			}
		}
	}

	/**
	 * Reset service properties
	 */
	private void clearProperties()
	{
		// PINPad properties
		m_strEncryptedPIN = "";
		m_strKeySerialNumber = "";
		m_strMerchantID = "";
		m_strTerminalID = "";
		m_strAccountNumber = "";
		// lets clear the working key and encryption type as well
		m_strWorkingKey = "";
		m_strEncryptionType = "";
		// The working key and encryption type are reset as well, so the next beginEFTTransaction
		// resolves them again.
		m_nTransactionType = 0;
		m_lAmount = 0;
		m_baTrack1Data = null;
		m_baTrack2Data = null;
		m_baTrack3Data = null;
		m_baTrack4Data = null;

	}

	/**
	 * This method is used to start EFT transaction on the sc5000 device
	 * 
	 * @param sEncryptionType as a String object
	 * @param nTimeOut as an int object
	 * @exception JposException
	 */
	public void beginEFTTransaction(String sEncryptionType, int nTimeOut)
			throws JposException
	{
		// check the context of working key and encyrpiton type
		okToProceed(CHKLVL_ENABLED);
		m_bEFTEnabled = true;
		// no working key set, try to fetch it from XML
		if (0 == m_strWorkingKey.length())
		{
			if (m_jposEntry.hasPropertyWithName("WORKINGKEY"))
				m_strWorkingKey = (String) m_jposEntry.getPropertyValue("WORKINGKEY");
		}

		// A null type falls back to the ENCRYPTION entry, or to DUKPT if there is none. A non-null
		// value other than "M/S" always becomes DUKPT.
		if (null == sEncryptionType)
		{
			// null encryption, see if it is in the XML file
			if (m_jposEntry.hasPropertyWithName("ENCRYPTION"))
				m_strEncryptionType = (String) m_jposEntry.getPropertyValue("ENCRYPTION");
			else
				// no encryption type set, this default to DUKPT
				m_strEncryptionType = "DUKPT";
		}
		else
			// if a type is set use it
			if (sEncryptionType.equals("M/S"))
				m_strEncryptionType = "M/S";
			else
				// not valid, just use the default
				m_strEncryptionType = "DUKPT";

		// Master/session needs a working key; the validation happens here, before the busy flag is
		// set.
		if (0 == m_strEncryptionType.compareToIgnoreCase("M/S"))
			if (0 == m_strWorkingKey.length())
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Using master session with no working key. Call updateKey() to set the working key.");

		// The account number must be set through setAccountNumber before this call.
		if (0 == m_strAccountNumber.length())
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Account Number must be provided before beginEFTTransaction.");

		m_bEFTEnabled = true;

		m_bIsBusy = true;
	}

	/**
	 * This method is used to end EFT transaction on the sc5000 device
	 */
	public void endEFTTransaction(int nCompletion) throws JposException
	{
		// send the 72 command to the device to end the transaction
		m_bEFTEnabled = false;
		m_bIsBusy = false;
		// Command 72 ends the transaction on the device. checkHealth uses the same command.
		String strCommand = "72";
		try
		{
			sendDeviceCommand(strCommand);
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE,
				"An exception occured while attempting to comunicate with device.",
				e);
		}
	}

	/**
	 * This method is used to enable PIN entry on the sc5000 device
	 * 
	 * @exception JposException
	 */
	public void enablePINEntry() throws JposException
	{

		String strTemp = "", strCommand;

		// check the context of working key, encryption type and account number
		okToProceed(CHKLVL_ENABLED);
		// beginEFTTransaction must have succeeded first; it sets the encryption type used below.
		if (!m_bEFTEnabled)
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"beginEFTTransaction must be called before enablePINEntry.");

		if (0 == (m_strEncryptionType.compareToIgnoreCase("M/S")))
			if (0 == m_strWorkingKey.length())
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Using master session with no working key. call updateKey() to set the working key.");

		if (0 == (m_strAccountNumber.length()))
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
				"Account Number must be provided before enablePINEntry.");

		// form the device comman.seperate by <FS>
		VFLog.log(m_method, 4, "Sending Z62 command");

		// These defaults apply whenever the account number carries no prompts or flags.
		m_strPrompt1 = "ENTER PIN...";
		m_strPrompt2 = "PROCESSING...";
		m_strPrompt3 = "PLEASE WAIT...";
		m_cNullPinFlag = 'Y';
		m_cCCNVFlag = '1';

		strTemp = m_strAccountNumber;

		// the account number may carry prompts and flags separated by FS (28)
		int index1 = m_strAccountNumber.indexOf(28);
		if (index1 != -1)
		{
			try
			{
				strTemp = m_strAccountNumber.substring(0, index1);
				++index1;
				int prompt1index1 = m_strAccountNumber.indexOf(28, index1);
				if (prompt1index1 != -1)
				{
					VFLog.log(m_method, 4, "Extracting prompt1index1 = "
							+ (new Integer(prompt1index1)).toString());
					m_strPrompt1 = m_strAccountNumber.substring(index1, prompt1index1);
					int prompt2index = m_strAccountNumber.indexOf(28,
						++prompt1index1);
					if (prompt2index != -1)
					{
						VFLog.log(m_method, 4, "Extracting prompt2index = "
								+ (new Integer(prompt2index)).toString());
						m_strPrompt2 = m_strAccountNumber.substring(prompt1index1,
							prompt2index);
						int prompt3index1 = m_strAccountNumber.indexOf(28,
							++prompt2index);
						if (prompt3index1 != -1)
						{
							m_strPrompt3 = m_strAccountNumber.substring(prompt2index,
								prompt3index1);
							VFLog.log(m_method, 4, "Extracting prompt3index1 = "
									+ (new Integer(prompt3index1)).toString());
							// the null PIN flag follows the third separator,
							// the CCNV flag sits two characters further on
							m_cNullPinFlag = m_strAccountNumber.charAt(++prompt3index1);
							m_cCCNVFlag = m_strAccountNumber.charAt(prompt3index1 + 2);
						}
					}
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				VFLog.log(m_method, 4, e.toString());
			}
		}

		strCommand = "Z62.";
		new String(new byte[]{28});
		// M/S places the working key after the account separator; DUKPT sends only the account
		// number and the separator.
		if (0 == (m_strEncryptionType.compareToIgnoreCase("M/S")))
		{
			strCommand += strTemp;
			strCommand += "<FS>";
			strCommand += m_strWorkingKey;
		}
		else
		{
			strCommand += strTemp;
			strCommand += "<FS>";
		}

		strTemp = "";
		// PIN lengths are sent as two-digit fields, zero-padded: a minimum of 4 and a maximum of
		// 12 give "0412". A value of 100 or more would produce three digits.
		if (m_nMinPINLength < 10)
		{
			strTemp = "0";
			strTemp += (new Integer(m_nMinPINLength)).toString();
		}
		else
			strTemp = (new Integer(m_nMinPINLength)).toString();
		strCommand += strTemp;

		strTemp = "";
		if (m_nMaxPINLength < 10)
		{
			strTemp = "0";
			strTemp += (new Integer(m_nMaxPINLength)).toString();
		}
		else
			strTemp = (new Integer(m_nMaxPINLength)).toString();

		strCommand += strTemp;
		strCommand += m_cNullPinFlag;

		strCommand += m_strPrompt1;
		strCommand += "<FS>";
		strCommand += m_strPrompt2;
		strCommand += "<FS>";
		strCommand += m_strPrompt3;
		strCommand += "<FS>";
		strCommand += m_cCCNVFlag;

		// the command carries the account number and working key, so only its size is logged
		VFLog.log(m_method, 4, "Z62 command length = " + strCommand.length());

		// replace the bracketed control character names by their byte values
		strCommand = Ascii.UnBracket(strCommand);
		VFLog.log(m_method, 4, "Z62 command unbracketed, length = " + strCommand.length());
		// The entry flag is set before sending, so it stays true even if the send throws.
		m_bEnablePINEntry = true;
		// send command, if fail, throw exception
		try
		{
			sendDeviceCommand(strCommand);
			// The listener is made active only after a successful send, so that replies are routed
			// to handleEvent.
			m_deviceState.setActiveListener(m_nListenerID);
		}
		catch (JposException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new JposException(JposConst.JPOS_E_FAILURE,
				"An exception occured while attempting to communicate with device.",
				e);
		}

		// Busy is set only when the command was sent without an exception.
		m_bIsBusy = true;

	}

	/**
	 * Handles PIN entry data from the sc5000.
	 * 
	 * @param eventMessage The RouterMessage object containing data from the
	 *        sc5000.
	 */
	public void handleEvent(RouterMessage eventMessage)
	{
		int i = 0;
		// Each event clears the PIN-entry flag and drops the active listener first, so even an
		// empty or rejected reply ends this PIN entry.
		Integer eventStatusCode = null;
		boolean error = false, eot = false;
		RouterMessage newRMsg = null;
		byte[] keySerial = null, pinBlock = null;

		m_bEnablePINEntry = false;

		m_deviceState.releaseActiveListener(m_nListenerID);

		// the event data may arrive either as a string or as binary data
		byte[] inputData = null;

		String inputString = (String) eventMessage.getValue("STRINGDATA");
		// String data is preferred over binary data; a message with neither is logged and dropped
		// without queuing any event.
		if (null != inputString)
		{
			inputData = inputString.getBytes();
		}
		else
		{
			inputData = (byte[]) eventMessage.getValue("BINARYDATA");
			if (null == inputData)
			{
				VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
				return;
			}
		}
		// do we have an EOT?
		if (inputData.length == 0)
		{
			VFLog.log(m_method, 4, "inputData length is 0");
			return;
		}
		else
			if (inputData[0] == 0x04)
			{
				VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");
				eot = true;
			}
			else
			{
				// now we need to create the buffers
				pinBlock = new byte[16];
				// For DUKPT, a reply of n bytes holds the key serial number in bytes 0..n-17 and
				// the PIN block in the last 16 bytes. For example, a 36-byte reply gives a 20-byte
				// key serial number and a PIN block from bytes 20..35. MIN_LENGTH_DUKPT (31)
				// requires at least 15 key serial bytes.
				if (0 == (m_strEncryptionType.compareToIgnoreCase("DUKPT")))
				{
					if (MIN_LENGTH_DUKPT > inputData.length)
						error = true;
					else
					{
						// the PIN block is the last 16 bytes, the key serial number precedes it
						for (i = 0; i < 16; i++)
							pinBlock[i] = inputData[i + (inputData.length - 16)];
						keySerial = new byte[inputData.length - 16];
						for (i = 0; i < keySerial.length; i++)
							keySerial[i] = inputData[i];
						VFLog.log(m_method, 4, "PINPad type is PP1000, don't Strip the first 5 digits");
					}
				}
				else
					if (MIN_LENGTH_MS > inputData.length)
						error = true;
					else
						for (i = 0; i < 16; i++)
							pinBlock[i] = inputData[i + (inputData.length - 16)];
			}

		// A reply that is too short sets the error state and queues message type 112 with error
		// code extended 114 at the input locus. No data event is queued and the data count is not
		// raised.
		if (error)
		{
			m_nState = JposConst.JPOS_S_ERROR;
			newRMsg = new RouterMessage();
			newRMsg.setValue("MSGTYPE", new Integer(112));
			newRMsg.setValue("ERRORCODE", new Integer(
				JposConst.JPOS_E_FAILURE));
			newRMsg.setValue("ERRORCODEEX", new Integer(114));
			newRMsg.setValue("ERRORLOCUS", new Integer(
				JposConst.JPOS_EL_INPUT));
			updateEventQueue(newRMsg);
			eventMessage = null;
			newRMsg = null;
			inputData = null;
			inputString = null;
			return;
		}

		if (eot)
			eventStatusCode = new Integer(2);
		else
			eventStatusCode = new Integer(1);

		newRMsg = new RouterMessage();
		newRMsg.setValue("MSGTYPE", new Integer(111));
		if (null != pinBlock) newRMsg.setValue("ENCRYPTEDPIN", new String(
				pinBlock));
		if (null != keySerial) newRMsg.setValue("KEYSERIAL", new String(
				keySerial));
		newRMsg.setValue("EVENTSTATUS", eventStatusCode);
		// The data count is raised only if the message was queued. FireDataEvent lowers it again
		// when the event is delivered.
		if (true == updateEventQueue(newRMsg)) m_nDataCount += 1;
		eventMessage = null;
		newRMsg = null;
		inputData = null;
		inputString = null;
	}

	/* Methods supporting event delivery and callback */

	/**
	 * This method is used to fire a data evebt to the application
	 * 
	 * @param eventMessage The data for the event.
	 */
	public void FireDataEvent(RouterMessage eventMessage)
	{
		int eventStatus = 2;

		// Each delivered event undoes the increment made in handleEvent when the event was queued.
		m_nDataCount--;
		m_strEncryptedPIN = (String) eventMessage.getValue("ENCRYPTEDPIN");
		if (null == m_strEncryptedPIN)
		{
			m_strEncryptedPIN = "";
		}
		m_strKeySerialNumber = (String) eventMessage.getValue("KEYSERIAL");
		if (null == m_strKeySerialNumber)
		{
			m_strKeySerialNumber = "";
		}
		// get eventStatus
		Integer eventStatusCode = (Integer) eventMessage.getValue("EVENTSTATUS");
		// A missing status delivers status 2 with an empty PIN block and an empty key serial
		// number.
		if (null == eventStatusCode)
		{
			m_strEncryptedPIN = "";
			m_strKeySerialNumber = "";
			VFLog.log(m_method, 5,
					m_deviceServiceDescription + " received a FireDataEvent with null status param.");
		}
		else
		{
			eventStatus = eventStatusCode.intValue();
		}

		// need event source
		BaseControl source = m_coCallback.getEventSource();

		DataEvent dataEvent = new DataEvent(source, eventStatus);
		m_coCallback.fireDataEvent(dataEvent);
		eventMessage = null;

	}

	/**
	 * This method is used to fire a error evebt to the application
	 * 
	 * @param eventMessage Data to complete the event.
	 */
	public void FireErrorEvent(RouterMessage eventMessage)
	{
		// need event source
		BaseControl source = m_coCallback.getEventSource();

		Integer errorCode = (Integer) eventMessage.getValue("ERRORCODE");
		int nError = JposConst.JPOS_E_FAILURE;
		if (null != errorCode)
			nError = errorCode.intValue();

		Integer errorCodeExt = (Integer) eventMessage.getValue("ERRORCODEEX");
		// The defaults match the values that handleEvent queues for a reply that is too short.
		int nErrorCodeExt = 114;
		if (null != errorCodeExt)
			nErrorCodeExt = errorCodeExt.intValue();

		Integer errorLocus = (Integer) eventMessage.getValue("ERRORLOCUS");
		int nErrorLocus = JposConst.JPOS_EL_INPUT;
		if (null != errorLocus)
			nErrorLocus = errorLocus.intValue();

		// Errors are always reported with the clear response, and afterwards the service returns
		// to idle and clears input.
		ErrorEvent errorEvent = new ErrorEvent(source, nError, nErrorCodeExt,
			nErrorLocus, JposConst.JPOS_ER_CLEAR);

		m_coCallback.fireErrorEvent(errorEvent);
		m_nState = JposConst.JPOS_S_IDLE;
		clearInput();
	}

	/**
	 * This method is used to fire a direct IO evebt to the application
	 * 
	 * @param eventMessage Data to complete the event.
	 */
	public void FireDirectIOEvent(RouterMessage eventMessage)
	{
		DirectIOEvent directIOEvent = new DirectIOEvent("", 0, 0, "");
		m_coCallback.fireDirectIOEvent(directIOEvent);
		eventMessage = null;
		directIOEvent = null;
	}

	/**
	 * This method is used to fire a output complete evebt to the application
	 * 
	 * @param eventMessage The data to complete the event.
	 */
	public void FireOutputCompleteEvent(RouterMessage eventMessage)
	{
		OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent("", 0);
		m_coCallback.fireOutputCompleteEvent(outputCompleteEvent);
		eventMessage = null;
		outputCompleteEvent = null;
	}

	/**
	 * This method is used to fire a status update evebt to the application
	 * 
	 * @param eventMessage The data to complete the event.
	 */
	public void FireStatusUpdateEvent(RouterMessage eventMessage)
	{
		StatusUpdateEvent statusEvent = new StatusUpdateEvent("", 0);
		m_coCallback.fireStatusUpdateEvent(statusEvent);
		eventMessage = null;
		statusEvent = null;
	}

	public void clearInputProperties() throws JposException
	{
		// Only the properties are reset; queued events and the data count are kept.
		clearProperties();
	}

	public void checkHealth(int nLevel) throws JposException
	{
		// send a message to the device to confirm it is up and running
		String command = "72";

		super.checkHealth(command, false);
	}
}
