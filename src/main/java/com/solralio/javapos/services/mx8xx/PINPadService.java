/*
 * Provides the JavaPOS PIN pad service for an Mx8xx payment terminal. The application sets
 * transaction properties first, then calls beginEFTTransaction, which checks the encryption type,
 * working key and account number. enablePINEntry then builds and sends a Z62 PIN entry command and
 * makes this service the device's active listener. When the router delivers the terminal's reply,
 * handleEvent splits it into a PIN block and, for DUKPT, a key serial number, and queues a data or
 * error message. FireDataEvent or FireErrorEvent later publishes that message to the application.
 * endEFTTransaction sends "72", clears the transaction flags and re-enables any open MSR service.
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

import java.util.ArrayList;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.PINPadService113;

/**
 * This class implements the PINPad device service for the Mx8xx SolraLio Omni 7xx device
 */
public class PINPadService extends DeviceService implements  PINPadService113, DeviceEventHandler {

	/**
	 * Both limits count the whole reply that handleEvent receives. A master/session reply of 21
	 * bytes holds 5 leading bytes plus the 16-byte PIN block. A DUKPT reply of 31 bytes leaves a
	 * 10-byte key serial number between them (31 - 5 - 16).
	 */
	private int MIN_LENGTH_DUKPT, MIN_LENGTH_MS;	/* minimum valid response lengths */

    private String m_strEncryptedPIN;               /* encrypted PIN value */
    private String m_strKeySerialNumber;            /* key serial number from DUKPT response */
    private String m_strMerchantID;                 /* Merchant ID */
    private String m_strTerminalID;                 /* Terminal ID */
    private String m_strAccountNumber;              /* Account Number */
    private String m_strWorkingKey;                 /* Working Key */
    private String m_strEncryptionType;             /* Encryption method, DUKPT or MasterSession */
    private String m_strPrompt1;                    /* Prompts, prompt 3 'PLEASE WAIT... ', as
													default if not set by user */
    private String m_strPrompt2;
    private String m_strPrompt3;
    /**
     * clearProperties sets this flag and m_cCCNVFlag to the char value 0, not to these defaults,
     * so a cleared service sends that value unless the prompts are loaded again.
     */
    private char m_cNullPinFlag;                    /* '0' for yes, 'Y' for no */
    private char m_cCCNVFlag;                       /* '0' for not card number verify */


    private int m_nMaxPINLength;                    /* Maximum number of characters to be
													considered for PIN */
    private int m_nMinPINLength;                    /* Minimum number of characters to be allowed
													for PIN */
    private int m_nTransactionType;                 /* Transaction type */
    private long m_lAmount;                         /* Transaction amount */
    private byte[] m_baTrack1Data;                  /* track data */
    private byte[] m_baTrack2Data;                  /* track data */
    private byte[] m_baTrack3Data;                  /* track data */
    private byte[] m_baTrack4Data;                  /* track data */
    /**
     * Once set by enablePINEntry, the minimum and maximum PIN length setters throw, and
     * setPromptLanguage reports busy. handleEvent clears it on reply and endEFTTransaction clears
     * it at the end of the transaction.
     */
    private boolean m_bEnablePINEntry;              /* Used in checking whether any write
													operations when enablePIN is true */
	private boolean m_bEFTEnabled;					/* true after beginEFTTransaction(), false after
													endEFTTransaction() */

    private static PINPadService  m_oPPObject = null;
	private boolean m_bIsBusy = false;				/* true from beginEFTTransaction() until endEFTTransaction() */
	/**
	 * Filled from the LANGUAGELIST entry property in open. setPromptLanguage searches it as plain
	 * text.
	 */
	private String m_strLanguageList;
	/**
	 * Returns the most recently constructed or opened instance, held in a static that close sets
	 * back to null. Every instance shares this one reference.
	 */
	public static PINPadService getPINPadServiceObject() { return m_oPPObject; }

	/**
	 * Sets the service identity and default PIN settings. Setting m_eventHandler to this makes
	 * this object the DeviceEventHandler, so device replies arrive in handleEvent.
	 */
	public PINPadService() {
     m_method = "PINPad_SO";
     m_nListenerID = 1;
     m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.PINPadService";
     m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
     m_physicalDeviceName = "Mx8xx";
     m_deviceServiceVersion = 1013000;
     m_eventHandler = this;

	 m_strEncryptedPIN = "";
     m_strKeySerialNumber = "";
     m_strMerchantID = "";
     m_strTerminalID = "";
     m_strAccountNumber = "";
     m_strWorkingKey = "";
	 m_strEncryptionType = "";

	 m_strPrompt1 = "ENTER PIN...";					/* defaults */
	 m_strPrompt2 = "";
	 m_strPrompt3 = "PLEASE WAIT... ";
	 m_cNullPinFlag = 'Y';							/* disallow NULL PIN */
	 m_cCCNVFlag = '0';								/* 0 disables CCNV */

	 m_nMaxPINLength = 12;
	 m_nMinPINLength = 4;
	 m_nTransactionType = 0;
	 MIN_LENGTH_DUKPT = 31;
	 MIN_LENGTH_MS = 21;
 	 m_lAmount = 0;
	 m_baTrack1Data = null;
	 m_baTrack2Data = null;
	 m_baTrack3Data = null;
	 m_baTrack4Data = null;
	 m_bEnablePINEntry = false;
	 m_bEFTEnabled = false;

	 /* track data members set or get only, never used internally */


     VFLog.log(m_method, 4,
                 "JavaPOS driver version: " + Version.getVersionString() +
                 " - Opening service object - " + m_deviceServiceDescription);
	 // The static reference is overwritten, so when several instances exist it names the last one
	 // created.
	 m_oPPObject = this;
  }




