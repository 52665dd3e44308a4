package com.solralio.javapos.services.pp101;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.PINPadService16;

/**
 * This class implements the functionality of the PIN Pad device. 
 */

public class PINPadService extends DeviceService 
 implements PINPadService16, DeviceEventHandler
{
	/*
	 * Property values
	 */
    private String m_strEncryptedPIN = "";
    private String m_strKeySerialNumber = "";
	private String m_strMerchantID = "";
	private String m_strTerminalID = "";
	private String m_strAccountNumber = "";
	private String m_strWorkingKey = "";
	private String m_strEncryptionType = "";
	private int m_nMaxPINLength = 12;
	private int m_nMinPINLength = 4;
	private int m_nTransactionType = 0;
	/**
	 * These are the smallest reply lengths handleEvent accepts; each is larger than the 16-byte
	 * PIN block.
	 */
	private int MIN_LENGTH_DUKPT = 31;
	private int MIN_LENGTH_MS = 21;

	private long m_lAmount = 0L;
	private byte[] m_baTrack1Data = null;
	private byte[] m_baTrack2Data = null;
	private byte[] m_baTrack3Data = null;
	private byte[] m_baTrack4Data = null;	
    private boolean m_bEnablePINEntry = false;
    private boolean m_bEFTEnabled = false;

    /**
     * Constructor: Open of service object.
     */
	public PINPadService()
	{
		super();
		m_method = "PINPad_SO";
		m_nListenerID = 1;
        m_deviceServiceDescription =
          "com.solralio.javapos.services.omni7k.PINPadService";
        /* Provide information on physical device
         * supported by this device service
         */
        m_physicalDeviceDescription =
          "SolraLio OMNI7000 multipayment device.";
        m_physicalDeviceName = "OMNI7K";
        m_deviceServiceVersion = 1006000;
        m_eventHandler = this;
        VFLog.log(m_method, 4, 
          "Opening service object - "+m_deviceServiceDescription);
	}

    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getCapPowerReporting()
     *
     * Power reporting is not supported.
     */
    public int getCapPowerReporting() throws JposException 
    {
        return (JposConst.JPOS_PR_NONE);

    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getPowerNotify()
     * The PINPad does not support power reporting.
     */
    public int getPowerNotify() throws JposException 
    {
        return (JposConst.JPOS_PN_DISABLED);
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setPowerNotify()
     * The PINPad does not support power reporting.
     */
    public void setPowerNotify(int powerNotify) throws JposException 
    {
    	// No support; throw exception
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, 
    			"setPowerNotify is not supported by " 
    			+ m_deviceServiceDescription);
    	
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getPowerState()
     * The power state is always reported as unknown.
     */
    public int getPowerState() throws JposException 
    {
        return (JposConst.JPOS_PS_UNKNOWN);
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getCapDisplay()
     */
    public int getCapDisplay() throws JposException 
    {
        return (1);
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getCapLanguage()
     */
    public int getCapLanguage() throws JposException 
    {
        return 1;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getCapKeyboard()
     * The PINPad does not have a keyboard.
     */
    public boolean getCapKeyboard() throws JposException 
    {
        return false;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getCapMACCalculation()
     * MAC calculation is not supported.
     */
    public boolean getCapMACCalculation() throws JposException 
    {

        return (false);
    }

    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getCapTone()
     * Tones are not supported.
     */
    public boolean getCapTone() throws JposException 
    {

        return (false);
    }
    
    /**
     * @see jpos.services.PINPadService16#getDataCount()
     */
    public int getDataCount() throws JposException 
    {
        return (m_nDataCount);
    }

    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getDataEventEnabled()
     */
    public boolean getDataEventEnabled() throws JposException   
    {
        return (m_bDataEventEnabled);
    }
    /*
     *  Enables and disables delivery of DataEvents for this device
     *
     */
    public void setDataEventEnabled(boolean dataEventEnabled)
      throws JposException  
    {
        m_bDataEventEnabled = dataEventEnabled;
        if (m_bDataEventEnabled)
        {
            // Turning events on signals the event thread, so data queued while events were off can
            // now be delivered. Turning them off only clears the flag.
            m_eventThread.setEvent(401);
        }
        VFLog.log(m_method, 4, 
          "DataEventEnabled is set");
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getAvailableLanguagesList()
     * Not implemented; returns an empty list.
     */
    public String getAvailableLanguagesList() throws JposException 
    {
        return "";
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getAvailablePromptsList()
     * Not implemented; returns an empty list.
     */
    public String getAvailablePromptsList() throws JposException 
    {
        return "";
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getMaximumPINLength()
     * Optional read/write property
     */
    public int getMaximumPINLength() throws JposException 
    {
    	return m_nMaxPINLength;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setMaximumPINLength()
     * Optional read/write property
     */
    public void setMaximumPINLength(int length) throws JposException 
    {
    	m_nMaxPINLength = length;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getMerchantID()
     * Optional read/write property
     */
    public String getMerchantID() throws JposException 
    {
    	return m_strMerchantID;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setMerchantID()
     * Optional read/write property
     */
    public void setMerchantID(String merchantID) throws JposException 
    {
    	m_strMerchantID = merchantID;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getMinimumPINLength()
     * Optional read/write property
     */
    public int getMinimumPINLength() throws JposException 
    {
    	return m_nMinPINLength;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setMinimumPINLength()
     * Optional read/write property
     */
    public void setMinimumPINLength(int length) throws JposException 
    {
    	m_nMinPINLength = length;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getPINEntryEnabled()
     * Optional read-only property
     */
    public boolean getPINEntryEnabled() throws JposException 
    {
        return (m_bEnablePINEntry);
    }    
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getPrompt()
     * Optional read/write property
     * Not implemented by OMNI7K
     */
    public int getPrompt() throws JposException 
    {
        return (0);
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setPrompt()
     * Optional read/write property
     * Not implemented by OMNI7K.
     */
    public void setPrompt(int prompt) throws JposException 
    {
    }

    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getPromptLanguage()
     * Recommended property
     * Not implemented by Omni7K.
     */
    public String getPromptLanguage() throws JposException 
    {
        return "";
    }

    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setPromptLanguage()
     * Recommended property
     * Not implemented for device service
     */
    public void setPromptLanguage(String language) throws JposException 
    {
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getTerminalID()
     * Optional read/write property
     */
    public String getTerminalID() throws JposException 
    {
    	return m_strTerminalID;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setTerminalID()
     * Optional read/write property
     */
    public void setTerminalID(String terminalID) throws JposException 
    {
    	m_strTerminalID = terminalID;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getAccountNumber()
     * Optional read/write property
     */
    public String getAccountNumber() throws JposException 
    {
    	return m_strAccountNumber;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setAccountNumber()
     * Optional read/write property
     */
    public void setAccountNumber(String accountNumber) throws JposException 
    {
    	m_strAccountNumber = accountNumber;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getAdditionalSecurityInformation()
     * Optional read-only property
     */
    public String getAdditionalSecurityInformation() throws JposException 
    {
        return m_strKeySerialNumber;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getAmount()
     * Optional read/write property
     */
    public long getAmount() throws JposException 
    {
    	return m_lAmount;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setAmount()
     * Optional read/write property
     */
    public void setAmount(long amount) throws JposException 
    {
    	m_lAmount = amount;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getTrack1Data()
     * Optional read/write property
     */
    public byte[] getTrack1Data() throws JposException 
    {
    	return m_baTrack1Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setTrack1Data()
     * Optional read/write property
     */
    public void setTrack1Data(byte[] track1Data) throws JposException 
    {
    	m_baTrack1Data = track1Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getTrack2Data()
     * Optional read/write property
     */
    public byte[] getTrack2Data() throws JposException 
    {
    	return m_baTrack2Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setTrack2Data()
     * Optional read/write property
     */
    public void setTrack2Data(byte[] track2Data) throws JposException 
    {
    	m_baTrack2Data = track2Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getTrack3Data()
     * Optional read/write property
     */
    public byte[] getTrack3Data() throws JposException 
    {
    	return m_baTrack3Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setTrack3Data()
     * Optional read/write property
     */
    public void setTrack3Data(byte[] track3Data) throws JposException 
    {
    	m_baTrack3Data = track3Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getTrack4Data()
     * Optional read/write property
     */
    public byte[] getTrack4Data() throws JposException 
    {
    	return m_baTrack4Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setTrack4Data()
     * Optional read/write property
     */
    public void setTrack4Data(byte[] track4Data) throws JposException 
    {
    	m_baTrack4Data = track4Data;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getTransactionType()
     * Optional read/write property
     */
    public int getTransactionType() throws JposException 
    {
        return m_nTransactionType;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#setTransactionType()
     * Optional read/write property
     */
    public void setTransactionType(int transactionType) throws JposException 
    {
    	// Only values 1 to 5 are accepted; any other value throws and leaves the current type
    	// unchanged. clearProperties resets the type to 0.
    	switch (transactionType)
    	{
    		// One of these types
    		case 1:
    		case 2:
    		case 3:
    		case 4:
    		case 5:
    			m_nTransactionType = transactionType;
    			break;
    		default:
    			throw new JposException(JposConst.JPOS_E_ILLEGAL,
    	                "The transactionType value is not supported.");
    	}
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#updateKey()
     * Stores the working key used for master session
     */
    public void updateKey(int keyIndex, String key) throws JposException 
    {
        // keyIndex is ignored. The key is stored only until the next clearProperties.
        m_strWorkingKey = key;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#computeMAC()
     * Method not supported by OMNI7K
     */
    public void computeMAC(String message, String[] hexMAC) throws JposException 
    {
    	// No support; throw exception
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, 
    			"computeMAC is not supported by " 
    			+ m_deviceServiceDescription);
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#verifyMAC()
     * Method not supported by OMNI7K
     */
    public void verifyMAC(String hexMAC) throws JposException 
    {
    	// No support; throw exception
    	throw new JposException(JposConst.JPOS_E_ILLEGAL, 
    			"verifyMAC is not supported by " 
    			+ m_deviceServiceDescription);
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#getEncryptedPIN()
     */
    public String getEncryptedPIN() throws JposException 
    {
    	return m_strEncryptedPIN;
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#directIO()
     * Method not supported by OMNI7K
     */
	public void directIO(int command, int[] data, Object object)
	      throws JposException 
	{
	}

    /**
     * Clears pending input and properties, then closes the device.
     * <p>
     * Overridden here for PINPad
     * @exception JposException if preconditions aren't met or operation
     *    fails.
     */
    public void close()
            throws JposException 
    {

    	/*
    	 * Clear any pending events and properties, reset state
    	 */
    	clearInput();
    	super.close();

    } // close


    /**
     * Clears pending input and properties, then releases the device.
     *
     * Overridden by PINPad
     * @exception JposException if preconditions aren't met or operation
     *    fails.
     */
    public void release() throws JposException 
    {
    	/*
    	 * Resets state, clears pending events, etc.
    	 */
    	clearInput(); 	
    	super.release();
    }
        
    /**
     * This method clears the current event queue
     * Overridden by PINPad
     */
    public void clearInput()
    {
    	
        VFLog.log(m_method, 1, "Inside clearInput()");
        // This also clears the merchant ID, terminal ID, account number, working key and track
        // data, so they must be set again after clearInput.
        clearProperties();
        m_nDataCount = 0;

        m_bJposErrContinueInput=false;
        // The state is taken back from the shared device state, which undoes the JPOS_S_ERROR
        // value that handleEvent may have set.
        m_nState=m_deviceState.getDeviceState();
        m_deviceState.releaseActiveListener(m_nListenerID);
        //empty the queue
        while(!m_eventDataQueue.isEmpty())
        {
        	try
        	{
        		m_eventDataQueue.take();
        	}
        	catch(InterruptedException exception)
        	{
        		m_eventDataQueue = new LinkedQueue(); 
        	}
        }
    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#beginEFTTransaction()
     */
    public void beginEFTTransaction (String host, int timeout)
      throws JposException {
    
    	// The device must be enabled first; okToProceed is expected to throw when that check
    	// fails, leaving the EFT flag and the properties untouched.
    	okToProceed(CHKLVL_ENABLED);
        m_bEFTEnabled = true;
        // The WORKINGKEY entry is used only when updateKey has not already set a key.
        if (0 == m_strWorkingKey.length() && m_jposEntry.hasPropertyWithName("WORKINGKEY"))
        	m_strWorkingKey = (String) m_jposEntry.getPropertyValue("WORKINGKEY");
        // With no ENCRYPTION entry the type falls back to DUKPT; handleEvent and enablePINEntry
        // compare this value case-insensitively against "DUKPT" and "M/S".
        if (m_jposEntry.hasPropertyWithName("ENCRYPTION"))
        	m_strEncryptionType = (String) m_jposEntry.getPropertyValue("ENCRYPTION");
        else
        	m_strEncryptionType = "DUKPT";

    }
    /* (non-Javadoc)
     * @see jpos.services.PINPadService16#endEFTTransaction()
     */
    public void endEFTTransaction(int success) throws JposException 
    {
    	m_bEFTEnabled = false;
    }
    /**
     * method enablePINEntry
     */
    
    public void enablePINEntry() throws JposException 
    {
        okToProceed(CHKLVL_ENABLED);
        if (!m_bEFTEnabled)
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "beginEFTTransaction must be called before "+
                    "enablePINEntry.");
        
        /*
         *  working key is required if master session
         */
        if (0 == m_strEncryptionType.compareToIgnoreCase("M/S") &&
        		0 == m_strWorkingKey.length())
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "Using master session with no working key. "+
					"call updateKey() to set the working key.");

        /*
         *  Account number is required
         */
        if (0 == m_strAccountNumber.length())
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "Account Number must be provided before enablePINEntry.");
        
        String szCommand = "Z60.";

		// Master session: the command is "Z60." + account + one 0x1C separator byte + working key.
		// For account "4111" and key "ABCD" it is "Z60.4111", then 0x1C, then "ABCD".
		if (0 == m_strEncryptionType.compareToIgnoreCase("M/S"))
        {
            byte[] baFSStr = {0x1C};
            String fsStr = new String(baFSStr);
            szCommand =
                new StringBuffer().append(szCommand).append(m_strAccountNumber).
                    append(fsStr).toString();
            szCommand =
                new StringBuffer().append(szCommand).
                    append(m_strWorkingKey).toString();
        }
        else // DUKPT
        {
            // Any encryption type other than "M/S" takes this branch, so the command carries only
            // the account number, as in "Z60.4111".
            szCommand =
                new StringBuffer().append(szCommand).
                    append(m_strAccountNumber).toString();
        }
        
        // The flag is set before the send, so it stays true even when sendDeviceCommand throws;
        // handleEvent clears it.
        m_bEnablePINEntry = true;
        // start PIN entry on the device
        try
        {
            sendDeviceCommand(szCommand);
            // The listener is registered only after a successful send, so a failed send leaves no
            // active listener waiting for a reply.
            m_deviceState.setActiveListener(m_nListenerID);
        }
        catch (Exception ex)
        {
            // Any failure while sending is wrapped as JPOS_E_FAILURE and keeps the original
            // exception as its cause.
            throw new JposException(JposConst.JPOS_E_FAILURE,
                    "An exception occured while attempting to communicate "+
                    "with device.", ex);
        }

    }
    /**
     * This method will receive an event from the router, 
     * queue it up, and set the event queue ready for router messages 
     * 
     * Needs to be overridden for this device, the JavaPOS event may carry 
     * byte arrays.
     */
    public void handleEvent(RouterMessage objEvent)
    {

        // Any reply, a PIN block or a bare EOT, ends the current PIN entry.
        m_bEnablePINEntry = false;
        byte[] baEventData = null;
        byte[] baPIN = null;
        boolean bOnlyEOT = false;
    	boolean bPINPadDataOK = true;
    	byte[] baKeySerial = null;
    	String strEventData = null;

    	
    	// release the active listener before processing the event
        m_deviceState.releaseActiveListener(m_nListenerID);    
        
        // Text data takes precedence over binary data; with neither, the event is logged and
        // dropped, and nothing is queued.
        strEventData = (String) objEvent.getValue("STRINGDATA");
        if (null != strEventData)
        	baEventData = strEventData.getBytes();
        else 
        {
        
            baEventData = (byte[]) objEvent.getValue("BINARYDATA");
            if (null==baEventData)
            {
            	VFLog.log(m_method, 5, 
            			"handleEvent called, however, there is no event data.");
            	return;
            }
        }
        // A first byte of 0x04 (EOT) is taken as a reply that carries no PIN, and the rest of the
        // data is ignored.
        if (baEventData[0] == 0x04)
        {
        	bOnlyEOT = true;
        	VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");
        }
        else
        {
        	baPIN = new byte[16];
        	// DUKPT: key serial number followed by the 16 byte PIN block
        	if (0 == m_strEncryptionType.compareToIgnoreCase("DUKPT"))
        	{
        		// DUKPT data must be at least 31 bytes long. With 36 bytes, bytes 20 to 35 become
        		// the PIN block and bytes 0 to 19 become the key serial number.
        		if(MIN_LENGTH_DUKPT > baEventData.length)
        			bPINPadDataOK = false;
        		else
        		{
        			// the last 16 bytes hold the PIN block
        			System.arraycopy(baEventData,baEventData.length-16, baPIN, 0,16);
                    // the leading bytes hold the key serial number
                    baKeySerial = new byte[baEventData.length - 16];
                    System.arraycopy(baEventData, 0, baKeySerial, 0,baEventData.length - 16);
                    VFLog.log(m_method, 4, "PINPad type is PP1000, don't Strip the first 5 digits");
        		}
        	}
        	else
        	{
        		// Any other type needs at least 21 bytes. Only the last 16 bytes are kept, and no
        		// key serial number is set.
        		if(MIN_LENGTH_MS > baEventData.length)
        			bPINPadDataOK = false;
        		else
        		// the last 16 bytes hold the PIN block
        			System.arraycopy(baEventData,baEventData.length-16, baPIN, 0, 16);
        	}

        }	
        // Data that is too short is queued as an error event of type 112 with extended code 114,
        // in place of a data event.
        if (!bPINPadDataOK)
        {
        	m_nState = JposConst.JPOS_S_ERROR;
    		RouterMessage objErrEvent = new RouterMessage();
    		objErrEvent.setValue("MSGTYPE", 
    		        new Integer(112));
    		objErrEvent.setValue("ERRORCODE", 
                    new Integer(JposConst.JPOS_E_FAILURE));
    		objErrEvent.setValue("ERRORCODEEX", 
                    new Integer(114));
    		objErrEvent.setValue("ERRORLOCUS", 
    				new Integer(JposConst.JPOS_EL_INPUT));
    		updateEventQueue(objErrEvent);
        }
        else
        {
        	Integer iJposStatus = null;
			    	
        	// The event status is 2 for an EOT reply and 1 for a PIN reply; FireDataEvent passes
        	// this value on as the DataEvent status.
        	if ( bOnlyEOT )
        		iJposStatus = new Integer(2);
        	else
        		iJposStatus = new Integer(1);
        	
        	RouterMessage objEvent1 = new RouterMessage();
        	objEvent1.setValue("MSGTYPE", 
        				new Integer(111));
					
        	// For an EOT reply there is no PIN and no key serial, so those keys are left out and
        	// FireDataEvent falls back to empty strings.
        	if (null == baPIN)
					;
        	else
        		objEvent1.setValue("ENCRYPTEDPIN", new String(baPIN));
        	
        	if (null == baKeySerial)
					;
        	else
        		objEvent1.setValue("KEYSERIAL", new String(baKeySerial));

        	objEvent1.setValue("EVENTSTATUS", iJposStatus);
        	// DataCount grows only when the event was actually queued, which keeps it in step with
        	// the decrement in FireDataEvent.
        	if (true == updateEventQueue(objEvent1))
        		m_nDataCount++;
			 
        }

    }

	/* (non-Javadoc)
	 * @see com.solralio.javapos.services.DeviceService#FireDataEvent()
	 */
	public void FireDataEvent(RouterMessage objEvent)
	{
		
		// This is the counterpart of the increment in handleEvent; each queued data event lowers
		// the count by exactly one when it is fired.
		m_nDataCount--;
		m_strEncryptedPIN =
			(String) objEvent.getValue("ENCRYPTEDPIN");
		// Properties are set before the event is fired, so listeners can read EncryptedPIN and
		// AdditionalSecurityInformation inside the event.
		if (null == m_strEncryptedPIN)
			m_strEncryptedPIN = "";
        
        // set keyserial number received by the pin event.
		m_strKeySerialNumber =
            (String) objEvent.getValue("KEYSERIAL");
        if (null == m_strKeySerialNumber)
            m_strKeySerialNumber = "";

		Integer objEventStatus =
			(Integer) objEvent.getValue("EVENTSTATUS");
		int iJposStatus;
		// A missing status is reported as 2, the same status as an EOT reply, and any PIN values
		// carried by the event are discarded.
		if (null == objEventStatus)
		{
			iJposStatus = 2;
			
			// no status: clear PIN and key serial number
			m_strEncryptedPIN = "";
			m_strKeySerialNumber = "";
            
			VFLog.log(m_method, 5, 
			  m_deviceServiceDescription+" received a FireDataEvent with null status param.");
		}
		else
			iJposStatus = objEventStatus.intValue();

		BaseControl objJposControlInterface = m_coCallback.getEventSource();
		DataEvent objDataEvent = 
			new DataEvent(objJposControlInterface,iJposStatus);	
		m_coCallback.fireDataEvent(objDataEvent);

	}
	
	
	/* (non-Javadoc)
	 * @see com.solralio.javapos.services.DeviceService#FireErrorEvent()
	 */
	public void FireErrorEvent(RouterMessage objEvent)
	{

		BaseControl objJposControlInterface = m_coCallback.getEventSource();
		Integer objErrorCode = (Integer)objEvent.getValue("ERRORCODE");
		// A missing field gets the same default handleEvent uses for short data: JPOS_E_FAILURE,
		// extended code 114, and input locus.
		int iErrorCode = null != objErrorCode ?
		        objErrorCode.intValue() : JposConst.JPOS_E_FAILURE;
		Integer objErrorCodeExtended = (Integer)objEvent.getValue("ERRORCODEEX");
		int iErrorCodeExtended = null != objErrorCodeExtended ?
		        objErrorCodeExtended.intValue() : 114;
		Integer objErrorLocus = (Integer)objEvent.getValue("ERRORLOCUS");
		int iErrorLocus = null != objErrorLocus ?
		        objErrorLocus.intValue() : JposConst.JPOS_EL_INPUT;
		int iErrorResponse = JposConst.JPOS_ER_CLEAR;
				 
		ErrorEvent objErrorEvent =
		  new ErrorEvent(
		    objJposControlInterface,
			iErrorCode,
			iErrorCodeExtended,
			iErrorLocus,
			iErrorResponse);
		m_coCallback.fireErrorEvent(objErrorEvent);
		// The error clears all input: the state returns to idle, the properties are cleared,
		// DataCount is set to 0, and the queue is emptied.
		m_nState=JposConst.JPOS_S_IDLE;

		clearInput();

	}

	/* (non-Javadoc)
	 * @see com.solralio.javapos.services.DeviceService#FireDirectIOEvent()
	 */
	public void FireDirectIOEvent(RouterMessage objEvent)
	{

		DirectIOEvent objDirectIOEvent = new DirectIOEvent("", 0, 0, "");
		m_coCallback.fireDirectIOEvent(objDirectIOEvent);

	}

	/* (non-Javadoc)
	 * @see com.solralio.javapos.services.DeviceService#FireOutputCompleteEvent()
	 */
	public void FireOutputCompleteEvent(RouterMessage objEvent)
	{

		OutputCompleteEvent objOutputCompleteEvent = 
				new OutputCompleteEvent("", 0);
		m_coCallback.fireOutputCompleteEvent(objOutputCompleteEvent);
		
	}

	/* (non-Javadoc)
	 * @see com.solralio.javapos.services.DeviceService#FireStatusUpdateEvent()
	 */
	public void FireStatusUpdateEvent(RouterMessage objEvent)
	{

		StatusUpdateEvent objStatusUpdateEvent = 
				new StatusUpdateEvent("", 0);
		m_coCallback.fireStatusUpdateEvent(objStatusUpdateEvent);
		
	}
	
	/**
	 * Every transaction property is reset here, including ones the application set itself, such as
	 * the amount and the IDs.
	 */
	private void clearProperties()
	{
		m_strEncryptedPIN = "";
        m_strKeySerialNumber = "";
		m_strMerchantID = "";
		m_strTerminalID = "";
		m_strAccountNumber = "";
		m_strWorkingKey = "";
		m_strEncryptionType = "";
		m_nTransactionType = 0;

		m_lAmount = 0L;
		m_baTrack1Data = null;
		m_baTrack2Data = null;
		m_baTrack3Data = null;
		m_baTrack4Data = null;

		
	}

}
