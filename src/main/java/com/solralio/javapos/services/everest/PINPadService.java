/*
 * Runs the PIN pad side of a payment terminal as a JavaPOS service: it sends one PIN-entry command
 * per transaction, parses the device's reply and reports it to the application. Setters and
 * beginEFTTransaction gather the account number, working key and encryption type. enablePINEntry
 * checks them, builds the command and marks this service as the active listener. handleEvent
 * splits the reply into PIN and key-serial bytes and queues a data or error message. The Fire
 * methods turn queued messages into JavaPOS events. clearInput resets all of this shared state.
 */
package com.solralio.javapos.services.everest;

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
 * JavaPOS PINPad service for the Everest device. The account number (and updateKey for M/S) is set
 * before or after beginEFTTransaction, then enablePINEntry is called; the device reply arrives in
 * handleEvent, which queues it, and FireDataEvent later copies it into the readable properties.
 */
public class PINPadService extends DeviceService implements PINPadService16, DeviceEventHandler
{
    /**
     * Filled only by FireDataEvent from the queued message, not by handleEvent, so it reads empty
     * until the data event is delivered.
     */
    private String m_strEncryptedPIN = "";
    /**
     * Key serial number from a DUKPT reply; the application reads it through
     * getAdditionalSecurityInformation.
     */
    private String m_strKeySerialNumber = "";
    private String m_strMerchantID = "";
    private String m_strTerminalID = "";
    private String m_strAccountNumber = "";
    /**
     * Sent after the account number when the encryption type is M/S; set by updateKey or, if still
     * empty, from the WORKINGKEY entry in beginEFTTransaction.
     */
    private String m_strWorkingKey = "";
    /**
     * Empty until beginEFTTransaction sets it and empty again after clearInput; enablePINEntry and
     * handleEvent both branch on it.
     */
    private String m_strEncryptionType = "";
    private int m_nMaxPINLength = 12;
    private int m_nMinPINLength = 4;
    private int m_nTransactionType = 0;
    /**
     * Smallest DUKPT reply accepted: 5 leading bytes, at least 10 key-serial bytes and 16 PIN
     * bytes.
     */
    private int MIN_LENGTH_DUKPT = 31;
    /**
     * Smallest M/S reply accepted: 5 leading bytes plus the 16 PIN bytes.
     */
    private int MIN_LENGTH_MS = 21;
    private long m_lAmount = 0l;
    private byte[] m_baTrack1Data = null;
    private byte[] m_baTrack2Data = null;
    private byte[] m_baTrack3Data = null;
    private byte[] m_baTrack4Data = null;

    /**
     * True from a successful enablePINEntry send until handleEvent receives any reply.
     */
    private boolean m_bEnablePINEntry = false;
    /**
     * Set by beginEFTTransaction and cleared only by endEFTTransaction; clearInput leaves it
     * unchanged.
     */
    private boolean m_bEFTEnabled = false;


    public PINPadService()
    {
        m_method = "PINPad_SO";
        // Identifies this service to m_deviceState when it takes or releases the active-listener
        // slot.
        m_nListenerID = 1;
        m_deviceServiceDescription =  "com.solralio.javapos.services.everest.PINPadService";
        m_physicalDeviceDescription = "SolraLio Everest multipayment device.";
        m_physicalDeviceName = "Everest";
        m_deviceServiceVersion = 1006000;
        // Makes this object the handler whose Fire methods deliver the messages that handleEvent
        // queues.
        m_eventHandler = this;

        VFLog.log(m_method, 4,
                  "Opening service object - " + m_deviceServiceDescription);
    }


    public int getCapPowerReporting() throws JposException
    {
        return ( JposConst.JPOS_PR_NONE);
    }

    public int getPowerNotify() throws JposException
    {
        return 0;
    }