  /**
   * Writes this service's type into the entry, opens the base service, and then resets the prompts
   * and flags to their defaults.
   */
  public void open(String logicalName, EventCallbacks cb)
                throws JposException {

	/* register this service type in the entry before the base class opens */
	if (!m_jposEntry.hasPropertyWithName("serviceType") ||
		((String)(m_jposEntry.getPropertyValue("serviceType"))).length() >= 1)
	{
		// The serviceType property is written unless it already exists with an empty value. A
		// non-empty value is replaced.
		m_jposEntry.addProperty("serviceType", PropertiesAdmin.PINPADSERVICE);
	}
    super.open(logicalName, cb);
	// Restored after super.open, so prompts changed by an earlier session do not carry over into
	// this open.
	m_strPrompt1 = "ENTER PIN...";					/* defaults */
	m_strPrompt2 = "";
	m_strPrompt3 = "PLEASE WAIT... ";
	m_cNullPinFlag = 'Y';							/* disallow NULL PIN */
	m_cCCNVFlag = '0';								/* 0 disables CCNV */

	m_oPPObject = this;

	/* if undefined, use an empty language list */
	if (m_jposEntry.hasPropertyWithName("LANGUAGELIST")) {
	    m_strLanguageList =(String)m_jposEntry.getPropertyValue("LANGUAGELIST");
	} else {
		m_strLanguageList = "";
	}
  }


  public int getCapDisplay() throws JposException {
		return(2);
  }

  public int getCapLanguage() throws JposException {
	return(3);
  }

  public boolean getCapKeyboard() throws JposException {
	return(true);
  }

  public boolean getCapMACCalculation() throws JposException {
	return(false);
  }

  public boolean getCapTone() throws JposException {
	return(false);
  }

    public int getDataCount() throws JposException {
        return m_nDataCount;
    }

	public boolean getDataEventEnabled() throws JposException {
	        return m_bDataEventEnabled;
    }

    /**
     * Enabling signals the event thread so that messages queued while events were disabled can be
     * delivered. Disabling only clears the flag.
     */
    public void setDataEventEnabled(boolean bEnable) throws JposException {
        m_bDataEventEnabled=bEnable;

		/* flush queue of any that preceded enabling */
        if(m_bDataEventEnabled) {
            m_eventThread.setEvent(401);
		}
VFLog.log(m_method, 4, "DataEventEnabled is set");

    }

	/**
	 * Returns an empty string before open has run, because the list stays null until then.
	 */
	public String getAvailableLanguagesList() throws JposException {
		if (m_strLanguageList == null) {
			return "";
		} else {
			return m_strLanguageList;
		}
	}

	public String getAvailablePromptsList() throws JposException {
		return "";
	}
    public int getMaximumPINLength() throws JposException {
        return m_nMaxPINLength;
    }

    /**
     * The value is not range-checked here. enablePINEntry writes it as two digits, zero-padded
     * below 10.
     */
    public void setMaximumPINLength(int nLength) throws JposException {
        if(m_bEnablePINEntry) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Property [MaximumPINLength] must be set " +
                    "before enablePINEntry.");
        }
        m_nMaxPINLength = nLength;
    }

public String getMerchantID() throws JposException {
	return m_strMerchantID;
}

public void setMerchantID(String sMerchantID) throws JposException {
	m_strMerchantID = sMerchantID;
}

public int getMinimumPINLength() throws JposException {
        return m_nMinPINLength;
}

public void setMinimumPINLength(int nLength) throws JposException {
	if(m_bEnablePINEntry) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Property [MinimumPINLength] must be set " +
                    "before enablePINEntry.");
        }
        m_nMinPINLength = nLength;
}

    public boolean getPINEntryEnabled() throws JposException {
        return m_bEnablePINEntry;
    }

public int getPrompt() throws JposException {
		return (0);
}

public void setPrompt(int sNData) throws JposException {
}

public String getPromptLanguage() throws JposException {
	return ("");
}

/*
 * Loads prompts and flags from the "<lang>:PINPROMPT" entry property when the
 * language is in the language list; otherwise restores the default prompts.
 */
