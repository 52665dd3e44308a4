/*
 * Implements a JavaPOS PIN pad service that keeps the transaction properties set by the
 * application, sends a PIN-entry command to the device and turns the device's reply into JavaPOS
 * data or error events. beginEFTTransaction resolves the working key and encryption type, and
 * enablePINEntry needs it first, plus an account number, before it builds and sends the "Z60."
 * command and claims the active listener. handleEvent receives the reply as a RouterMessage,
 * splits it into an encrypted PIN block and key serial number, and queues a data or error
 * envelope. FireDataEvent later copies those values into the PIN properties and fires the event,
 * while FireErrorEvent fires the error and calls clearInput.
 */
package com.solralio.javapos.services.pp201;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.PINPadService16;

public class PINPadService
  extends DeviceService
  implements PINPadService16, DeviceEventHandler
{
  /**
   * Encrypted PIN gets reset to "" by clearInput
   */
  private String m_strEncryptedPIN;
  /**
   * Key Serial Number gets reset to "" by clearInput
   */
  private String m_strKeySerialNumber;
  /**
   * Transaction properties are cleared on clearInput and error events
   */
  private String m_strMerchantID;
  private String m_strTerminalID;
  private String m_strAccountNumber;
  private String m_strWorkingKey;
  private String m_strEncryptionType;
  /**
   * PIN length properties
   */
  private int m_nMaxPINLength;
  private int m_nMinPINLength;
  /**
   * Transaction properties
   */
  private int m_nTransactionType;
  /**
   * Minimum reply lengths for the parsing in handleEvent: DUKPT needs the 16-byte PIN block plus
   * at least 15 leading bytes (31 - 16), master/session at least 5 (21 - 16).
   */
  private int MIN_LENGTH_DUKPT;
  private int MIN_LENGTH_MS;
  private long m_lAmount;
  /**
   * Transaction data properties are cleared on clearInput
   */
  private byte[] m_baTrack1Data;
  private byte[] m_baTrack2Data;
  private byte[] m_baTrack3Data;
  private byte[] m_baTrack4Data;
  private boolean m_bEnablePINEntry;
  private boolean m_bEFTEnabled;

  public PINPadService()
  {
    this.m_strEncryptedPIN = "";
    this.m_strKeySerialNumber = "";

    this.m_strMerchantID = "";
    this.m_strTerminalID = "";
    this.m_strAccountNumber = "";

    this.m_strWorkingKey = "";
    this.m_strEncryptionType = "";

    this.m_nMaxPINLength = 12;
    this.m_nMinPINLength = 4;

    this.m_nTransactionType = 0;

    this.MIN_LENGTH_DUKPT = 31;
    this.MIN_LENGTH_MS = 21;

    this.m_lAmount = 0L;

    this.m_baTrack1Data = null;
    this.m_baTrack2Data = null;
    this.m_baTrack3Data = null;
    this.m_baTrack4Data = null;

    this.m_bEnablePINEntry = false;
    this.m_bEFTEnabled = false;

    // Tag passed to every VFLog call in this class.
    this.m_method = "PINPad_SO";

    // Listener id claimed on the device state by enablePINEntry and released by handleEvent and
    // clearInput.
    this.m_nListenerID = 1;
    this.m_deviceServiceDescription =
      "com.solralio.javapos.services.pp1000.PINPadService";

    this.m_physicalDeviceDescription = "SolraLio PINpad 1000 device.";

    this.m_physicalDeviceName = "PINpad 1000";

    this.m_deviceServiceVersion = 1006000;

    // Registers this object as the DeviceEventHandler, so device replies are handled by
    // handleEvent below.
    this.m_eventHandler = this;

    VFLog.log(this.m_method, 4,
      new StringBuffer().append("Opening service object - ").append(
      this.m_deviceServiceDescription).toString());
  }

  public int getCapPowerReporting()
    throws JposException
  {
    return 0;
  }

  public int getPowerNotify()
    throws JposException
  {
    return 0;
  }

  public void setPowerNotify(int powerNotify)
    throws JposException
  {
    throw new JposException(106,
      new StringBuffer().append("setPowerNotify is not supported by ").append(
      this.m_deviceServiceDescription).toString());
  }

  public int getPowerState()
    throws JposException
  {
    return 2000;
  }

  public int getCapDisplay()
    throws JposException
  {
    return 1;
  }

  public int getCapLanguage()
    throws JposException
  {
    return 1;
  }

  public boolean getCapKeyboard()
    throws JposException
  {
    return false;
  }

  public boolean getCapMACCalculation()
    throws JposException
  {
    return false;
  }

  public boolean getCapTone()
    throws JposException
  {
    return false;
  }

  /**
   * Count of queued data envelopes: handleEvent increments it when one is queued, FireDataEvent
   * decrements it and clearInput sets it to zero.
   */
  public int getDataCount()
    throws JposException
  {
    return this.m_nDataCount;
  }

  public boolean getDataEventEnabled()
    throws JposException
  {
    return this.m_bDataEventEnabled;
  }

  public void setDataEventEnabled(boolean m_bDataEventEnabled)
    throws JposException
  {
    this.m_bDataEventEnabled = m_bDataEventEnabled;

    // The event thread is signalled with 401 on every enable, even if already enabled; disabling
    // sends no signal.
    if (this.m_bDataEventEnabled) {
      this.m_eventThread.setEvent(401);
    }
    VFLog.log(this.m_method, 4, "DataEventEnabled is set");
  }

  /**
   * Prompt and language support is fixed: the getters return empty or zero values and the setters
   * discard their arguments.
   */
  public String getAvailableLanguagesList()
    throws JposException
  {
    String availableLanguagesList = "";
    return availableLanguagesList;
  }

  public String getAvailablePromptsList()
    throws JposException
  {
    String availablePromptsList = "";
    return availablePromptsList;
  }

  public int getMaximumPINLength()
    throws JposException
  {
    return this.m_nMaxPINLength;
  }

  public void setMaximumPINLength(int m_nMaxPINLength)
    throws JposException
  {
    this.m_nMaxPINLength = m_nMaxPINLength;
  }

  public String getMerchantID()
    throws JposException
  {
    return this.m_strMerchantID;
  }

  public void setMerchantID(String m_strMerchantID)
    throws JposException
  {
    this.m_strMerchantID = m_strMerchantID;
  }

  public int getMinimumPINLength()
    throws JposException
  {
    return this.m_nMinPINLength;
  }

  public void setMinimumPINLength(int m_nMinPINLength)
    throws JposException
  {
    this.m_nMinPINLength = m_nMinPINLength;
  }

  public boolean getPINEntryEnabled()
    throws JposException
  {
    return this.m_bEnablePINEntry;
  }

  public int getPrompt()
    throws JposException
  {
    int prompt = 0;
    return prompt;
  }

  public void setPrompt(int prompt)
    throws JposException
  {
  }

  public String getPromptLanguage()
    throws JposException
  {
    String promptLanguage = "";
    return promptLanguage;
  }

  public void setPromptLanguage(String language)
    throws JposException
  {
  }

  public String getTerminalID()
    throws JposException
  {
    return this.m_strTerminalID;
  }

  public void setTerminalID(String m_strTerminalID)
    throws JposException
  {
    this.m_strTerminalID = m_strTerminalID;
  }

  public String getAccountNumber()
    throws JposException
  {
    return this.m_strAccountNumber;
  }

  public void setAccountNumber(String m_strAccountNumber)
    throws JposException
  {
    this.m_strAccountNumber = m_strAccountNumber;
  }

  /**
   * Returns the key serial number taken from the last delivered data event, or "" after clearInput
   * or an EOT reply.
   */
  public String getAdditionalSecurityInformation()
    throws JposException
  {
    return this.m_strKeySerialNumber;
  }

  public long getAmount()
    throws JposException
  {
    return this.m_lAmount;
  }

  public void setAmount(long m_lAmount)
    throws JposException
  {
    this.m_lAmount = m_lAmount;
  }

  public byte[] getTrack1Data()
    throws JposException
  {
    return this.m_baTrack1Data;
  }

  public void setTrack1Data(byte[] m_baTrack1Data)
    throws JposException
  {
    this.m_baTrack1Data = m_baTrack1Data;
  }

  public byte[] getTrack2Data()
    throws JposException
  {
    return this.m_baTrack2Data;
  }

  public void setTrack2Data(byte[] m_baTrack2Data)
    throws JposException
  {
    this.m_baTrack2Data = m_baTrack2Data;
  }

  public byte[] getTrack3Data()
    throws JposException
  {
    return this.m_baTrack3Data;
  }

  public void setTrack3Data(byte[] m_baTrack3Data)
    throws JposException
  {
    this.m_baTrack3Data = m_baTrack3Data;
  }

  public byte[] getTrack4Data()
    throws JposException
  {
    return this.m_baTrack4Data;
  }

  public void setTrack4Data(byte[] m_baTrack4Data)
    throws JposException
  {
    this.m_baTrack4Data = m_baTrack4Data;
  }

  public int getTransactionType()
    throws JposException
  {
    return this.m_nTransactionType;
  }

  /**
   * Only values 1 through 5 are accepted; any other value throws and leaves the previous type in
   * place. clearProperties resets it to 0, a value this setter itself rejects.
   */
  public void setTransactionType(int m_nTransactionType)
    throws JposException
  {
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
      throw new JposException(106, "The transactionType value is not supported.");
    }
  }

  /**
   * keyIndex is ignored. A key stored here has priority, because beginEFTTransaction reads the
   * WORKINGKEY entry only when this key is empty.
   */
  public void updateKey(int keyIndex, String m_strWorkingKey)
    throws JposException
  {
    this.m_strWorkingKey = m_strWorkingKey;
  }

  public void computeMAC(String data, String[] mac)
    throws JposException
  {
    throw new JposException(106,
      new StringBuffer().append("computeMAC is not supported by ").append(
      this.m_deviceServiceDescription).toString());
  }

  public void verifyMAC(String data)
    throws JposException
  {
    throw new JposException(106,
      new StringBuffer().append("verifyMAC is not supported by ").append(
      this.m_deviceServiceDescription).toString());
  }

  public String getEncryptedPIN()
    throws JposException
  {
    return this.m_strEncryptedPIN;
  }

  /**
   * Accepts any command and does nothing.
   */
  public void directIO(int command, int[] data, Object obj)
    throws JposException
  {
  }

  public void close()
    throws JposException
  {
    // Clearing input first drops properties, queued envelopes and the listener claim before the
    // base class closes.
    clearInput();

    super.close();
  }

  public void release()
    throws JposException
  {
    // Same clean-up as close, done before the base class release.
    clearInput();

    super.release();
  }

  /**
   * Resets transaction properties, the data count and the continue-input flag, then releases the
   * listener and empties the event queue. PIN lengths and the EFT and PIN-entry flags are left
   * unchanged.
   */
  public void clearInput()
  {
    VFLog.log(this.m_method, 1, "Inside clearInput()");

    clearProperties();

    this.m_nDataCount = 0;

    this.m_bJposErrContinueInput = false;

    // Copies the current device state into m_nState. FireErrorEvent sets m_nState just before
    // calling this, so this value replaces that one.
    this.m_nState = this.m_deviceState.getDeviceState();

    this.m_deviceState.releaseActiveListener(this.m_nListenerID);

    // isEmpty is checked before each take so the loop never waits on an empty queue. If a take is
    // interrupted, the queue is replaced with a new empty LinkedQueue, which ends the loop.
    while (!this.m_eventDataQueue.isEmpty()) {
      try {
        this.m_eventDataQueue.take();
      } catch (InterruptedException ie) {
        this.m_eventDataQueue = new LinkedQueue();
      }
    }
  }

  private void clearProperties()
  {
    this.m_strEncryptedPIN = "";
    this.m_strKeySerialNumber = "";

    this.m_strMerchantID = "";
    this.m_strTerminalID = "";
    this.m_strAccountNumber = "";

    this.m_strWorkingKey = "";
    this.m_strEncryptionType = "";

    this.m_nTransactionType = 0;

    this.m_lAmount = 0L;

    this.m_baTrack1Data = null;
    this.m_baTrack2Data = null;
    this.m_baTrack3Data = null;
    this.m_baTrack4Data = null;
  }

  /**
   * transactionId and transactionType are not stored; only the EFT flag, working key and
   * encryption type change.
   */
  public void beginEFTTransaction(String transactionId, int transactionType)
    throws JposException
  {
    // The device must be enabled. The transaction properties set beforehand stay.
    okToProceed(CHKLVL_ENABLED);

    this.m_bEFTEnabled = true;

    // A working key already set by updateKey wins; the WORKINGKEY entry fills it only when it is
    // empty.
    if ((0 == this.m_strWorkingKey.length()) &&
      (this.m_jposEntry.hasPropertyWithName("WORKINGKEY"))) {
      this.m_strWorkingKey = ((String)this.m_jposEntry.getPropertyValue("WORKINGKEY"));
    }

    // The ENCRYPTION entry is read on every call, with "DUKPT" as the default. enablePINEntry
    // tests for "M/S" and handleEvent tests for "DUKPT", so any other value takes the non-M/S
    // branch in the first and the non-DUKPT branch in the second.
    if (this.m_jposEntry.hasPropertyWithName("ENCRYPTION"))
      this.m_strEncryptionType = ((String)this.m_jposEntry.getPropertyValue("ENCRYPTION"));
    else
      this.m_strEncryptionType = "DUKPT";
  }

  public void endEFTTransaction(int result)
    throws JposException
  {
    // result is ignored; clearing the flag makes enablePINEntry throw until beginEFTTransaction is
    // called again.
    this.m_bEFTEnabled = false;
  }

  public void enablePINEntry()
    throws JposException
  {
    // Checks run in this order: device enabled, EFT transaction begun, working key present for
    // M/S, then account number present.
    okToProceed(CHKLVL_ENABLED);

    if (!this.m_bEFTEnabled) {
      throw new JposException(106, "beginEFTTransaction must be called before enablePINEntry.");
    }

    if ((0 == this.m_strEncryptionType.compareToIgnoreCase("M/S")) && 
      (0 == this.m_strWorkingKey.length())) {
      throw new JposException(106,
        "Using master session with no working key. call updateKey() to set the working key.");
    }

    if (0 == this.m_strAccountNumber.length()) {
      throw new JposException(106, "Account Number must be provided before enablePINEntry.");
    }

    // For account "1234" under DUKPT the command is "Z60.1234". Under M/S with working key "ABCD"
    // it is "Z60.1234", the 0x1C byte, then "ABCD".
    String command;
    String baseCommand = new String("Z60.");
    if (0 == this.m_strEncryptionType.compareToIgnoreCase("M/S"))
    {
      // 0x1C field separator between account number and working key
      byte[] temp = { 28 };
      String fs = new String(temp);

      baseCommand = new StringBuffer().append(baseCommand).append(this.m_strAccountNumber).toString();
      baseCommand = new StringBuffer().append(baseCommand).append(fs).toString();

      command = new StringBuffer().append(baseCommand).append(this.m_strWorkingKey).toString();
    } else {
      command = new StringBuffer().append(baseCommand).append(this.m_strAccountNumber).toString();
    }

    // The flag is set before sending, so it stays true if sendDeviceCommand throws. handleEvent
    // clears it when a reply arrives.
    this.m_bEnablePINEntry = true;
    try
    {
      sendDeviceCommand(command);
      // The listener is claimed only after the command is sent. Any exception from either call is
      // rethrown as JposException 111 with the original as cause.
      this.m_deviceState.setActiveListener(this.m_nListenerID);
    } catch (Exception e) {
      throw new JposException(111, "An exception occured while attempting to comunicate with device.", e);
    }
  }

  public void handleEvent(RouterMessage msg)
  {
    String strData = null;
    byte[] baData = null;

    byte[] baEncryptedPIN = null;
    byte[] baKeySerialNumber = null;

    Integer nEventStatus = null;
    RouterMessage Envelope = null;

    boolean bSendError = false;
    boolean bEOT = false;
    // The PIN-entry flag and the listener claim are dropped before the message is inspected, so
    // this happens even when the message carries no data.
    this.m_bEnablePINEntry = false;

    this.m_deviceState.releaseActiveListener(this.m_nListenerID);

    // STRINGDATA takes precedence over BINARYDATA. getBytes uses the platform default charset.
    strData = (String)msg.getValue("STRINGDATA");
    if (null != strData) {
      baData = strData.getBytes();
    } else {
      baData = (byte[])msg.getValue("BINARYDATA");
      if (null == baData)
      {
        VFLog.log(this.m_method, 5, "handleEvent called, however, there is no event data.");
        return;
      }
    }

    // A first byte of 4 (EOT) means the reply carries no PIN, so no length checks or copies are
    // done.
    if (4 == baData[0]) {
      VFLog.log(this.m_method, 4, "Got EOT in PINpad Data Event");
      bEOT = true;
    } else {
      // the last 16 bytes of the response hold the encrypted PIN block
      baEncryptedPIN = new byte[16];

      if (0 == this.m_strEncryptionType.compareToIgnoreCase("DUKPT"))
      {
        // A reply shorter than 31 bytes becomes an error. For a 40-byte reply, bytes 24 to 39 are
        // the PIN block and bytes 0 to 23 are the 24-byte key serial number.
        if (this.MIN_LENGTH_DUKPT > baData.length) {
          bSendError = true;
        } else {
          System.arraycopy(baData, baData.length - 16, baEncryptedPIN, 0, 16);
          baKeySerialNumber = new byte[baData.length - 16];
          System.arraycopy(baData, 0, baKeySerialNumber, 0, baData.length - 16);
          VFLog.log(this.m_method, 4, "PINPad type is PP1000, don't Strip the first 5 digits");
        }
      }
      else
      {
        // Master/session keeps only the last 16 bytes. baKeySerialNumber stays null, so the
        // envelope gets no KEYSERIAL.
        if (this.MIN_LENGTH_MS > baData.length) {
          bSendError = true;
        } else {
          System.arraycopy(baData, baData.length - 16, baEncryptedPIN, 0, 16);
        }
      }

    }

    if (bSendError) {
      // Short replies queue an error envelope with MSGTYPE 112 and do not change the data count.
      // Its codes match the defaults in FireErrorEvent.
      this.m_nState = 4;

      Envelope = new RouterMessage();
      Envelope.setValue("MSGTYPE", new Integer(112));
      Envelope.setValue("ERRORCODE", new Integer(111));
      Envelope.setValue("ERRORCODEEX", new Integer(114));
      Envelope.setValue("ERRORLOCUS", new Integer(2));

      updateEventQueue(Envelope);

      Envelope = null;
      baEncryptedPIN = null;
      baKeySerialNumber = null;
    } else {
      // EOT gives event status 2 and a PIN reply gives 1. An EOT envelope carries neither
      // ENCRYPTEDPIN nor KEYSERIAL, so FireDataEvent sets both properties to "".
      if (bEOT)
        nEventStatus = new Integer(2);
      else {
        nEventStatus = new Integer(1);
      }

      Envelope = new RouterMessage();
      Envelope.setValue("MSGTYPE", new Integer(111));

      if (null != baEncryptedPIN) {
        Envelope.setValue("ENCRYPTEDPIN", new String(baEncryptedPIN));
      }

      if (null != baKeySerialNumber) {
        Envelope.setValue("KEYSERIAL", new String(baKeySerialNumber));
      }

      Envelope.setValue("EVENTSTATUS", nEventStatus);
      // The data count rises only if updateEventQueue reports that the envelope was queued.
      if (true == updateEventQueue(Envelope)) {
        this.m_nDataCount += 1;
      }

      baEncryptedPIN = null;
      baKeySerialNumber = null;
      Envelope = null;
    }
  }

  /**
   * Runs when a queued data envelope is delivered. It undoes the count added in handleEvent and
   * publishes the envelope's PIN and key serial number through getEncryptedPIN and
   * getAdditionalSecurityInformation.
   */
  public void FireDataEvent(RouterMessage Envelope)
  {
    BaseControl eventSource = null;
    Integer nEventStatus = null;
    // Default status 2 is used when the envelope has no EVENTSTATUS; both PIN properties are then
    // blanked as well.
    int EventStatus = 2;

    this.m_nDataCount -= 1;

    this.m_strEncryptedPIN = ((String)Envelope.getValue("ENCRYPTEDPIN"));
    if (null == this.m_strEncryptedPIN) {
      this.m_strEncryptedPIN = "";
    }

    this.m_strKeySerialNumber = ((String)Envelope.getValue("KEYSERIAL"));
    if (null == this.m_strKeySerialNumber) {
      this.m_strKeySerialNumber = "";
    }

    nEventStatus = (Integer)Envelope.getValue("EVENTSTATUS");
    if (null == nEventStatus) {
      this.m_strEncryptedPIN = "";
      this.m_strKeySerialNumber = "";

      VFLog.log(this.m_method, 5,
        new StringBuffer().append(this.m_deviceServiceDescription).append(" received a FireDataEvent with null status param.").toString());
    }
    else
    {
      EventStatus = nEventStatus.intValue();
    }

    eventSource = this.m_coCallback.getEventSource();
    DataEvent event = new DataEvent(eventSource, EventStatus);

    this.m_coCallback.fireDataEvent(event);
  }

  /**
   * Missing envelope fields fall back to 111, 114 and locus 2, the same values handleEvent puts in
   * its error envelope. The event is built with 12 as its error response.
   */
  public void FireErrorEvent(RouterMessage Envelope)
  {
    BaseControl eventSource = null;
    Integer oErrorCode = null; Integer oErrorCodeEx = null; Integer oErrorLocus = null;
    int errorCode = 111; int errorCodeEx = 114; int errorLocus = 2;

    eventSource = this.m_coCallback.getEventSource();

    oErrorCode = (Integer)Envelope.getValue("ERRORCODE");
    if (null != oErrorCode) {
      errorCode = oErrorCode.intValue();
    }

    oErrorCodeEx = (Integer)Envelope.getValue("ERRORCODEEX");
    if (null != oErrorCodeEx) {
      errorCodeEx = oErrorCodeEx.intValue();
    }

    oErrorLocus = (Integer)Envelope.getValue("ERRORLOCUS");
    if (null != oErrorLocus) {
      errorLocus = oErrorLocus.intValue();
    }

    ErrorEvent event = new ErrorEvent(eventSource, errorCode, errorCodeEx, errorLocus, 12);

    this.m_coCallback.fireErrorEvent(event);

    // clearInput runs after the event is fired, so the listener's handler sees the properties
    // still set. clearInput then overwrites this m_nState value with the device state.
    this.m_nState = 2;

    clearInput();
  }

  public void FireDirectIOEvent(RouterMessage Envelope)
  {
    // The envelope is not read; the event always has an empty source, zero values and an empty
    // object.
    DirectIOEvent event = new DirectIOEvent("", 0, 0, "");
    this.m_coCallback.fireDirectIOEvent(event);
  }

  public void FireOutputCompleteEvent(RouterMessage Envelope)
  {
    // The envelope is not read; the event has an empty source and id 0.
    OutputCompleteEvent event = new OutputCompleteEvent("", 0);
    this.m_coCallback.fireOutputCompleteEvent(event);
  }

  public void FireStatusUpdateEvent(RouterMessage Envelope)
  {
    // The envelope is not read; the event has an empty source and status 0.
    StatusUpdateEvent event = new StatusUpdateEvent("", 0);
    this.m_coCallback.fireStatusUpdateEvent(event);
  }
}
