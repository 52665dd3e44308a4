/*
 * Implements the JavaPOS PIN pad service on top of the shared device service base. The application
 * sets transaction properties, calls beginEFTTransaction and then enablePINEntry, which builds a
 * device command from the account number (plus the working key under master/session) and claims
 * the device as its active listener. The device reply reaches handleEvent, which splits it into an
 * encrypted PIN block and key serial number, or marks end of transmission or a too-short reply,
 * and queues a data or error message. FireDataEvent and FireErrorEvent turn those messages into
 * properties and JavaPOS events through the callback. clearInput resets the shared transaction
 * fields on close, on release and after every error event.
 */
package com.solralio.javapos.services.pp101a;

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
 * Acts as its own DeviceEventHandler, so the reply parsing and the event firing for device traffic
 * live in one object.
 */
public class PINPadService extends DeviceService implements PINPadService16,
        DeviceEventHandler {
    /**
     * Filled only by FireDataEvent from the ENCRYPTEDPIN value; a missing value becomes an empty
     * string, and getEncryptedPIN returns it as is.
     */
    private String m_strEncryptedPIN = "";

    /**
     * Filled by FireDataEvent from KEYSERIAL, which handleEvent sets only for DUKPT replies;
     * exposed through getAdditionalSecurityInformation.
     */
    private String m_strKeySerialNumber = "";

    private String m_strMerchantID = "";

    private String m_strTerminalID = "";

    private String m_strAccountNumber = "";

    /**
     * Set by updateKey, or by the WORKINGKEY entry property in beginEFTTransaction when still
     * empty; appended to the PIN entry command only under master/session.
     */
    private String m_strWorkingKey = "";

    /**
     * Set only in beginEFTTransaction; both checks against it ignore case, so "m/s" selects
     * master/session just as "M/S" does.
     */
    private String m_strEncryptionType = "";

    private int m_nMaxPINLength = 12;

    private int m_nMinPINLength = 4;

    private int m_nTransactionType = 0; // transaction type

    /**
     * 31 is the 16-byte PIN block plus at least 15 bytes of key serial number.
     */
    private int MIN_LENGTH_DUKPT             = 31;   // minimum response length for DUKPT (key serial number and 16 byte PIN block)
    /**
     * Only the last 16 bytes are kept under master/session, so at this minimum the first 5 bytes
     * are dropped.
     */
    private int MIN_LENGTH_MS                = 21;   // minimum response length for master/session

    private long m_lAmount = 0;

    private byte[] m_baTrack1Data = null;

    private byte[] m_baTrack2Data = null;

    private byte[] m_baTrack3Data = null;

    private byte[] m_baTrack4Data = null;

    /**
     * Set by enablePINEntry before the command is sent and cleared at the start of handleEvent
     * when any reply arrives; reported by getPINEntryEnabled.
     */
    private boolean m_bEnablePINEntry = false;

    /**
     * Set by beginEFTTransaction, cleared by endEFTTransaction, and checked by enablePINEntry;
     * clearInput leaves it as it is.
     */
    private boolean m_bEFTEnabled = false;

    public PINPadService()
    {
        m_method = "PINPad_SO";
        // The ID this service passes to setActiveListener and releaseActiveListener to claim and
        // give up device traffic.
        m_nListenerID = 1;
        m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.PINPadService";
        m_physicalDeviceDescription = "SolraLio OMNI7000 multipayment device.";
        m_physicalDeviceName = "OMNI7K";
        m_deviceServiceVersion = 1006000;
        // Hands this object to the base class as its event handler.
        m_eventHandler = this;
        VFLog.log(m_method, 4, "Opening service object - "
                + m_deviceServiceDescription);

    }

    /*
     * ============================================================================
     * Common Properties
     * 
     * ============================================================================
     */
    /**
     * CapPowerReporting
     */
    public int getCapPowerReporting() throws JposException
    {
        return JposConst.JPOS_PR_NONE;
    }

    /**
     * PowerNotify
     */
    public int getPowerNotify() throws JposException
    {
        return JposConst.JPOS_PN_DISABLED;
    }

    /**
     * PowerNotify
     */
    public void setPowerNotify(int powerNotify) throws JposException
    {
        // Power notification is fixed; getPowerNotify always reports it disabled, so any attempt
        // to set it fails.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, //
                "setPowerNotify is not supported by " + m_deviceServiceDescription);

    }

    /**
     * PowerState
     */
    public int getPowerState() throws JposException
    {
        return JposConst.JPOS_PS_UNKNOWN;
    }

    /**
     * CapDisplay
     */
    public int getCapDisplay() throws JposException
    {
        return 1;
    }

    /**
     * CapLanguage
     */
    public int getCapLanguage() throws JposException
    {
        return 1;

    }

    /**
     * CapKeyboard
     */
    public boolean getCapKeyboard() throws JposException
    {
        return false;
    }

    /**
     * CapMACCalculation
     */
    public boolean getCapMACCalculation() throws JposException
    {
        return false;
    }

    /**
     * CapTone
     */
    public boolean getCapTone() throws JposException
    {
        return false;
    }

    /**
     * DataCount
     */
    public int getDataCount() throws JposException
    {
        return m_nDataCount;
    }

    /**
     * DataEventEnabled
     */
    public boolean getDataEventEnabled() throws JposException
    {
        return m_bDataEventEnabled;
    }

    /**
     * DataEventEnabled
     */
    public void setDataEventEnabled(boolean m_bDataEventEnabled) throws JposException
    {
        this.m_bDataEventEnabled = m_bDataEventEnabled;

        // Only turning data events on signals the event thread with 401; turning them off just
        // stores the flag.
        if (m_bDataEventEnabled == true)
            m_eventThread.setEvent(401);

        VFLog.log(m_method, 4, "DataEventEnabled is set");

    }

    /**
     * AvailableLanguagesList
     */
    public String getAvailableLanguagesList() throws JposException
    {
        return "";
    }

    /**
     * AvailablePromptsList
     */
    public String getAvailablePromptsList() throws JposException
    {
        return "";
    }

    /**
     * MaximumPINLength
     */
    public int getMaximumPINLength() throws JposException
    {
        return m_nMaxPINLength;
    }

    /**
     * MaximumPINLength
     */
    public void setMaximumPINLength(int m_nMaxPINLength) throws JposException
    {
        this.m_nMaxPINLength = m_nMaxPINLength;        
    }

    /**
     * MerchantID
     */
    public String getMerchantID() throws JposException
    {
        return m_strMerchantID;
    }

    /**
     * MerchantID
     */
    public void setMerchantID(String m_strMerchantID) throws JposException
    {
        this.m_strMerchantID = m_strMerchantID;        
    }

    /**
     * MinimumPINLength
     */
    public int getMinimumPINLength() throws JposException
    {
        return m_nMinPINLength;
    }

    /**
     * MinimumPINLength
     */
    public void setMinimumPINLength(int m_nMinPINLength) throws JposException
    {
        this.m_nMinPINLength = m_nMinPINLength;        
    }

    /**
     * PINEntryEnabled
     */
    public boolean getPINEntryEnabled() throws JposException
    {
        return m_bEnablePINEntry;
    }

    /**
     * Prompt
     */
    public int getPrompt() throws JposException
    {
        // The prompt is not tracked: the getter always returns 0 and setPrompt discards its
        // argument.
        return 0;
    }

    /**
     * Prompt
     */
    public void setPrompt(int prompt) throws JposException
    {      
    }

    /**
     * PromptLanguage
     */
    public String getPromptLanguage() throws JposException
    {
        return "";
    }

    /**
     * PromptLanguage
     */
    public void setPromptLanguage(String language) throws JposException
    {
    }

    /**
     * TerminalID
     */
    public String getTerminalID() throws JposException
    {
        return m_strTerminalID;
    }

    /**
     * TerminalID
     */
    public void setTerminalID(String m_strTerminalID) throws JposException
    {
        this.m_strTerminalID = m_strTerminalID;        
    }

    /**
     * AccountNumber
     */
    public String getAccountNumber() throws JposException
    {
        return m_strAccountNumber;
    }

    /**
     * AccountNumber
     */
    public void setAccountNumber(String m_strAccountNumber) throws JposException
    {
        this.m_strAccountNumber = m_strAccountNumber;        
    }

    /**
     * AdditionalSecurityInformation
     */
    public String getAdditionalSecurityInformation() throws JposException
    {
        // Carries the key serial number from the last data event, which stays empty under
        // master/session or before any event.
        return m_strKeySerialNumber;
    }

    /**
     * Amount
     */
    public long getAmount() throws JposException
    {
        return m_lAmount;
    }

    /**
     * Amount
     */
    public void setAmount(long m_lAmount) throws JposException
    {
        this.m_lAmount = m_lAmount;        
    }

    /**
     * Track1Data
     */
    public byte[] getTrack1Data() throws JposException
    {
        // The stored array reference is returned as given to the setter, with no copy in either
        // direction.
        return m_baTrack1Data;
    }

    /**
     * Track1Data
     */
    public void setTrack1Data(byte[] m_baTrack1Data) throws JposException
    {
        this.m_baTrack1Data = m_baTrack1Data;        
    }

    /**
     * Track2Data
     */
    public byte[] getTrack2Data() throws JposException
    {
        return m_baTrack2Data;
    }

    /**
     * Track2Data
     */
    public void setTrack2Data(byte[] m_baTrack2Data) throws JposException
    {
        this.m_baTrack2Data = m_baTrack2Data;        
    }

    /**
     * Track3Data
     */
    public byte[] getTrack3Data() throws JposException
    {
        return m_baTrack3Data;
    }

    /**
     * Track3Data
     */
    public void setTrack3Data(byte[] m_baTrack3Data) throws JposException
    {
        this.m_baTrack3Data = m_baTrack3Data;        
    }

    /**
     * Track4Data
     */
    public byte[] getTrack4Data() throws JposException
    {
        return m_baTrack4Data;
    }

    /**
     * Track4Data
     */
    public void setTrack4Data(byte[] m_baTrack4Data) throws JposException
    {
        this.m_baTrack4Data = m_baTrack4Data;        
    }

    /**
     * TransactionType
     */
    public int getTransactionType() throws JposException
    {
        return m_nTransactionType;
    }

    /**
     * TransactionType
     */
    public void setTransactionType(int m_nTransactionType) throws JposException
    {
        // Only 1 to 5 are accepted; any other value, including the 0 that clearProperties
        // restores, throws JPOS_E_ILLEGAL and leaves the previous value in place.
        switch (m_nTransactionType)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                this.m_nTransactionType = m_nTransactionType;
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "The transactionType value is not supported.");            
        }

    }

    /**
     * UpdateKey
     */
    public void updateKey(int keyNumber, String key) throws JposException
    {
        // The key number is ignored and only one working key is held. clearProperties erases it.
        m_strWorkingKey = key;

    }

    /**
     * ComputeMAC
     */
    public void computeMAC(String data, String[] result) throws JposException
    {
        // MAC support is reported false by getCapMACCalculation, so both MAC calls throw
        // JPOS_E_ILLEGAL.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,//
                "computeMAC is not supported by " + m_deviceServiceDescription);
    }

    /**
     * VerifyMAC
     */
    public void verifyMAC(String data) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,//
                "verifyMAC is not supported by " + m_deviceServiceDescription);
    }

    /**
     * EncryptedPIN
     */
    public String getEncryptedPIN() throws JposException
    {
        return m_strEncryptedPIN;
    }

    /**
     * DirectIO
     */
    public void directIO(int command, int[] data, Object object) throws JposException
    {

    }

    /**
     * Close
     */
    @Override
    public void close() throws JposException
    {
        // Queued events, the listener claim and the transaction properties are dropped before the
        // base class closes.
        clearInput();
        super.close();
    }

    /**
     * Release
     */
    @Override
    public void release() throws JposException
    {
        // Same reset as close, done before the base class releases the device.
        clearInput();
        super.release();
    }

    /**
     * Discard all events in input queue and set all variables to default values.
     */
    public void clearInput()
    {
        VFLog.log(m_method, 1, //
                "Inside clearInput()");

        // Properties are reset first; DataEventEnabled and the PIN length limits are kept across
        // the reset.
        clearProperties();

        // The count is zeroed because the loop below discards every queued data message it
        // counted.
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;
        // The service state is resynced from the shared device state rather than set to a fixed
        // value.
        m_nState = m_deviceState.getDeviceState();

        // making sure pinpad listener will not handle traffic for us
        m_deviceState.releaseActiveListener(m_nListenerID);

        // flush all events from queue.
        while (false == m_eventDataQueue.isEmpty())
        {
            // If take is interrupted, the replacement queue is empty, so isEmpty ends the loop on
            // its next check.
            try
            {
                // discard event from queue
                m_eventDataQueue.take();
            } catch (InterruptedException ie)
            {
                // cannot dequeue - reasonable to assume terminated thread
                // create a new queue to return to a working state
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }

    /**
     * Resets every transaction field to its start value; the PIN entry and EFT flags and the PIN
     * length limits are not touched.
     */
    private void clearProperties()
    {
        // set properties to default (except DataEventEnabled)
        m_strEncryptedPIN = "";
        m_strKeySerialNumber = "";
        m_strMerchantID = "";
        m_strTerminalID = "";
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
      * Starts an EFT transaction. The service must be enabled; the transaction properties set
      * before it stay, and the entry configuration gives the encryption type.
      */
     public void beginEFTTransaction(String commDevice, int timeout) throws JposException {

                // Runs the enabled-level check before any field changes, so a failed check leaves
                // the transaction state untouched.
                okToProceed(CHKLVL_ENABLED);
                m_bEFTEnabled = true;

                // The WORKINGKEY entry property is used only when no key is present.
                if(0 == m_strWorkingKey.length() && m_jposEntry.hasPropertyWithName("WORKINGKEY"))
                {
                    // A key already set by updateKey takes priority; the entry value is only a
                    // fallback.
                    m_strWorkingKey = (String)m_jposEntry.getPropertyValue("WORKINGKEY");
                }

                // The encryption type is reread on every transaction start, so a change to the
                // entry takes effect at the next beginEFTTransaction.
                if(m_jposEntry.hasPropertyWithName("ENCRYPTION"))
                {
                    m_strEncryptionType = (String)m_jposEntry.getPropertyValue("ENCRYPTION");
                }
                else
                {
                    m_strEncryptionType = "DUKPT"; //default encryption is DUKPT
                }

            }

      public void endEFTTransaction(int completionCode) throws JposException {

                 // Only the flag is cleared: completionCode is not read, and the properties and
                 // queued events stay until clearInput runs.
                 m_bEFTEnabled = false;

      }

     public void enablePINEntry() throws JposException
        {
                // check service state
                okToProceed(CHKLVL_ENABLED);

                // Checks run in order: transaction started, then a working key under
                // master/session, then a non-empty account number; the first failure throws
                // JPOS_E_ILLEGAL.
                if( false ==  m_bEFTEnabled )
                 throw new JposException(JposConst.JPOS_E_ILLEGAL,//
                 "beginEFTTransaction must be called before enablePINEntry.");

                if((0 == m_strEncryptionType.compareToIgnoreCase("M/S") )&&(0 == m_strWorkingKey.length()))
                 throw new JposException(JposConst.JPOS_E_ILLEGAL,//
                 "Using master session with no working key. call updateKey() to set the working key.");

                if(0 == m_strAccountNumber.length())
                 throw new JposException(JposConst.JPOS_E_ILLEGAL,//
                 "Account Number must be provided before enablePINEntry.");

                // Example: with account "1234" and key "K1", master/session sends "Z60.1234", the
                // 0x1C separator and "K1"; DUKPT sends only "Z60.1234".
                String strEnablePINEntryCmd = "Z60.";



                if( 0 == m_strEncryptionType.compareToIgnoreCase("M/S"))
                {
                 byte[] separator = new byte[1];

                 separator[0] = (byte)0x1c;

                 String sep= new String(separator);

                 strEnablePINEntryCmd += m_strAccountNumber+sep+ m_strWorkingKey;


                }
                else { // default is DUKPT
                strEnablePINEntryCmd +=m_strAccountNumber;

                }

                // PIN Entry mode
                m_bEnablePINEntry = true;

                try
                {
                    // The listener is claimed only after the send returns, so handleEvent receives
                    // the reply; a send failure skips the claim and is rethrown as JPOS_E_FAILURE
                    // with the cause attached.
                    sendDeviceCommand(strEnablePINEntryCmd);

                    // I am the active listener for the device
                    m_deviceState.setActiveListener(m_nListenerID);

                }
                catch (Exception e)
                {
                    throw new JposException(JposConst.JPOS_E_FAILURE, //
                            "An exception occured while attempting to communicate with device.", e);
                }
        }

    /**
     * Turns one device reply into a queued message: a data message for a PIN block or end of
     * transmission, or an error message for a reply that is too short.
     */
    public void handleEvent(RouterMessage event)
    {
        boolean eot           = false;
        boolean error         = false;
        Integer eventStatus   = null;
        byte[] encryptedPIN   = null;
        byte[] keySerialNum   = null;
        RouterMessage good_event = null;

        // Any reply, even one with no data, ends PIN entry mode and gives up the listener claim
        // before it is parsed.
        m_bEnablePINEntry = false;

        m_deviceState.releaseActiveListener(m_nListenerID);

        // check if it is an event for me, and get it from the eventQueue
        String sData             = (String) event.getValue("STRINGDATA");
        byte[] baData            = null;
        // String data takes priority over binary data; it is turned into bytes with the platform
        // default charset.
        if(null != sData)
        {
            baData = sData.getBytes();
        }
        else
        {
            baData = (byte[]) event.getValue("BINARYDATA");
            if(null == baData)
            {
                VFLog.log(m_method, 5, //
                    "handleEvent called, however, there is no event data.");
                // No message is queued here, so the application gets no event for this reply.
                return;
            }
        }

        // Only the first byte is tested, so any reply starting with 0x04 counts as end of
        // transmission and carries no PIN data.
        if( baData[0] == 0x04 )  // 0x04 is EOT
        {
             VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");

             eot         = true;

        }
        else // Got a valid PIN block
        {
            // Last 16 bytes contain the encrypted PIN
            encryptedPIN = new byte[16];

            // Only "DUKPT" in any case takes this branch; every other type, including an empty
            // one, is parsed as master/session.
            if( 0 == m_strEncryptionType.compareToIgnoreCase("DUKPT"))
            {
                if( MIN_LENGTH_DUKPT > baData.length)
                {
                    error = true;   // need at least a PIN block
                }

                else
                {
                    // First <data len - encryptedPIN len> bytes contains key serial number and last 16 contains encrypted PIN
                    System.arraycopy(baData, baData.length - 16, encryptedPIN, 0, 16);
                    // Example: a 36-byte reply gives a 20-byte key serial number from bytes 0 to
                    // 19 and the PIN block from bytes 20 to 35.
                    keySerialNum = new byte[baData.length - 16];
                    System.arraycopy(baData, 0, keySerialNum, 0, baData.length - 16);
	            //for PP-1000 we are already getting the key serial number only
                    VFLog.log(m_method, 4, "PINPad type is PP1000, don't Strip the first 5 digits");
		}
            }
            else // otherwise Master/Session
            {
                // Example: a 24-byte reply keeps bytes 8 to 23 as the PIN block and drops the
                // first 8.
                if( MIN_LENGTH_MS > baData.length)
                {
                    error = true;   // need at least a PIN block
                }
                else
                {
                    // Last 16 bytes encoding the encrypted PIN
                    System.arraycopy(baData, baData.length - 16, encryptedPIN, 0, 16);
                }
            }
        }
        if( error )
        {
            // The service goes to the error state and an error message is queued instead of data,
            // so the data count does not change.
            m_nState = JposConst.JPOS_S_ERROR;

            // set event data
            RouterMessage errMsg = new RouterMessage();
            errMsg.setValue("MSGTYPE", new Integer( 112 ));
            errMsg.setValue("ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE ));
            errMsg.setValue("ERRORCODEEX", new Integer( 114 ));
            errMsg.setValue("ERRORLOCUS", new Integer( JposConst.JPOS_EL_INPUT ));

            // update event queue with error
            updateEventQueue(errMsg);
            good_event = null;
            event = null;
            // return when error exists
            return;

        }

        // event status
        if(eot)
        {
            // Status 2 marks end of transmission and 1 marks a received PIN block; FireDataEvent
            // passes it as the DataEvent status.
            eventStatus = new Integer(2);
        }
        else
        {
            eventStatus = new Integer(1);
        }

        // set event data
        good_event = new RouterMessage();
        // Type 111 here and 112 on the error path tag the two kinds of message this method queues.
        good_event.setValue("MSGTYPE", new Integer( 111 ));

        if(null != encryptedPIN)
        {
            // The raw PIN and serial bytes are turned into Strings with the platform default
            // charset; an end-of-transmission message carries neither key.
            good_event.setValue("ENCRYPTEDPIN",new String(encryptedPIN));
        }
        if(null != keySerialNum)
        {
            good_event.setValue("KEYSERIAL",new String(keySerialNum));
        }
        // After the status is set the message is queued, and the count rises only when
        // updateEventQueue accepts it, matching the decrement in FireDataEvent.
        good_event.setValue("EVENTSTATUS", eventStatus);
        // update event queue
        if(true == updateEventQueue(good_event))
            m_nDataCount ++;

        good_event = null;
        event = null;

    }

    public void FireDataEvent(RouterMessage event)
    {
        // Undoes the increment made in handleEvent when the message was queued.
        m_nDataCount--;

        // Both properties are overwritten on every data event, so after an end-of-transmission
        // event they read as empty strings.
        m_strEncryptedPIN = (String) event.getValue("ENCRYPTEDPIN");
        if(null == m_strEncryptedPIN)
        {
            m_strEncryptedPIN = "";
        }

        m_strKeySerialNumber = (String) event.getValue("KEYSERIAL");
        if(null == m_strKeySerialNumber)
        {
            m_strKeySerialNumber = "";
        }

        DataEvent dataEvent = null;

        Integer eventStatus = (Integer) event.getValue("EVENTSTATUS");
        if(null == eventStatus )
        {
            // the status value should be present; if it is not,
            // set all related properties to empty, and default the status value to 2
            eventStatus = new Integer(2);
            m_strEncryptedPIN = "";
            m_strKeySerialNumber = "";
                    VFLog.log(m_method, 5,//
                            m_deviceServiceDescription
                                    + " received a FireDataEvent with null status param.");
        }

        // fire event and update multiplexer
        BaseControl parent = m_coCallback.getEventSource();
        // The callback supplies the event source; the status is 1 or 2 for messages built by
        // handleEvent.
        dataEvent = new DataEvent(parent, eventStatus.intValue());

        m_coCallback.fireDataEvent(dataEvent);
        dataEvent = null;
        parent = null;
    }

    public void FireErrorEvent(RouterMessage event)
    {
        Integer ErrorCode       = null;
        Integer ErrorCodeext    = null;
        Integer ErrorLocus      = null;

        // fire event and update multiplexer
        BaseControl parent = m_coCallback.getEventSource();

        ErrorCode = (Integer) event.getValue("ERRORCODE");

        // Each field falls back to the value handleEvent uses when it builds an error message:
        // JPOS_E_FAILURE, 114 and JPOS_EL_INPUT.
        int nErrorCode = JposConst.JPOS_E_FAILURE;
        if(null != ErrorCode)
            nErrorCode = ErrorCode.intValue();

        ErrorCodeext = (Integer) event.getValue("ERRORCODEEX");
        int nErrorCodeExt = 114;
        if (null != ErrorCodeext)
            nErrorCodeExt = ErrorCodeext.intValue();

        ErrorLocus = (Integer) event.getValue("ERRORLOCUS");
        int nErrorLocus = JposConst.JPOS_EL_INPUT;
        if (null != ErrorLocus)
            nErrorLocus = ErrorLocus.intValue();

        // fire error event
        ErrorEvent     errorEvent = new ErrorEvent(parent, nErrorCode, nErrorCodeExt, nErrorLocus, JposConst.JPOS_ER_CLEAR);

        m_coCallback.fireErrorEvent(errorEvent);
        errorEvent = null;
        parent = null;
        ErrorCode = null;
        m_nState = JposConst.JPOS_S_IDLE;
        // Clears the queue and every transaction property, so the account number, working key and
        // encryption type must be set again, and the type stays empty until beginEFTTransaction
        // runs again.
        clearInput();
    }

    public void FireDirectIOEvent(RouterMessage event)
    {
        // The message is not read; a DirectIOEvent with an empty source and zero values is fired.
        DirectIOEvent returnEvent = new DirectIOEvent("", 0, 0, "");

        m_coCallback.fireDirectIOEvent(returnEvent);
        return;
    }

    public void FireOutputCompleteEvent(RouterMessage event)
    {
        // The message is not read; an OutputCompleteEvent with an empty source and output ID 0 is
        // fired.
        OutputCompleteEvent returnEvent = new OutputCompleteEvent("", 0);
        m_coCallback.fireOutputCompleteEvent(returnEvent);

    }


    public void FireStatusUpdateEvent(RouterMessage event)
    {
        // The message is not read; a StatusUpdateEvent with an empty source and status 0 is fired.
        StatusUpdateEvent returnEvent = new StatusUpdateEvent("", 0);
        m_coCallback.fireStatusUpdateEvent(returnEvent);

    }
}