public void setPromptLanguage(String sLang) throws JposException {
	if(m_bEnablePINEntry) {
		throw new JposException(JposConst.JPOS_E_BUSY);
    }

	// indexOf matches any substring, so "EN" is found in a list such as "ENG,FR". For example, "
	// FR " is trimmed to "FR", and the prompts come from the entry property "FR:PINPROMPT".
	if (m_strLanguageList.indexOf(sLang.trim()) >= 0) {
		String sTemp = sLang.trim() + ":" + "PINPROMPT";
		if(m_jposEntry.hasPropertyWithName(sTemp)) {
			String strSettingEx = (String)(m_jposEntry.getPropertyValue(sTemp));

			/* convert to standard format */
			strSettingEx = replaceFS(strSettingEx);
			String LNFCHAR = "";
			char[] tempCHAR={(char)28};
			LNFCHAR = new String(tempCHAR);
			String[] PINparams = splitString(strSettingEx, LNFCHAR);

			// Needs five fields in order: prompt1, prompt2, prompt3, null-PIN flag, CCNV flag. Any
			// shorter setting, a missing property, or a language not in the list falls back to
			// defaultPrompts.
			if (PINparams.length >= 5) {
				int pri = 0;
				m_strPrompt1 = PINparams[pri++];
				m_strPrompt2 = PINparams[pri++];
				m_strPrompt3 = PINparams[pri++];
				m_cNullPinFlag = PINparams[pri++].charAt(0);  /* Param Y or N */
				m_cCCNVFlag = PINparams[pri++].charAt(0);	/* param 0 to 5 */

	VFLog.log(m_method, 2, "Setting Params through setLanguage");
			} else {
				defaultPrompts();
			}
		} else {
			defaultPrompts();
		}
	} else {
		defaultPrompts();
	} 
}

    public String getTerminalID() throws JposException {
	return m_strTerminalID;
}