    public void setPowerNotify(int powerNotify) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "setPowerNotify is not supported by " + m_deviceServiceDescription);
    }

    public int getPowerState() throws JposException
    {
        return JposConst.JPOS_PS_UNKNOWN;
    }

    public int getCapDisplay() throws JposException
    {
        return 1;
    }

    public int getCapLanguage() throws JposException
    {
        return 1;
    }

    public boolean getCapKeyboard() throws JposException
    {
        return false;
    }

    public boolean getCapMACCalculation() throws JposException
    {
        return false;
    }

    public boolean getCapTone() throws JposException
    {
        return false;
    }

    public int getDataCount() throws JposException
    {
        return m_nDataCount;
    }

    public boolean getDataEventEnabled() throws JposException
    {
        return m_bDataEventEnabled;
    }

    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
    {
        m_bDataEventEnabled = dataEventEnabled;
        // Only enabling signals the event thread; disabling just clears the flag, and queued
        // messages stay queued.
        if (m_bDataEventEnabled)
        {
            m_eventThread.setEvent(401);
        }
        VFLog.log(m_method, 4, "DataEventEnabled is set");
    }

    public String getAvailableLanguagesList() throws JposException
    {
        return "";
    }

    public String getAvailablePromptsList() throws JposException
    {
        return "";
    }

    public int getMaximumPINLength() throws JposException
    {
        return m_nMaxPINLength;
    }


    public void setMaximumPINLength(int maximumPINLength) throws JposException
    {
        // Stored without a range check against the minimum; neither length value goes into the
        // device command.
        m_nMaxPINLength = maximumPINLength;
    }

    public String getMerchantID() throws JposException
    {
        return m_strMerchantID;
    }

    public void setMerchantID(String merchantID) throws JposException
    {
        m_strMerchantID = merchantID;
    }


    public int getMinimumPINLength() throws JposException
    {
        return m_nMinPINLength;
    }

    public void setMinimumPINLength(int minimumPINLength) throws JposException
    {
        m_nMinPINLength = minimumPINLength;
    }

    public boolean getPINEntryEnabled() throws JposException
    {
        return m_bEnablePINEntry;
    }

    public int getPrompt() throws JposException
    {
        return 0;
    }

    public void setPrompt(int prompt) throws JposException
    {
        //ignore
    }


    public String getPromptLanguage() throws JposException
    {
        return "";
    }

    public void setPromptLanguage(String promptLanguage) throws JposException
    {
        //ignore
    }

    public String getTerminalID() throws JposException
    {
        return m_strTerminalID;
    }

    public void setTerminalID(String terminalID) throws JposException
    {
        m_strTerminalID = terminalID;
    }

    public String getAccountNumber() throws JposException
    {
        return m_strAccountNumber;
    }

    public void setAccountNumber(String accountNumber) throws JposException
    {
        m_strAccountNumber = accountNumber;
    }


    public String getAdditionalSecurityInformation() throws JposException
    {
        return m_strKeySerialNumber;
    }


    public long getAmount() throws JposException
    {
        return m_lAmount;
    }

    public void setAmount(long amount) throws JposException
    {
        m_lAmount = amount;
    }

    public byte[] getTrack1Data() throws JposException
    {
        return m_baTrack1Data;
    }

    public  void setTrack1Data(byte[] track1Data) throws JposException
    {
        m_baTrack1Data = track1Data;
    }
    public byte[] getTrack2Data() throws JposException
    {
        return m_baTrack2Data;
    }

    public  void setTrack2Data(byte[] track2Data) throws JposException
    {
        m_baTrack2Data = track2Data;
    }


    public byte[] getTrack3Data() throws JposException
    {
        return m_baTrack3Data;
    }

    public  void setTrack3Data(byte[] track3Data) throws JposException
    {
        m_baTrack3Data = track3Data;
    }
    public byte[] getTrack4Data() throws JposException
    {
        return m_baTrack4Data;
    }

    public  void setTrack4Data(byte[] track4Data) throws JposException
    {
        m_baTrack4Data = track4Data;
    }


    public int getTransactionType() throws JposException
    {
        return m_nTransactionType;
    }

    public void setTransactionType(int transactionType) throws JposException
    {
        // Accepts only 1 to 5. For example, 6 throws JPOS_E_ILLEGAL and keeps the old value, and
        // the reset value 0 cannot be set back through here.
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
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                        "The transactionType value is not supported.");
        }

    }

    public void updateKey(int key, String workingKey) throws JposException
    {
        // A non-empty key stored here takes priority over the WORKINGKEY entry in
        // beginEFTTransaction, but clearInput erases it, so after a reset it has to be set again.
        m_strWorkingKey = workingKey;
    }

    public void computeMAC(String message, java.lang.String[] argWorkingKey) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "computeMAC is not supported by " + m_deviceServiceDescription);
    }

    public void verifyMAC(String message) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                "verifyMAC is not supported by " + m_deviceServiceDescription);
    }

    public String getEncryptedPIN() throws JposException
    {
        return m_strEncryptedPIN;
    }


    public void directIO(int command, int[] intData, Object obj) throws JposException
    {
        //Ignore
    }


    public void close() throws JposException
    {
        // Drains pending input and drops the active listener before the superclass closes.
        clearInput();
        super.close();
    }


    public void release() throws JposException
    {
        // Same order as close: local input and listener are cleared before the superclass release.
        clearInput();
        super.release();
    }



    public void clearInput()
    {
        VFLog.log(m_method, 1, "Inside clearInput()");

        // Also wipes merchant ID, terminal ID, account number and working key, so every value the
        // application set must be set again before the next transaction.
        clearProperties();
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;
        // Takes the state back from the shared device state object instead of forcing idle.
        m_nState = m_deviceState.getDeviceState();
        // Undoes the setActiveListener call made by enablePINEntry.
        m_deviceState.releaseActiveListener(m_nListenerID);
        while (!m_eventDataQueue.isEmpty())
        {
            try
            {
                // Discards queued data and error messages one at a time, so none of them reaches a
                // Fire method after the reset.
                m_eventDataQueue.take();
            }
            catch (InterruptedException ex)
            {
                // If take is interrupted, replacing the queue with an empty one ends the loop at
                // once and drops whatever was left.
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }


    private void clearProperties()
    {
        m_strEncryptedPIN  = "";
        m_strKeySerialNumber = "";
        m_strMerchantID = "";
        m_strTerminalID = "";
        m_strAccountNumber = "";
        m_strWorkingKey = "";
        m_strEncryptionType = "";
        m_nTransactionType = 0;
        m_lAmount = 0l;
        m_baTrack1Data = null;
        m_baTrack2Data = null;
        m_baTrack3Data = null;
        m_baTrack4Data = null;
    }

    public void beginEFTTransaction(String commandString, int host) throws JposException
    {
        // The service must be enabled; otherwise okToProceed throws before any state changes.
        okToProceed(CHKLVL_ENABLED);
        m_bEFTEnabled = true;

        //set working key and encryption type
        if ((0 == m_strWorkingKey.length())
                && m_jposEntry.hasPropertyWithName("WORKINGKEY")) {
            m_strWorkingKey = (String)m_jposEntry.getPropertyValue("WORKINGKEY");
        }

        // Read on every call, so a new transaction picks up the configured type again. With no
        // ENCRYPTION entry the type is DUKPT.
        if (m_jposEntry.hasPropertyWithName("ENCRYPTION"))
        {
            m_strEncryptionType = (String)m_jposEntry.getPropertyValue("ENCRYPTION");
        }
        else
        {
            m_strEncryptionType = "DUKPT";
        }
    }

	/**
	 * Terminates the EFT session.
	 * @param result Result of the EFT.
	 */
    public void endEFTTransaction(int result) throws JposException
    {
        // This only ends the session flag. The properties stay as they are until clearInput.
        m_bEFTEnabled = false;
    }


    public void enablePINEntry() throws JposException
    {
        String msg = null;

        // This runs first, so a disabled service fails here before the EFT and account checks.
        okToProceed(CHKLVL_ENABLED);
        // The checks run in this order. EFT must be active, M/S needs a working key (set by
        // updateKey or the WORKINGKEY entry), and an account number is always required.
        if (!m_bEFTEnabled)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "beginEFTTransaction must be called before enablePINEntry.");
        }
        else if ((0 == m_strEncryptionType.compareToIgnoreCase("M/S"))
                 && (0 == m_strWorkingKey.length())) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "Using master session with no working key. call updateKey() to set the working key.");
        }
        else if (0 == m_strAccountNumber.length()) {

            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                                    "Account Number must be provided before enablePINEntry.");

        }

        msg = "Z60.";

        // The comparison ignores case, so "m/s" also selects the master-session layout. Any other
        // value, including empty, sends only the account number.
        if (0 == m_strEncryptionType.compareToIgnoreCase("M/S"))
        {
            // A single byte of value 28 separates the account number from the working key. For
            // example, account 4111 and key ABCD give "Z60.4111", that byte, then "ABCD".
            byte[] temp = {28};
            String fieldSeparator = new String(temp);
            msg += m_strAccountNumber;
            msg += fieldSeparator;
            msg += m_strWorkingKey;
        }
        else
        {
            msg += m_strAccountNumber;
        }

        // Set before the send. If the send throws, the flag stays true until a reply arrives or
        // clearInput runs.
        m_bEnablePINEntry = true;
        try
        {
            //send
            sendDeviceCommand(msg);
            // Registered only after the command is sent without error, so a failed send leaves no
            // listener held.
            m_deviceState.setActiveListener(m_nListenerID);
        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                                    "An exception occured while attempting to communicate with device.", e);
        }
    }


    public void handleEvent(RouterMessage message)
    {
        // Any reply, even one that turns out to be empty or malformed, ends PIN entry and frees
        // the listener slot.
        m_bEnablePINEntry = false;
        String strData = null;
        byte[] baData = null;
        boolean isEOT = false;
        boolean isBadMsg = false;
        byte[] bPIN = null;
        byte[] bKSNUM = null;
        byte[] baEventDATAs = null;


        m_deviceState.releaseActiveListener(m_nListenerID);

        //get event data from message structured
        strData = (String) message.getValue("STRINGDATA");

        // String data wins when both are present. It is turned into bytes with the platform
        // default charset.
        if (null != strData)
        {
            baData = strData.getBytes(); 
        }
        else
        {
            baData = (byte[]) message.getValue("BINARYDATA");
                
            if (null == baData)
            {
                // With neither string nor binary data, nothing is queued and the data count is
                // left unchanged.
                VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
                return;
            }
        }

        //EOT received
        if (baData[0] == 4)
        {
            VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");
            isEOT = true;
        }
        else
        {
            //parse the message structure
            bPIN = new byte[16];

            // Only an exact, case-insensitive DUKPT match uses the key-serial layout. Any other
            // type, including M/S or the empty value after clearInput, goes to the shorter
            // PIN-only parse.
            if (0 == m_strEncryptionType.compareToIgnoreCase("DUKPT"))
            {
                if (MIN_LENGTH_DUKPT > baData.length)
                {
                    isBadMsg = true;
                }
                else
                {
                    //message structure[x..xxxxxxxxxxxxxxxx]

                    //last 16 bytes are encrypted Pin
                    System.arraycopy(baData, baData.length - 16, bPIN, 0, 16);
                    //start from the 5 of baData is KSNUM
                    bKSNUM = new byte[baData.length - 5 - 16];
                    // The key serial is whatever lies between the 5 leading bytes and the trailing
                    // 16 PIN bytes. For example, a 31-byte reply gives a 10-byte serial from index
                    // 5 to 14 and a PIN from 15 to 30, and a 36-byte reply gives a 15-byte serial.
                    System.arraycopy(baData, 5, bKSNUM, 0, baData.length - 5 - 16);
                    VFLog.log(m_method, 4, "Strip the first 5 digits");
                }
            }
            else
            {
                if (MIN_LENGTH_MS > baData.length)
                {
                    isBadMsg = true;
                }
                else
                {
                    //receive message structure[x...xxxxxxxxxxxxxxxx]
                    //last 16 bytes are encrypted Pin 
                    System.arraycopy(baData, baData.length - 16, bPIN, 0, 16);
                }
            }
        }

        //In Error
        if (true == isBadMsg)
        {
            // Puts the service in the error state until FireErrorEvent sets it back to idle.
            m_nState = JposConst.JPOS_S_ERROR;

            RouterMessage errorMsg = new RouterMessage();
            // The error codes queued here match the defaults in FireErrorEvent, so a partly filled
            // error message would be reported the same way.
            errorMsg.setValue("MSGTYPE", new Integer(112));
            errorMsg.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE));
            errorMsg.setValue("ERRORCODEEX", new Integer(114));
            errorMsg.setValue("ERRORLOCUS", new Integer(JposConst.JPOS_EL_INPUT));
            updateEventQueue(errorMsg);
            isEOT = false;
            baData = null;
            baEventDATAs = null;
            bPIN = null;
            bKSNUM = null;
            return;
        }


        Integer eventStatus = null;

        if(true == isEOT)
        {
            // An EOT reply still queues a data message, with status 2 and no PIN or serial. A
            // parsed reply gets status 1.
            eventStatus =  new Integer (2);
        }
        else
        {
            eventStatus =  new Integer (1);
        }

        RouterMessage dataMsg = new RouterMessage();
        dataMsg.setValue("MSGTYPE", new Integer(111));
        if (null != bPIN)
        {
            dataMsg.setValue("ENCRYPTEDPIN", new String(bPIN));
        }

        if (null != bKSNUM)
        {
            dataMsg.setValue("KEYSERIAL", new String(bKSNUM));
        }

        dataMsg.setValue("EVENTSTATUS", eventStatus);

        // The count goes up only when the message was actually queued, which keeps it in step with
        // the decrement in FireDataEvent.
        if (true == updateEventQueue(dataMsg))
        {
            m_nDataCount++;
        }

        isEOT = false;
        baData = null;
        baEventDATAs = null;
        bPIN = null;
        bKSNUM = null;
    }


    /**
     * Implementation required by DeviceEventHandler.
     *
     * @param message
     */
    public void FireDataEvent(RouterMessage message)
    {
        // If EVENTSTATUS is missing, the event is still fired with this status of 2, and PIN and
        // serial are blanked.
        int eventStatus = 2;
        // Decremented before anything is read, matching the increment in handleEvent for each
        // queued data message.
        m_nDataCount--;
        // Missing values become empty strings, so the getters never return null after a data
        // event.
        m_strEncryptedPIN = (String) message.getValue("ENCRYPTEDPIN");
        if(null == m_strEncryptedPIN)
        {
            m_strEncryptedPIN = "";
        }

        m_strKeySerialNumber = (String) message.getValue("KEYSERIAL");
        if(null == m_strKeySerialNumber)
        {
            m_strKeySerialNumber = "";
        }

        Integer intEventStatus = (Integer)message.getValue("EVENTSTATUS");
        if(null == intEventStatus)
        {
            m_strEncryptedPIN = "";
            m_strKeySerialNumber = "";
            VFLog.log(m_method, 5,
                    m_deviceServiceDescription + " received a FireDataEvent with null status param.");
        }
        else
        {
            eventStatus = intEventStatus.intValue();
        }

        BaseControl source =  m_coCallback.getEventSource();
		DataEvent jposEvent =  new DataEvent(source, eventStatus);
        m_coCallback.fireDataEvent(jposEvent);
    }


    public void FireErrorEvent(RouterMessage message)
    {
        BaseControl source =  m_coCallback.getEventSource();

        Integer objtemp =  null;

        objtemp =  (Integer) message.getValue("ERRORCODE");
        // Each missing field falls back to the value handleEvent queues for a malformed reply:
        // JPOS_E_FAILURE, extended code 114 and locus input.
        int ErrorCode =  (null == objtemp) ? JposConst.JPOS_E_FAILURE : objtemp.intValue();

        objtemp =  (Integer) message.getValue("ERRORCODEEX");
        int ErrorCodeExtended =  (null == objtemp) ? 114 : objtemp.intValue();

        objtemp =  (Integer) message.getValue("ERRORLOCUS");
        int ErrorLocus = (null == objtemp) ? JposConst.JPOS_EL_INPUT : objtemp.intValue();

        ErrorEvent jposEvent =  new ErrorEvent(source, ErrorCode, ErrorCodeExtended, ErrorLocus, JposConst.JPOS_ER_CLEAR);
        m_coCallback.fireErrorEvent(jposEvent);

		//Error delivered. Set the state back to IDLE
		m_nState =  JposConst.JPOS_S_IDLE;
		// Runs after the event has been fired. It clears all transaction properties, drains any
		// other queued messages and resets the state from the shared device state, which replaces
		// the idle value set just above.
		clearInput();
    }


    public void FireDirectIOEvent(RouterMessage message)
    {
        // The queued message is not read. The event is built from fixed empty and zero values, and
        // the same pattern is used for output-complete and status-update events below.
        DirectIOEvent jposEvent = new DirectIOEvent("", 0, 0, "");
        m_coCallback.fireDirectIOEvent(jposEvent);
    }


    public void FireOutputCompleteEvent(RouterMessage message)
    {
        OutputCompleteEvent jposEvent = new OutputCompleteEvent("", 0);
        m_coCallback.fireOutputCompleteEvent(jposEvent);
    }


    public void FireStatusUpdateEvent(RouterMessage message)
    {
        StatusUpdateEvent jposEvent = new StatusUpdateEvent("", 0);
        m_coCallback.fireStatusUpdateEvent(jposEvent);
    }

}
