/*
 * Implements a JavaPOS PIN pad service object on top of DeviceService, taking one card account
 * through PIN capture. A caller sets the account, amount and track properties, then calls
 * beginEFTTransaction, which picks DUKPT or M/S encryption and locks those properties. Next it
 * calls enablePINEntry, which sends the device a PIN request built from the account number and
 * registers listener ID 1. The device reply reaches handleEvent, which cuts the encrypted PIN
 * block and key serial number out of it and queues a data message or an error message.
 * FireDataEvent and FireErrorEvent turn messages carrying those keys into JavaPOS events, and
 * clearInput, called from close, release and the error path, resets the transaction state.
 */
package com.solralio.javapos.services.omni7k;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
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
import jpos.services.EventCallbacks;
import jpos.services.PINPadService16;

public class PINPadService extends DeviceService implements PINPadService16, DeviceEventHandler
{
    /**
     * Filled only by FireDataEvent from the message's ENCRYPTEDPIN value. It is empty until a data
     * event has fired, and empty again after clearInput.
     */
    private String m_strEncryptedPIN = "";
    /**
     * Holds the key serial number taken from a DUKPT reply and is returned by
     * getAdditionalSecurityInformation. It stays empty for M/S and EOT replies.
     */
    private String m_strKeySerialNumber = "";
    private String m_strMerchantID = "";
    private String m_strTerminalID = "";
    private String m_strAccountNumber = "";
    /**
     * Set by updateKey, or from the WORKINGKEY entry property when it is still empty at
     * beginEFTTransaction. Only the M/S PIN request uses it.
     */
    private String m_strWorkingKey = "";
    /**
     * Chosen at beginEFTTransaction from the ENCRYPTION entry property, defaulting to DUKPT.
     * enablePINEntry tests it against "M/S" and handleEvent tests it against "DUKPT", both
     * ignoring case, so any other value builds a DUKPT-style request but is parsed as M/S.
     */
    private String m_strEncryptionType = "";
    /**
     * The PIN length bounds can change only while PIN entry is off. clearProperties does not touch
     * them, so they survive clearInput.
     */
    private int m_nMaxPINLength = 12;
    private int m_nMinPINLength = 4;
    /**
     * 0 means unset. setTransactionType accepts only 1 to 5, and clearProperties puts the value
     * back to 0.
     */
    private int m_nTransactionType = 0;
    /**
     * The shortest DUKPT reply that handleEvent accepts has 5 leading bytes, a key serial number
     * and a 16-byte PIN block. So a 31-byte reply yields a 10-byte key serial number.
     */
    private int MIN_LENGTH_DUKPT = 31;
    /**
     * The shortest M/S reply is 5 leading bytes plus the 16-byte PIN block, so a 20-byte reply is
     * reported as an error.
     */
    private int MIN_LENGTH_MS = 21;
    private long m_lAmount = 0;
    private byte[] m_baTrack1Data = null;
    private byte[] m_baTrack2Data = null;
    private byte[] m_baTrack3Data = null;
    private byte[] m_baTrack4Data = null;
    /**
     * True from enablePINEntry until handleEvent receives a reply or clearInput runs. While it is
     * true, setMinimumPINLength and setMaximumPINLength throw.
     */
    private boolean m_bEnablePINEntry = false;
    /**
     * True from a successful beginEFTTransaction until a successful endEFTTransaction or
     * clearInput. While it is true, isPropertySettableNow rejects changes to the transaction
     * properties.
     */
    private boolean m_bEFTEnabled = false;
   
    /**
     * PINPadService
     */
    public PINPadService()
    {
        super();
        // m_method tags every log line this class writes. Listener ID 1 is the one enablePINEntry
        // registers and the one handleEvent and clearInput release.
        m_method = "PINPad_SO";
        m_nListenerID = 1;
        m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.PINPadService";
        m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
        m_physicalDeviceName = "OMNI7K";
        m_deviceServiceVersion = 1006000;
        // Hands the base class this object as its DeviceEventHandler, the interface through which
        // handleEvent parses device replies.
        m_eventHandler = this;      
        VFLog.log(m_method, 4,
            new StringBuffer().append("JavaPOS driver version: ").append(Version.getVersionString())
            .append(" - Opening service object - ").append(m_deviceServiceDescription).toString());
    }