public void setTerminalID(String sTerminalID) throws JposException {
			// Account number, amount, track data, transaction type and terminal ID go through this
			// check, so they can only be changed before beginEFTTransaction or after
			// endEFTTransaction or clearInput.
			isPropertySettableNow("TerminalID");
			m_strTerminalID = sTerminalID;
}

    public String getAccountNumber() throws JposException {
        return m_strAccountNumber;
    }

    public void setAccountNumber(String strAccountNumber) throws JposException {
		isPropertySettableNow("AccountNumber");
        m_strAccountNumber = strAccountNumber;
    }


    public String getAdditionalSecurityInformation() throws JposException {
		return m_strKeySerialNumber;
	}

    public long getAmount() throws JposException {
        return m_lAmount;
    }

    public void setAmount(long lAmount) throws JposException {
		isPropertySettableNow("Amount");
        m_lAmount = lAmount;
    }

    public byte[] getTrack1Data() throws JposException {
        return m_baTrack1Data;
    }

    public void setTrack1Data(byte[] baTrack1Data) throws JposException {
		isPropertySettableNow("Track1Data");
        m_baTrack1Data = baTrack1Data;
    }

    public byte[] getTrack2Data() throws JposException {
        return m_baTrack2Data;
    }

    public void setTrack2Data(byte[] baTrack2Data) throws JposException {
		isPropertySettableNow("Track2Data");
        m_baTrack2Data = baTrack2Data;
    }

    public byte[] getTrack3Data() throws JposException {
        return m_baTrack3Data;
    }

    public void setTrack3Data(byte[] baTrack3Data) throws JposException {
		isPropertySettableNow("Track3Data");
        m_baTrack3Data = baTrack3Data;
    }

    public byte[] getTrack4Data() throws JposException {
        return m_baTrack4Data;
    }

    public void setTrack4Data(byte[] baTrack4Data) throws JposException {
		isPropertySettableNow("Track4Data");
        m_baTrack4Data = baTrack4Data;
    }
    public int getTransactionType() throws JposException {
        return m_nTransactionType;
    }

    public void setTransactionType(int nTransactionType)
                throws JposException {
		isPropertySettableNow("TransactionType");
        // Only the values 1 to 5 are accepted. Zero, the value after construction and
        // clearProperties, cannot be set again through this method.
        switch (nTransactionType) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                m_nTransactionType = nTransactionType;
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "The transactionType value is not supported.");
        }
	}

    /**
     * The key becomes the working key. beginEFTTransaction requires one for master/session, and
     * enablePINEntry appends it to the Z62 command. Setting it here stops beginEFTTransaction from
     * loading WORKINGKEY from the entry.
     */
    public void updateKey(int nKeyNum, String strKey) 
                throws JposException {
        m_strWorkingKey = strKey;
    }

    public void computeMAC(String sData, String[] strParam) throws JposException {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "computeMAC is not supported by " +
                m_deviceServiceDescription));
    }

    public void verifyMAC(String sMAC) throws JposException {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "verifyMAC is not supported by " +
                m_deviceServiceDescription));
	}


    /**
     * Filled by FireDataEvent from the queued reply. It is empty until a data event has been
     * delivered and after clearProperties.
     */
    public String getEncryptedPIN() throws JposException {
        return m_strEncryptedPIN;
    }

	/* A String object starting with "SETDBTFLDS" sets the prompt / config fields
     * used when enablePINEntry is called. Fields are <FS> (0x1C) delimited:
     *
     *  SETDBTFLDS<FS><prompt1_msg><FS><prompt2_msg><FS><prompt3_msg><FS><l><FS><ccnv>
     *
	 * <l> = null PIN flag, <ccnv> = card number verify flag.
     * Any other object is passed to the base class.
    */

    public void directIO(int command, int[] data, Object object) throws JposException {
		String LNFCHAR = "";
		char[] tempCHAR={(char)28};
		LNFCHAR = new String(tempCHAR);
		String[] PINparams = null;

		// A non-string object is passed to the base class.
		if (object != null && !(object instanceof String)) {
			super.directIO(command, data, object);
			return;
		}
	 	String strSettingEx = (String)object;
		if (strSettingEx == null) {
			throw(new JposException(JposConst.JPOS_E_FAILURE,
			"directIO: invalid parameter(s): command=[" + command + "], " +
			"data[0]=[" + data[0] + "], " +
			"object =[" + object + "]"));
		}

        // The prefix is compared in upper case, so "setdbtflds" also matches. Unlike
        // setPromptLanguage, the string must already contain character 28 as its separator,
        // because "<FS>" text is not converted here.
        if (strSettingEx.toUpperCase().startsWith("SETDBTFLDS")) {

			PINparams = splitString(strSettingEx, LNFCHAR);

			/* [0] = DIO command string */
			int pri = 1;
			// Field 0 is the command word, so six fields are needed. For example, "SETDBTFLDS" +
			// FS + "ENTER PIN" + FS + "" + FS + "WAIT" + FS + "Y" + FS + "0" sets prompts "ENTER
			// PIN", "" and "WAIT", null flag 'Y' and CCNV '0'. A shorter string changes nothing
			// and reports no error.
			if (PINparams.length >= 6) {
				m_strPrompt1 = PINparams[pri++];
				m_strPrompt2 = PINparams[pri++];
				m_strPrompt3 = PINparams[pri++];
				m_cNullPinFlag = PINparams[pri++].charAt(0);   /* Param Y or N */
				m_cCCNVFlag = PINparams[pri++].charAt(0);		/* param 0 to 5 */
				VFLog.log(m_method, 3, "Setting Params through SETDBTFLDS");
			}
		} else {
			super.directIO(command, data, object);
		}
    }


    /**
     * clearInput runs before the base close, so pending messages and transaction data are dropped
     * while the device is still open. The static instance reference is cleared last.
     */
    public void close() throws JposException {
		clearInput();
       super.close();
       m_oPPObject = null;
    }

	public void release() throws JposException {
		clearInput();
		super.release();
    }

    /**
     * Resets every transaction property and flushes queued event messages. FireErrorEvent also
     * calls it after reporting an error.
     */
    public void clearInput() {
		VFLog.log(m_method, 1, "Inside clearInput()");

	    //set property values to default
		clearProperties();

		// required device and service state cleanup
		m_nDataCount = 0;
		m_bJposErrContinueInput = false;
		// Takes the state from the device state object and stops routing device replies to this
		// service's listener ID.
		m_nState = m_deviceState.getDeviceState();
		m_deviceState.releaseActiveListener(m_nListenerID);

		// drain events
	{
		boolean done = false;
		while (!done) {
			// Removes queued messages one at a time until the queue is empty.
			if (m_eventDataQueue.isEmpty()) {
				done = true;
			} else {
				try {
					m_eventDataQueue.take();
		       } catch (InterruptedException ex) {
	                //shouldn't happen, but just in case...
					m_eventDataQueue = new LinkedQueue();
					// If take is interrupted, the queue is replaced with a new empty one and the
					// drain ends.
					done = true;
				}
			}
		}
	}
    }

    /**
     * Unlike defaultPrompts, this blanks the prompts and sets both flags to char 0. It also ends
     * the EFT state, so isPropertySettableNow allows setters again.
     */
    private void clearProperties() {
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
		m_strPrompt1 = "";
	 	m_strPrompt2 = "";
	 	m_strPrompt3 = "";
	 	m_cNullPinFlag = 0;
	 	m_cCCNVFlag = 0;
    }




/**
 * The service must be enabled. Only the exact, case-sensitive strings "M/S" and "DUKPT" are taken
 * from the argument. Anything else, including null, uses the entry's ENCRYPTION property, or
 * "DUKPT" if that property is absent.
 */
public void beginEFTTransaction(String sEncryptionType, int nCryptoType) throws JposException {
	okToProceed(CHKLVL_ENABLED);
	// The entry's WORKINGKEY is loaded only when updateKey has not already supplied a key.
	if (0 == m_strWorkingKey.length() && m_jposEntry.hasPropertyWithName("WORKINGKEY")) {
		m_strWorkingKey = (String)m_jposEntry.getPropertyValue("WORKINGKEY");
	}

	boolean error = false;
	if (null == sEncryptionType) {
		error = true;
	} else if (sEncryptionType.equals("M/S")) {
			m_strEncryptionType = "M/S";
	} else if (sEncryptionType.equals("DUKPT")) {
			m_strEncryptionType = "DUKPT";
   	} else {
       	error = true;
   	}
   	if (error) {
       	/* If not provided, use the entry property, else default value of DUKPT */
 		if (m_jposEntry.hasPropertyWithName("ENCRYPTION")) {
			m_strEncryptionType=(String)m_jposEntry.getPropertyValue("ENCRYPTION");
		} else {
			m_strEncryptionType = "DUKPT";
		}
	}

	/* for MS fail if cannot do right away */
	if (0 == m_strEncryptionType.compareToIgnoreCase("M/S") && 0 == m_strWorkingKey.length()) {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "Using master session with no working key. Call updateKey() to set the working key."));
	}

	if (0 == m_strAccountNumber.length())	 {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "Account Number must be provided before beginEFTTransaction."));
	}
	// Setting these flags freezes the transaction properties through isPropertySettableNow and
	// allows enablePINEntry to run.
	m_bEFTEnabled = true;
	m_bIsBusy = true;
}


/**
 * Sends "72" to the terminal. If sending throws, the exception propagates before the flags are
 * cleared, so the transaction stays open.
 */
public void endEFTTransaction(int nCompletionCode) throws JposException {
	  String sPPCmd = "";

	sPPCmd = "72";

      try {
		sendDeviceCommand(sPPCmd);
      } catch (JposException joe) {
		throw(joe);
      } catch (Exception e) {
        throw new JposException(
			JposConst.JPOS_E_FAILURE,
			"An exception occured while attempting to comunicate with device.",
			e);
      }

	m_bEFTEnabled = false;
	m_bIsBusy = false;
	m_bEnablePINEntry = false;
	// Done last, after the PIN flags are cleared, so any open MSR service resumes only once the
	// PIN pad is no longer in use.
	reEnableMSRDevice();
	return;
}

/*
 * Sends the Z62 PIN entry command. The AccountNumber property may carry, after
 * the account number, <FS> delimited fields:
 *
 *   <acct><FS><prompt1><FS><prompt2><FS><prompt3><FS><NullPINFlag>?<CCNVFlag>
 *
 * which override the current prompts and flags.
 */