    /**
     * open the service object
     */
    public void open(String logicalName, EventCallbacks callbacks) throws JposException
    {
        // Unless the entry already holds an empty serviceType, the property is written as
        // PINPADSERVICE before the base open runs.
        if (!m_jposEntry.hasPropertyWithName("serviceType")
            || ((String)(m_jposEntry.getPropertyValue("serviceType"))).length() >= 1)
        {
            m_jposEntry.addProperty("serviceType", PropertiesAdmin.PINPADSERVICE);
        }
        super.open(logicalName, callbacks);
    }
    
    /**
     * PINPadService16 API properties
     */
    /**
     * getCapPowerReporting
     */
    public int getCapPowerReporting() throws JposException{ 
        return JposConst.JPOS_PR_NONE;
    }
    
    /**
     * getPowerNotify
     */
    public int getPowerNotify() throws JposException {
        return JposConst.JPOS_PN_DISABLED;
    }

    /**
     * setPowerNotify
     */
    public void setPowerNotify(int value) throws JposException {
        // Always throws, in line with getCapPowerReporting returning JPOS_PR_NONE.
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
                new StringBuffer().append("setPowerNotify is not supported by ").append(m_deviceServiceDescription).toString());
    }

    /**
     * getPowerState
     */
    public int getPowerState() throws JposException {
        return JposConst.JPOS_PS_UNKNOWN;
    }
    
    /**
     * getCapDisplay
     */
    public int getCapDisplay() throws JposException {
        return 1;
    }
    
    /**
     * getCapLanguage
     */
    public int getCapLanguage() throws JposException {
        return 1;
    }
    
    /**
     * getCapKeyboard
     */
    public boolean getCapKeyboard() throws JposException {
        return false;
    }
    
    /**
     * getCapMACCalculation
     */
    public boolean getCapMACCalculation() throws JposException {
        return false;
    }
    
    /**
     * getCapTone
     */
    public boolean getCapTone() throws JposException {
        return false;
    }
    
    /**
     * getDataCount
     */
    public int getDataCount() throws JposException {
        return m_nDataCount;
    }
    
    /**
     * getDataEventEnabled
     */
    public boolean getDataEventEnabled() throws JposException {
        return m_bDataEventEnabled;
    }
    
    /**
     * setDataEventEnabled
     */
    public void setDataEventEnabled(boolean enabled) throws JposException {
        m_bDataEventEnabled = enabled;
        if (m_bDataEventEnabled)
        {
            // Turning data events on signals the event thread with code 401; turning them off
            // signals nothing.
            m_eventThread.setEvent(401);
        }
        VFLog.log(m_method, 4, "DataEventEnabled is set");
    }
    
    /**
     * getAvailableLanguagesList
     */
    public String getAvailableLanguagesList() throws JposException {
        return "";
    }
    
    /**
     * getAvailablePromptsList
     */
    public String getAvailablePromptsList() throws JposException {
        return "";
    }
    
    /**
     * getMaximumPINLength
     */
    public int getMaximumPINLength() throws JposException {
        return m_nMaxPINLength;
    }
    
    /**
     * setMaximumPINLength
     */
    public void setMaximumPINLength(int maximumPINLength) throws JposException {
        // This lock is lifted when handleEvent or clearInput clears the PIN entry flag.
        if (true == m_bEnablePINEntry)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "Property [MaximumPINLength] must be set before enablePINEntry.");
        }
        m_nMaxPINLength = maximumPINLength;
    }
    
    /**
     * getMerchantID
     */
    public String getMerchantID() throws JposException {
        return m_strMerchantID;
    }
    
    /**
     * setMerchantID
     */
    public void setMerchantID(String merchantID) throws JposException { 
        m_strMerchantID = merchantID; 
    }
    
    /**
     * getMinimumPINLength
     */
    public int getMinimumPINLength() throws JposException { 
        return m_nMinPINLength; 
    }
    
    /**
     * setMinimumPINLength
     */
    public void setMinimumPINLength(int minimumPINLength) throws JposException {
        if (true == m_bEnablePINEntry)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "Property [MinimumPINLength] must be set before enablePINEntry.");
        }
        m_nMinPINLength = minimumPINLength;
    }
    
    /**
     * getPINEntryEnabled
     */
    public boolean getPINEntryEnabled() throws JposException { 
        return m_bEnablePINEntry; 
    }
    
    /**
     * getPrompt
     */
    public int getPrompt() throws JposException { 
         return 0; 
    }
    
    /**
     * setPrompt
     */
    public void setPrompt(int prompt) throws JposException {}
    
    /**
     * getPromptLanguage
     */
    public String getPromptLanguage() throws JposException { 
        return ""; 
    }
    
    /**
     * setPromptLanguage
     */
    public void setPromptLanguage(String language) throws JposException {}
    
    /**
     * getTerminalID
     */
    public String getTerminalID() throws JposException { 
        return m_strTerminalID; 
    }
    
    /**
     * setTerminalID
     */
    public void setTerminalID(String terminalID) throws JposException {
         // Throws from beginEFTTransaction until endEFTTransaction or clearInput, and in that case
         // the old terminal ID is kept.
         isPropertySettableNow("TerminalID");
         m_strTerminalID = terminalID; 
    }
    
    /**
     * getAccountNumber
     */
    public String getAccountNumber() throws JposException { 
        return m_strAccountNumber; 
    }
    
    /**
     * setAccountNumber
     */
    public void setAccountNumber(String accountNumber) throws JposException {
         isPropertySettableNow("AccountNumber");
         m_strAccountNumber = accountNumber; 
    }
    
    /**
     * getAdditionalSecurityInformation
     */
    public String getAdditionalSecurityInformation() throws JposException { 
        // Returns the key serial number published by the latest FireDataEvent. It is empty after
        // an M/S or EOT reply.
        return m_strKeySerialNumber; 
    }
    
    /**
     * getAmount
     */
    public long getAmount() throws JposException { 
        return m_lAmount; 
    }
    
    /**
     * setAmount
     */
    public void setAmount(long amount) throws JposException {
         isPropertySettableNow("Amount");
         m_lAmount = amount; 
    }
    
    /**
     * getTrack1Data
     */
    public byte[] getTrack1Data() throws JposException { 
        return m_baTrack1Data; 
    }
    
    /**
     * setTrack1Data
     */
    public void setTrack1Data(byte[] track1Data) throws JposException {
        isPropertySettableNow("Track1Data");
        m_baTrack1Data = track1Data; 
    } 
   
    /**
     * getTrack2Data
     */
    public byte[] getTrack2Data() throws JposException { 
        return m_baTrack2Data; 
    }
    
    /**
     * setTrack2Data
     */
    public void setTrack2Data(byte[] track2Data) throws JposException {
         isPropertySettableNow("Track2Data");
         m_baTrack2Data = track2Data; 
    }
    
    /**
     * getTrack3Data
     */
    public byte[] getTrack3Data() throws JposException { 
        return m_baTrack3Data; 
    }
    
    /**
     * setTrack3Data
     */
    public void setTrack3Data(byte[] track3Data) throws JposException {
         isPropertySettableNow("Track3Data");
         m_baTrack3Data = track3Data; 
    }
    
    /**
     * getTrack4Data
     */
    public byte[] getTrack4Data() throws JposException { 
        return m_baTrack4Data; 
    }
    
    /**
     * setTrack4Data
     */
    public void setTrack4Data(byte[] track4Data) throws JposException {
         isPropertySettableNow("Track4Data");
         m_baTrack4Data = track4Data; 
    }
    
    /**
     * getTransactionType
     */
    public int getTransactionType() throws JposException { 
        return m_nTransactionType; 
    }
    
    /**
     * setTransactionType
     */
    public void setTransactionType(int transactionType) throws JposException {
        isPropertySettableNow("TransactionType");
        // Any value outside 1 to 5, including 0, throws and leaves the previous transaction type
        // in place.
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
    
    /**
     * updateKey
     */
    public void updateKey(int macKeyNumber, String value) throws JposException
    {
        // macKeyNumber is ignored. The value becomes the working key that an M/S PIN request
        // appends after the field separator.
        m_strWorkingKey = value;
    }
    
    /**
     * computeMAC
     */
    public void computeMAC(String messageData, String[] mAC) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            new StringBuffer().append("computeMAC is not supported by ").append(m_deviceServiceDescription).toString());
    }

    /**
     * verifyMAC
     */
    public void verifyMAC(String data) throws JposException
    {
        throw new JposException(JposConst.JPOS_E_ILLEGAL,
            new StringBuffer().append("verifyMAC is not supported by ").append(m_deviceServiceDescription).toString());
    }

   /**
     * getEncryptedPIN
     */
    public String getEncryptedPIN() throws JposException { 
        return m_strEncryptedPIN; 
    }
    
    /**
     * directIO
     */
    public void directIO(int command, int[] data, Object obj) throws JposException {}
    
    /**
     * close
     */
    public void close() throws JposException
    {
        // Clears the transaction state and drains pending event messages before the base class
        // closes.
        clearInput();
        super.close();  
    }

    /**
     * release
     */
    public void release() throws JposException
    {
        // Same reset as in close, done before the base release.
        clearInput();
        super.release();
    }
    
    /**
     * clearInput method
     */
    public void clearInput()
    {
        VFLog.log(m_method, 1, "Inside clearInput()");
        // clearProperties also drops the EFT flag, so the properties become settable again and
        // beginEFTTransaction must run before another enablePINEntry.
        clearProperties();
        m_bEnablePINEntry = false;
        // The data count goes to 0 together with the queue drain below, so the count matches the
        // emptied queue.
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;
        m_nState = m_deviceState.getDeviceState();
        // Gives up listener ID 1, which enablePINEntry registered, in case no reply ever arrived.
        m_deviceState.releaseActiveListener(m_nListenerID);
        // Drains pending messages one at a time; take is called only after isEmpty has reported
        // that items remain.
        while (!m_eventDataQueue.isEmpty()) 
        {
            try
            {
                m_eventDataQueue.take();
            }
            catch (InterruptedException e)
            {
                // On interrupt the queue is replaced by a new empty LinkedQueue, which also ends
                // the loop.
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }
    
    /**
     * clearProperties method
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
        m_lAmount = 0;
        m_baTrack1Data = null;
        m_baTrack2Data = null;
        m_baTrack3Data = null;
        m_baTrack4Data = null;
        m_bEFTEnabled = false;
    }
    
    /**
     * PINPadService16 API Methods
     */
    /**
     * beginEFTTransaction
     */
    public void beginEFTTransaction(String commandData, int accountID) throws JposException 
    {
        // The enabled-level check comes before any field is changed, so if it fails the working
        // key and encryption type keep their old values.
        okToProceed(CHKLVL_ENABLED);

        // Fall back to the WORKINGKEY entry property when no working key has been set
        if ( (0 == m_strWorkingKey.length()) && m_jposEntry.hasPropertyWithName("WORKINGKEY") )
        {
            m_strWorkingKey = (String) m_jposEntry.getPropertyValue("WORKINGKEY");
        }
        
        // The ENCRYPTION entry property is read again on every call; when it is absent, the type
        // is DUKPT.
        if ( m_jposEntry.hasPropertyWithName("ENCRYPTION") )
        {
            m_strEncryptionType = (String) m_jposEntry.getPropertyValue("ENCRYPTION");
        }
        else
        {
            m_strEncryptionType = "DUKPT";
        }
        // For example, ENCRYPTION set to "m/s" with no updateKey call and no WORKINGKEY entry
        // throws here, and the EFT flag stays false.
        if ( (0 == m_strEncryptionType.compareToIgnoreCase("M/S")) && (0 == m_strWorkingKey.length() ) )
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "Using master session with no working key. Call updateKey() to set the working key.");
        }
        if (0 == m_strAccountNumber.length())
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "Account Number must be provided before beginEFTTransaction.");
        }
        // The flag is set last, so any failed check above leaves the transaction properties still
        // settable.
        m_bEFTEnabled = true;
    }
    
    /**
     * endEFTTransaction
     */
    public void endEFTTransaction(int accountID) throws JposException
    {
        // This fixed command is sent whether or not beginEFTTransaction has run.
        String cmd = "72";
                
        try
        {
            sendDeviceCommand(cmd);
        }
        catch (JposException e)
        {
            // A JposException passes through unchanged, and any other failure is wrapped as
            // JPOS_E_FAILURE.
            throw e;
        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                "An exception occured while attempting to comunicate with device.", e);
        }
        // Reached only after a successful send, so if the send fails the transaction stays open
        // and its properties stay locked.
        m_bEFTEnabled = false;
    }
    
    /**
     * enablePINEntry
     */
    public void enablePINEntry() throws JposException
    {
        okToProceed(CHKLVL_ENABLED);
        
        // EFT must be open, which also ensures the encryption type and a non-empty account number
        // were set by beginEFTTransaction.
        if (false == m_bEFTEnabled)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                "beginEFTTransaction must be called before enablePINEntry.");
        }

        // Build command 
        String cmd = "";
        cmd = "Z60.";  
        // For M/S the request is "Z60." plus the account, the field separator and the working key;
        // for example, account 4000 with key ABCD gives Z60.4000, FS, ABCD. Any other type gives
        // "Z60." plus the account only.
        if (0 == m_strEncryptionType.compareToIgnoreCase("M/S"))
        {
            // 0x1c is the ASCII field separator between the account number and the working key.
            byte[] byteFS = { 0x1c };
            String strFS = new String(byteFS);
            String str = cmd + m_strAccountNumber + strFS;
            cmd = str + m_strWorkingKey; 
        }
        else
        {   // default to DUKPT
            cmd = cmd + m_strAccountNumber;
        }
        // The flag is raised before the send, so the length bounds are locked from here on even if
        // the send throws; handleEvent or clearInput lowers it.
        m_bEnablePINEntry = true;
        try
        {
            sendDeviceCommand(cmd);
            // The listener is registered only when the send returns without throwing.
            m_deviceState.setActiveListener(m_nListenerID);
        }
        catch (JposException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_FAILURE,
                "An exception occured while attempting to communicate with device.", e);
        }
    }
    
    /**
     * DeviceEventHandler API
     */
    public void handleEvent(RouterMessage msg)
    {
        // Any reply ends PIN entry at once, even an empty or too-short one, and listener ID 1 is
        // released before the reply is parsed.
        m_bEnablePINEntry = false;
        byte[] baData = null;
        String strData = null;
        boolean bIsEOT = false;
        boolean bInvalidSize = false;
        Integer nEventStatus = null;
        byte[] encryptedPIN = null;
        byte[] KSN = null;
        m_deviceState.releaseActiveListener(m_nListenerID);
        
        // STRINGDATA takes priority over BINARYDATA and is converted with the platform default
        // charset. When a message has neither, the reply is only logged and nothing is queued.
        strData = (String) msg.getValue("STRINGDATA");
        if (null != strData)
        {
            baData = strData.getBytes();
        }
        else
        {
            baData = (byte[]) msg.getValue("BINARYDATA");
            if (null == baData)
            {
                VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
                return;
            }
        }
        
        // The first byte decides the reply kind: 0x04 (EOT) means no PIN block was returned, so no
        // PIN or key serial number is extracted and the data event reports status 2 instead of 1.
        // An empty array is not EOT and falls through to the size checks, which report an error.
        if (0 < baData.length && 0x04 == baData[0])
        {   // EOT
            VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");
            bIsEOT = true;
        }
        else
        {
            encryptedPIN = new byte[16];
            if (0 == m_strEncryptionType.compareToIgnoreCase("DUKPT"))
            {
                // For example, a 40-byte DUKPT reply gives PIN bytes 24 to 39 and a 19-byte key
                // serial number from bytes 5 to 23; bytes 0 to 4 are skipped.
                if (MIN_LENGTH_DUKPT > baData.length)
                {
                    bInvalidSize = true;
                }
                else
                {
                    // PIN block is the last 16 bytes, key serial number sits between byte 5 and the PIN block
                    System.arraycopy(baData, baData.length - 16, encryptedPIN, 0, 16);
                    KSN = new byte[baData.length - 5 - 16];
                    System.arraycopy(baData, 5, KSN, 0, baData.length - 5 - 16);
                }
            }
            else
            {
                // Master Session keeps only the last 16 bytes. For example, a 21-byte reply gives
                // bytes 5 to 20 and no key serial number.
                if (MIN_LENGTH_MS > baData.length)
                {
                    bInvalidSize = true;
                }
                else
                {
                    // Master Session
                    System.arraycopy(baData, baData.length - 16, encryptedPIN, 0, 16); 
                }
            }
        }
        
        // A short reply sets the state to JPOS_S_ERROR and queues an error message with the same
        // values FireErrorEvent uses as defaults. The data count is left unchanged.
        if (true == bInvalidSize)
        {   // error
            m_nState = JposConst.JPOS_S_ERROR;
            RouterMessage msgEvt = new RouterMessage();
            msgEvt.setValue("MSGTYPE", 
                new Integer(112));
            msgEvt.setValue("ERRORCODE", 
                new Integer(JposConst.JPOS_E_FAILURE));
            msgEvt.setValue("ERRORCODEEX", 
                new Integer(114));
            msgEvt.setValue("ERRORLOCUS", 
                new Integer(2));
            updateEventQueue(msgEvt);
            msgEvt = null;
            encryptedPIN = null;
            KSN = null;
            return;
        }
        // EOT replies get status 2 and carry no PIN or key, while parsed replies get status 1.
        if (bIsEOT)
        {
            nEventStatus = new Integer(2);
        }
        else
        {
            nEventStatus = new Integer(1);
        }
        RouterMessage msgEvt = new RouterMessage();
        msgEvt.setValue("MSGTYPE", 
            new Integer(111));

        // After an EOT reply encryptedPIN is still null, so the key is left out and FireDataEvent
        // falls back to an empty PIN.
        if (null != encryptedPIN)
        {
            // The PIN bytes are turned back into a String with the platform default charset;
            // FireDataEvent reads that String unchanged.
            msgEvt.setValue("ENCRYPTEDPIN", 
                new String(encryptedPIN));
        }
        if (null != KSN)
        {
            msgEvt.setValue("KEYSERIAL", 
                new String(KSN));
        }
        
        msgEvt.setValue("EVENTSTATUS", 
            nEventStatus);
        // The count rises only when updateEventQueue accepts the message, and FireDataEvent lowers
        // it when the event fires.
        if (true == updateEventQueue(msgEvt))
        {
            m_nDataCount++;
        }
        else
        {
            m_nDataCount = m_nDataCount;
        }
        msgEvt = null;
        encryptedPIN = null;
        KSN = null;
    }
    
    /**
     * FireEvent method
     */
    public void FireDataEvent(RouterMessage msg)
    {
        // Pairs with the increment in handleEvent for each accepted data message.
        m_nDataCount--;
        
        // Missing keys become empty strings, so after this method getEncryptedPIN and
        // getAdditionalSecurityInformation return non-null values.
        m_strEncryptedPIN = (String)msg.getValue("ENCRYPTEDPIN");
        if (null == m_strEncryptedPIN)
        {
            m_strEncryptedPIN = "";
        }
        m_strKeySerialNumber = (String)msg.getValue("KEYSERIAL");
        if (null == m_strKeySerialNumber)
        {
            m_strKeySerialNumber = "";
        }
        // A message without EVENTSTATUS is fired with status 2, the status an EOT reply carries,
        // and its PIN and key serial number are blanked.
        int nEventStatus = 2;
         // check return status flag
        Integer nEvtStatus = (Integer)msg.getValue("EVENTSTATUS");
        if (null == nEvtStatus)
        {
            m_strEncryptedPIN = "";
            m_strKeySerialNumber = "";
            VFLog.log(m_method, 5,
                new StringBuffer().append(m_deviceServiceDescription).append(" received a FireDataEvent with null status param.").toString());
        }
        else
        {
            nEventStatus = (int)(nEvtStatus);
        }
        BaseControl jcb = m_coCallback.getEventSource();
        // The PIN and key serial number are stored before the event fires, so listeners can read
        // them from inside the event.
        DataEvent evEvent = new DataEvent(jcb, nEventStatus);
        m_coCallback.fireDataEvent(evEvent);
        evEvent = null;
        jcb = null;
    }
    
    /**
     * FireError
     */
    public void FireErrorEvent(RouterMessage msg)
    {
        BaseControl jcb = m_coCallback.getEventSource();
        // check error codes
        int nJposErrorCode = JposConst.JPOS_E_FAILURE;
        // Each missing key falls back to the value that handleEvent writes for a short reply, so a
        // message with none of these keys yields the same error event.
        Integer nErrorCode = (Integer) msg.getValue("ERRORCODE");
        if (null != nErrorCode)
        {
            nJposErrorCode = (int)(nErrorCode);
        }
        int nJposErrorCodeEx = 114;
        Integer nErrorCodeEx = (Integer) msg.getValue("ERRORCODEEX");
        if (null != nErrorCodeEx)
        {
            nJposErrorCodeEx = (int)(nErrorCodeEx);
        }
        int nErrorLocus = 2;
        Integer nLocus = (Integer) msg.getValue("ERRORLOCUS");
        if (null != nLocus)
        {
            nErrorLocus = (int)(nLocus);
        }
        
        ErrorEvent ev = new ErrorEvent(jcb, nJposErrorCode, nJposErrorCodeEx, nErrorLocus, 12);
        m_coCallback.fireErrorEvent(ev);
        m_nState = JposConst.JPOS_S_IDLE;  
        // After the error fires, clearInput resets the whole transaction, so the caller must set
        // the properties and call beginEFTTransaction again.
        clearInput();
        ev = null;
        jcb = null;
    }
    
    /**
     * FireDirectIOEvent
     */
    public void FireDirectIOEvent(RouterMessage msg)
    {
        // The message is ignored. This event carries an empty source string and zeros, and so do
        // the output-complete and status-update events below.
        DirectIOEvent ev = new DirectIOEvent("", 0, 0, "");
        m_coCallback.fireDirectIOEvent(ev);
        ev = null;
    }
    
    /**
     * FireOutputCompleteEvent
     */
    public void FireOutputCompleteEvent(RouterMessage msg)
    {
        OutputCompleteEvent ev = new OutputCompleteEvent("", 0);
        m_coCallback.fireOutputCompleteEvent(ev);
        ev = null;
    }
    
    /**
     * FireStatusUpdateEvent
     */
    public void FireStatusUpdateEvent(RouterMessage msg) {
        StatusUpdateEvent ev = new StatusUpdateEvent("", 0);
        m_coCallback.fireStatusUpdateEvent(ev);
        ev = null;
    }

   
    /**
     * isPropertySettableNow method
     */
    private void isPropertySettableNow(String propertyName) throws JposException
    {    
        // Shared guard for the TerminalID, AccountNumber, Amount, track data and TransactionType
        // setters; it throws only while EFT is open.
        if (m_bEFTEnabled)
        {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                new StringBuffer().append("Property [").append(propertyName.toString()).append("] must be set before beginEFTTransaction.").toString());
        }
    }
    
}