public void enablePINEntry() throws JposException {
  // The service must be enabled and inside an EFT transaction. The Z62 command layout is "Z62." +
  // account + "<FS>" + [working key, M/S only] + min length + max length + null flag + prompt1
  // "<FS>" prompt2 "<FS>" prompt3 "<FS>" + CCNV flag.
  String	 sPPCmd = "";
  String   sAccountNo = "";
  String	 sDisplayBlock = "";

	okToProceed(CHKLVL_ENABLED);

	/* must not call before beginEFTTransaction() */
	if (!m_bEFTEnabled) {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "beginEFTTransaction must be called before enablePINEntry."));
	}
	/* flush pending odd swipe before send Z62 command */
	clearMSRRequest();

	VFLog.log(m_method, 4, "Sending Z62 command");

		sAccountNo = m_strAccountNumber;

		// Searches for character 28. Without it, the whole property is the account number and the
		// current prompts are kept.
		int index1 = m_strAccountNumber.indexOf(0x1c);
		if (index1 != -1)  {
		    try {
				sAccountNo = m_strAccountNumber.substring(0, index1);
				index1++;
				int prompt1index1 = m_strAccountNumber.indexOf(0x1c, index1);
				if (prompt1index1 != -1)  {
					VFLog.log(m_method, 4, "Extracting prompt1index1 = " + new Integer(prompt1index1).toString());
					m_strPrompt1 = m_strAccountNumber.substring(index1, prompt1index1);
					prompt1index1++;
					int prompt1index2 = m_strAccountNumber.indexOf(0x1c, prompt1index1);
					if (prompt1index2 != -1)  {
						VFLog.log(m_method, 4, "Extracting prompt2index = " + new Integer(prompt1index2).toString());
						m_strPrompt2 = m_strAccountNumber.substring(prompt1index1, prompt1index2);
						prompt1index2++;
						int prompt1index4 = m_strAccountNumber.indexOf(0x1c, prompt1index2);
						if (prompt1index4 != -1)  {
							m_strPrompt3 = m_strAccountNumber.substring(prompt1index2, prompt1index4);
							VFLog.log(m_method, 4, "Extracting prompt3index1 = " + String.valueOf(prompt1index4));
							prompt1index4++; // index of the NullPIN flag
							// The CCNV flag is read two characters after the null flag, so exactly
							// one character between them is skipped. For example, account
							// "4000123412341234" + FS + "ENTER PIN" + FS + FS + "WAIT" + FS +
							// "Y,3" gives null flag 'Y' and CCNV '3'.
							m_cNullPinFlag = m_strAccountNumber.charAt(prompt1index4);
							m_cCCNVFlag = m_strAccountNumber.charAt(prompt1index4+2);
						}
					}
				}

		   	} catch (IndexOutOfBoundsException aiex) {
				// A field list that ends early is only logged. Prompts already extracted keep
				// their new values, and the command is still sent.
				VFLog.log(m_method, 4, aiex.toString());
		   	}
		}


		sPPCmd = "Z62.";

	// The working key follows the account separator only for master/session. For DUKPT, the
	// lengths come straight after the separator.
	if (0 == m_strEncryptionType.compareToIgnoreCase("M/S")) {
		sDisplayBlock = sPPCmd + sAccountNo + "<FS>" + m_strWorkingKey;
	} else {
		sDisplayBlock = sPPCmd + sAccountNo + "<FS>";
	}
	// Both lengths are zero-padded to two digits, so min 4 and max 12 produce "0412".
	if(m_nMinPINLength < 10) {
		sDisplayBlock += "0" + new Integer(m_nMinPINLength).toString();
	} else {
		sDisplayBlock += new Integer(m_nMinPINLength).toString();
	}

	if(m_nMaxPINLength < 10) {
		sDisplayBlock += "0" + new Integer(m_nMaxPINLength).toString();
	} else {
		sDisplayBlock += new Integer(m_nMaxPINLength).toString();
	}
	sDisplayBlock += m_cNullPinFlag;
	sDisplayBlock += m_strPrompt1 + "<FS>" + m_strPrompt2 + "<FS>" + m_strPrompt3 + "<FS>" + m_cCCNVFlag;

	// Convert to unbracketed string
	sDisplayBlock = Ascii.UnBracket(sDisplayBlock);

	// Set before sending, so the length and prompt-language setters are blocked from this point.
	m_bEnablePINEntry=true;

	try {
		sendDeviceCommand(sDisplayBlock);
		// Registered only after the command is sent without error, so a failed send routes no
		// replies to this service.
		m_deviceState.setActiveListener(m_nListenerID);
	} catch (JposException joe) {
			throw(joe);
	} catch (Exception e) {
			throw new JposException(
				JposConst.JPOS_E_FAILURE,
				"An exception occured while attempting to communicate with device.",
				e);
	}
	m_bIsBusy = true;
}


/* Router posting a message to the service object
 * Call fireXXXEvent from xxxService object
 */
public void handleEvent(RouterMessage msg) {

	/* if handling this event, then completed, don't send one more time */
	m_bEnablePINEntry = false;

	byte [] data = null;
	byte [] encrypt_pin = null;
	byte [] serialnum = null;
	boolean bErrorLen = false;
	boolean bPinCanceled = false;

    m_deviceState.releaseActiveListener(m_nListenerID);

	// A STRINGDATA value takes priority over BINARYDATA. If neither is present, the method returns
	// without queueing anything.
	String str = (String)msg.getValue("STRINGDATA");


    if(null != str)
        data = str.getBytes();
    else
    {
        data = (byte[])msg.getValue("BINARYDATA");
        if(null == data) {
            VFLog.log(m_method, 5,"handleEvent called, however, there is no event data.");
            return;
        }
    }
    // An empty reply is only printed. Because neither flag is set, it is later queued as a data
    // message with status 1 and no PIN.
    if(data.length == 0) {
        System.out.println("PINPad handleEvent : inputData length is 0. User must have pressed cancel");
    } else {
		// A first byte of 4 produces status 2 with no PIN. A first byte of 5 produces status 1
		// with no PIN. Any other first byte is parsed as a PIN reply.
		if (data[0] == 4) {			//EOT
			VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");
			bPinCanceled = true;
		} else if (data[0] == 5) {		//CREDIT
			VFLog.log(m_method, 4, "CREDIT Pressed");
			bPinCanceled = false;
		} else	{
			/* PIN block is the last 16 bytes of the response. A DUKPT response
		 	 * also carries the key serial number between the first 5 bytes and
		 	 * the PIN block.
		 	 */
			encrypt_pin = new byte [16];
			if (0 == m_strEncryptionType.compareToIgnoreCase( "DUKPT")) {
				if (MIN_LENGTH_DUKPT > data.length) {
					bErrorLen = true;
				} else {
					// For a 31-byte DUKPT reply, the PIN comes from bytes 15 to 30 and the serial
					// number from bytes 5 to 14. A longer reply gives a longer serial number.
					System.arraycopy(data, data.length - 16, encrypt_pin, 0, 16);
					serialnum = new byte[(data.length - 5) - 16];
					System.arraycopy(data, 5, serialnum, 0, (data.length-5) - 16);
				}

			} else {
				if (MIN_LENGTH_MS > data.length) {
					bErrorLen = true;
				} else {
			 		System.arraycopy(data, data.length - 16, encrypt_pin, 0, 16);
				}
			}
		}
	}


	// A reply that is too short sets the error state and queues an error message. The data count
	// is not increased, so FireErrorEvent does not decrement it.
	if (bErrorLen) {
		m_nState = JposConst.JPOS_S_ERROR;
		RouterMessage smsg = new RouterMessage();
		smsg.setValue( "MSGTYPE", new Integer( 112 ) );
		smsg.setValue( "ERRORCODE", new Integer( JposConst.JPOS_E_FAILURE ) );
	    smsg.setValue( "ERRORCODEEX", new Integer( 114 ) );
	    smsg.setValue( "ERRORLOCUS", new Integer( JposConst.JPOS_EL_INPUT ) );
		updateEventQueue( smsg );
		return;
	} else {
		Integer eventStatus;
		if (bPinCanceled) {
			// PIN was canceled
			eventStatus = new Integer(2);
		} else {
			System.out.println("PinPad Success");
			eventStatus = new Integer(1);
		}

		// Message type 111 carries the PIN and serial number as strings made with the platform
		// default charset. FireDataEvent reads them back into the properties.
		RouterMessage dmsg = new RouterMessage();
		dmsg.setValue( "MSGTYPE", new Integer( 111 ) );
		if (null != encrypt_pin) {
			dmsg.setValue( "ENCRYPTEDPIN", new String(encrypt_pin));
		}
		if (null != serialnum) {
			dmsg.setValue( "KEYSERIAL", new String(serialnum));
		}
		dmsg.setValue( "EVENTSTATUS", eventStatus);

		// The data count rises only when the message is actually queued, which pairs it with the
		// decrement in FireDataEvent.
		if(true == updateEventQueue( dmsg )) {
			m_nDataCount++;
		}
		return;
	}
}

/**
 * Runs when a queued data message is delivered. The PIN and serial number become readable only at
 * this point, through getEncryptedPIN and getAdditionalSecurityInformation.
 */
public void FireDataEvent(RouterMessage msg) {
    Integer eventStatus;

    m_nDataCount--;

	m_strEncryptedPIN = (String)msg.getValue("ENCRYPTEDPIN");
	if (null == m_strEncryptedPIN) {
		m_strEncryptedPIN = "";
	}

    m_strKeySerialNumber = (String)msg.getValue("KEYSERIAL");
    if (null == m_strKeySerialNumber) {
		m_strKeySerialNumber = "";
	}

    // A message without a status is reported as status 2, and the PIN and serial number are
    // cleared.
    eventStatus = (Integer)msg.getValue("EVENTSTATUS");
	if (null == eventStatus) {
		eventStatus = new Integer(2);
		m_strEncryptedPIN = "";
		m_strKeySerialNumber = "";
		VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null status param.");
	}

	BaseControl o = m_coCallback.getEventSource();
    DataEvent dataEvent = new DataEvent(o,eventStatus.intValue());
    m_coCallback.fireDataEvent(dataEvent);
}

/**
 * A missing code defaults to JPOS_E_FAILURE, a missing extended code defaults to 114, and a
 * missing locus defaults to 2. The event is fired with the clear response.
 */
public void FireErrorEvent(RouterMessage msg) {
	BaseControl o = m_coCallback.getEventSource();

	Integer objErrorCode = (Integer)msg.getValue("ERRORCODE");
	int nErrorCode;
	if(null != objErrorCode)
		nErrorCode = objErrorCode.intValue();
	else
		nErrorCode = JposConst.JPOS_E_FAILURE;
	Integer objErrorCodeEx = (Integer)msg.getValue("ERRORCODEEX");
	int nErrorCodeEx;
	if(null != objErrorCodeEx)
		nErrorCodeEx = objErrorCodeEx.intValue();
	else
		nErrorCodeEx = 114;

	 Integer objErrorLocus = (Integer)msg.getValue("ERRORLOCUS");
	int nErrorLocus;
	if(null != objErrorLocus)
		nErrorLocus = objErrorLocus.intValue();
	else
		nErrorLocus = 2;

	ErrorEvent errorEvent = new ErrorEvent(o, nErrorCode, nErrorCodeEx, nErrorLocus , JposConst.JPOS_ER_CLEAR);
    m_coCallback.fireErrorEvent(errorEvent);
	// After the application has seen the error, the service returns to idle, and clearInput wipes
	// the transaction properties and any queued messages.
	m_nState = JposConst.JPOS_S_IDLE;
	clearInput();
}

public void FireDirectIOEvent(RouterMessage msg) {
    BaseControl o = m_coCallback.getEventSource();

	VFLog.log(m_method, 2, "FireDirectIOEvent() - entered, datacount=" + m_nDataCount);
	// The count is decremented as for a data event. The raw BINARYDATA, which may be null, is
	// passed as the event object.
	m_nDataCount--;

	byte [] bData = null;
    bData = (byte[])msg.getValue("BINARYDATA");
    DirectIOEvent directIOEvent = new DirectIOEvent(o, 1, 0, bData);
    VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
    m_coCallback.fireDirectIOEvent(directIOEvent);
}

/**
 * Fired with an empty-string source and an ID of 0, not with the control's event source.
 */
public void FireOutputCompleteEvent(RouterMessage msg) {
	OutputCompleteEvent outputCompleteEvent = new OutputCompleteEvent("", 0);
	m_coCallback.fireOutputCompleteEvent(outputCompleteEvent);
}

public void FireStatusUpdateEvent(RouterMessage msg) {
	StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent("", 0);
    m_coCallback.fireStatusUpdateEvent(statusUpdateEvent);
}




	/**
	 * Throws from beginEFTTransaction until endEFTTransaction or clearProperties clears
	 * m_bEFTEnabled. The property name is used only in the message.
	 */
	private void isPropertySettableNow(String propToSet) throws JposException {
		if (m_bEFTEnabled) {
			throw(new JposException(JposConst.JPOS_E_ILLEGAL, "Property [" + propToSet.toString() +
				"] must be set before beginEFTTransaction."));
		}
	}

	public void clearInputProperties() throws JposException  {
		clearProperties();
	}

	public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "compareFirmwareVersion is not supported by the " +
            m_deviceServiceDescription));
	}

	public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
		throw(new JposException(JposConst.JPOS_E_ILLEGAL, "retrieveStatistics is not supported by the " +
            m_deviceServiceDescription));
	}

	/**
	 * The requested level is not passed on. Every call runs the same base check with the XCHKHLTH
	 * command.
	 */
	public void  checkHealth(int level) throws JposException{
	    super.checkHealth("XCHKHLTH", false);
	}

	/**
	 * True from beginEFTTransaction, and again after enablePINEntry, until endEFTTransaction
	 * clears it.
	 */
	public boolean isBusy() {
		return m_bIsBusy;
	}



	/* re-enables MSR device, if one is open */
	private void reEnableMSRDevice() throws JposException {
		// Uses the MSR service's static instance. If no MSR service is open, nothing happens.
		MSRService msrService = MSRService.getMSRServiceObject();
		if (msrService != null) {
			msrService.reEnableDevice();
		}
	}

	/**
	 * Used by setPromptLanguage when no valid language setting exists. These match the defaults
	 * set in the constructor and in open.
	 */
	private void defaultPrompts() {
		m_strPrompt1 = "ENTER PIN...";
		m_strPrompt2 = "";
		m_strPrompt3 = "PLEASE WAIT... ";
		m_cNullPinFlag = 'Y';   /* Param Y or N */
		m_cCCNVFlag = '0';		/* param 0 to 5 */

	}


	/**
	 * Splits on a single character and keeps empty fields. For example, "a", FS, FS, "b" gives
	 * ["a", "", "b"], and "a" followed by FS gives ["a", ""]. An empty string gives an empty
	 * array, and a lone delimiter gives one empty field.
	 */
	public static String [] splitString(String s, char delim) {
		ArrayList list = null;
		int a = 0;
		list = new ArrayList();
		for(int i = 0; i < s.length(); i++) { //careful with chars, 1st char may be the delimiter.
			if (i == 0 && s.charAt(i) == delim) {
				list.add("");
				a = i + 1;
			} else if (s.charAt(i) == delim) {
				// A trailing delimiter adds an empty final field here, because the check after the
				// loop only adds text that remains after the last delimiter.
				if (i == s.length() - 1) { // check on last char
					list.add(s.substring(a, i));
					list.add("");
					a = i + 1;
				} else {
					list.add(s.substring(a, i));
					a = i + 1;
				}
			}
		}
		if (a < s.length()) {
			list.add(s.substring(a, s.length()));
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Replaces each literal "<FS>" with character 28. For example, "A<FS>B" becomes "A", char 28,
	 * "B". An empty string is returned unchanged.
	 */
	public String replaceFS(String str) {
		StringBuffer buf = new StringBuffer();
		char[] tempCHAR={(char)28};
		String Key = new String(tempCHAR);
		int oldIndex = 0;
		int index = 0;
		while (index < str.length()) {
		 index = str.indexOf("<FS>", oldIndex);
		 if (index < 0) {
		  buf.append(str.substring(oldIndex, str.length()));
		  break;
		 }
		 buf.append(str.substring(oldIndex, index));
		 buf.append(Key);
		 // Moves past the 4-character marker. When no further marker is found, the rest of the
		 // text is appended and the loop stops.
		 oldIndex = index + 4;
		}
		return buf.toString();
	}


}
