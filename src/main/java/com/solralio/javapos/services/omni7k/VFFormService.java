/*
 * Drives a payment terminal's form screen, card reader, PIN entry and signature capture as a
 * JavaPOS service object built on DeviceService. Most command methods check the device state,
 * build a text command, enable data events, send it and claim listener 8; the reply is not
 * returned by the command method but arrives later through handleEvent. handleEvent queues each
 * reply as a type-111 router message, and FireDataEvent hands it to parseFormResponse.
 * parseFormResponse decodes the reply by its leading characters into form flags, form-control
 * event fields, PIN and key data, parsed card tracks or signature bytes, then fires a DataEvent.
 * State is shared through fields, so every getter shows only what the last parsed reply left
 * there, and signature data must arrive as a header followed by its data blocks.
 */
package com.solralio.javapos.services.omni7k;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.javapos.services.VFFormService111;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
import com.solralio.util.MSRParser;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JProgressBar;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;

/**
 * The constructor stores this object as m_eventHandler, and the handleEvent and Fire methods below
 * are its DeviceEventHandler side.
 */
public class VFFormService extends DeviceService
		implements VFFormService111, DeviceEventHandler {
	/**
	 * Set by loadForm after a successful upload or by an XIFL reply whose status starts with '1';
	 * cleared only by removeForm.
	 */
	private boolean m_formLoaded;

	/**
	 * Set by an XIFM reply whose status starts with '1' and cleared by removeForm.
	 */
	private boolean m_formInit;

	/**
	 * Set by an XSFM reply whose status starts with '1' and cleared by removeForm.
	 */
	private boolean m_formShown;

	private boolean m_passData;

	private String m_strCmdReceived;

	private String m_strPacketReceived;

	/**
	 * Whole content of the last file read by sendFile, allocated at the file's exact length.
	 */
	private byte baFormData[];
	/**
	 * These four are static, so the byte count, sequence number, file size and block size are
	 * shared by every instance of this class; sendFile resets the first two and replaces the last
	 * two on each call.
	 */
	static int m_iBytesSent;
	static int m_iSeqNum;
	static long m_lFileSize;
	/**
	 * Block size used when the combo box has no selection; it starts at 500 and then keeps
	 * whatever number sendFile last parsed.
	 */
	static int m_iBlockSize = 500;
	private FileInputStream m_fis;
	private BufferedInputStream m_bis;
	private DataInputStream m_dis;
	private JComboBox cboSFLBlockSizes;
	private JProgressBar progressBar;
	/**
	 * True only when the last reply handled by parseFormResponse began with XEVT; reset to false
	 * at the start of each parse.
	 */
	private boolean m_bFormEvent;
	/**
	 * These fields, down to m_strEventControlData, hold the last form-control event parsed from an
	 * XEVT reply; each new event overwrites only the fields its type sets, so the checkbox and
	 * keypad values can be left over from earlier events.
	 */
	private String m_strEventControlID;
	private int m_nEventControlType;
	private Hashtable m_hControlData;
	private boolean m_bCBSelectedState;
	private int m_nKeyPadEvent;
	private String m_strKeyPadEventValue;
	private String m_strEventControlData;

	/**
	 * Field initialisers run before this body, so the signature and card fields are reset a second
	 * time here, and the MSRParser created here replaces the initialiser's one and is the instance
	 * set to decode data.
	 */
	public VFFormService() {
		m_formLoaded = false;
		m_formInit = false;
		m_formShown = false;
		m_passData = false;
		m_strCmdReceived = null;
		m_strPacketReceived = null;
		baFormData = null;
		m_fis = null;
		m_bis = null;
		m_dis = null;
		cboSFLBlockSizes = new JComboBox();
		progressBar = new JProgressBar();
		m_PIN = null;
		m_KSN = null;
		m_track1data = null;
		m_track2data = null;
		m_track3data = null;
		m_track4data = null;
		m_trackSource = null;
		m_bunabletoParse = false;
		m_parser = new MSRParser();
		m_nAccumSigBytes = 0;
		m_nTotalSigBytes = 0;
		m_imageType = "";
		m_points = null;
		m_rawData = null;
		// m_method is the log source name used by most VFLog calls in this class; listener ID 8 is
		// what the command methods claim and handleEvent releases.
		m_method = "VFForm_SO";
		m_nListenerID = 8;
		m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.VFFormService";
		m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
		m_physicalDeviceName = "OMNI7K";
		m_deviceServiceVersion = 1006000;
		m_eventHandler = this;
		m_parser.setDecodeData(true);
		m_parser.setParseDecodeData(true);
		VFLog.log(m_method, 4, (new StringBuilder())
				.append("JavaPOS driver version: ")
				.append(Version.getVersionString()).append(" - ")
				.append("Opening service object - ")
				.append(m_deviceServiceDescription).toString());
	}

	/**
	 * Before the base open runs, the serviceType property of m_jposEntry is written as
	 * VFFORMSERVICE when it is missing or holds a non-empty value; only an existing empty value is
	 * left as it is.
	 */
	public void open(String logicalName, EventCallbacks callbacks)
			throws JposException {
		if (!m_jposEntry.hasPropertyWithName("serviceType")
				|| ((String) m_jposEntry.getPropertyValue("serviceType"))
						.length() >= 1)
			m_jposEntry.addProperty("serviceType",
					PropertiesAdmin.VFFORMSERVICE);
		super.open(logicalName, callbacks);
	}

	/**
	 * Power reporting is not offered: the capability and notify getters return 0, and
	 * setPowerNotify always throws.
	 */
	public int getCapPowerReporting() throws JposException {
		return 0;
	}

	public int getPowerNotify() throws JposException {
		return 0;
	}

	public void setPowerNotify(int arg) throws JposException {
		throw new JposException(
				106,
				(new StringBuilder())
						.append("setPowerNotify is not supported by the ")
						.append(m_deviceServiceDescription).toString());
	}

	public int getPowerState() throws JposException {
		return 2000;
	}

	/**
	 * getProperty ignores the ID and returns the text NONE; setProperty stores nothing and returns
	 * false.
	 */
	public String getProperty(int propertyID) throws JposException {
		return "NONE";
	}

	public boolean setProperty(int controlId, String controlName)
			throws JposException {
		return false;
	}

	/**
	 * Reports the cached flag only; it changes when a reply is parsed, so call isFormLoaded and
	 * wait for the DataEvent that follows to refresh it.
	 */
	public boolean getFormLoaded() throws JposException {
		return m_formLoaded;
	}

	public boolean getFormInit() throws JposException {
		return m_formInit;
	}

	public boolean getFormShown() throws JposException {
		return m_formShown;
	}

	/**
	 * Uploads formName with the .FRM suffix through the inherited updateFirmware; the flag is set
	 * locally without asking the device.
	 */
	public void loadForm(String formName) throws JposException {
		setDataEventEnabled(true);
		// SFL, then the file in XDAT blocks; a failure throws, leaving m_formLoaded as it was.
		updateFirmware(formName + ".FRM");
		m_formLoaded = true;
	}

	/**
	 * Only clears the three local flags; no command is sent to the device.
	 */
	public void removeForm(String formName) throws JposException {
		m_formLoaded = false;
		m_formInit = false;
		m_formShown = false;
	}

	/**
	 * Claims listener 8 and hands the name to sendFile, which appends .FRM itself, so "MAIN" is
	 * read from the file MAIN.FRM; pass the name without the suffix.
	 */
	public void loadFile(String strFileName) throws JposException {
		setDataEventEnabled(true);
		m_deviceState.setActiveListener(m_nListenerID);
		sendFile(strFileName);
	}

	public void removeFile(String filename) throws JposException {
	}

	/**
	 * Sends the query and returns at once; the answer arrives as an X reply whose status starting
	 * with '1' sets m_formLoaded in parseFormResponse. Any other status leaves the flag unchanged
	 * rather than clearing it.
	 */
	public void isFormLoaded(String formNumber) throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		// Example: formNumber "3" gives the text XIFL<FS>3 before it goes through Ascii.UnBracket.
		String command = Ascii.UnBracket((new StringBuilder("XIFL<FS>"))
				.append(formNumber).toString());
		try {
			setDataEventEnabled(true);
			m_deviceState.setActiveListener(m_nListenerID);
			// Any exception from sending, a JposException included, is replaced by a new
			// JposException 111 that does not carry the original as its cause.
			sendDeviceCommand(command);
			setDataEventEnabled(true);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	/**
	 * Same pattern as isFormLoaded with XIFM; a reply whose status starts with '1' sets
	 * m_formInit. Here the listener is claimed only after the send.
	 */
	public void initForm(String formNumber) throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		String command = Ascii.UnBracket((new StringBuilder("XIFM<FS>"))
				.append(formNumber).toString());
		try {
			setDataEventEnabled(true);
			sendDeviceCommand(command);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	/**
	 * Same pattern with XSFM; a reply whose status starts with '1' sets m_formShown.
	 */
	public void showForm(String formNumber) throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		String command = Ascii.UnBracket((new StringBuilder("XSFM<FS>"))
				.append(formNumber).toString());
		try {
			setDataEventEnabled(true);
			sendDeviceCommand(command);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	/**
	 * Its reply, if it starts with X, goes through the response branch but matches none of the
	 * form checks, so it changes no flag.
	 */
	public void clearScreen() throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		String command = Ascii.UnBracket("XCLS");
		try {
			setDataEventEnabled(true);
			sendDeviceCommand(command);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	/**
	 * Builds Q followed by the amount text, e.g. amount "1250" gives Q1250.
	 */
	public void getCardData(String strTotalAmt) throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		String command = Ascii.UnBracket((new StringBuilder("Q"))
				.append(strTotalAmt).toString());
		try {
			// Parser properties are cleared before sending so the card getters cannot return the
			// previous card while the new track reply is awaited.
			m_parser.clearProperties();
			setDataEventEnabled(true);
			sendDeviceCommand(command);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	public void getPINData(String strAccountNum, String strTotalAmt)
			throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		(new StringBuilder("Z60.")).append(strAccountNum).append("<FS>")
				.append(strTotalAmt).toString();
		String command;
		// Account "123" with amount "500" gives Z60.123<FS>500; with an empty amount the separator
		// and amount are left off, giving Z60.123. A null strTotalAmt throws NullPointerException
		// at the length check.
		if (strTotalAmt.length() > 0)
			command = (new StringBuilder("Z60.")).append(strAccountNum)
					.append("<FS>").append(strTotalAmt).toString();
		else
			command = (new StringBuilder("Z60.")).append(strAccountNum)
					.toString();
		String sCmd = Ascii.UnBracket(command);
		try {
			setDataEventEnabled(true);
			sendDeviceCommand(sCmd);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	/**
	 * Holds the PIN block from the last 7-prefixed reply; a three-character reply, the reply
	 * logged as EOT, or clearDevice sets it to null.
	 */
	public String getEncryptedPIN() {
		return m_PIN;
	}

	/**
	 * Key serial data is filled only by the DUKPT branch ('3' at index 1); the other PIN branches
	 * set it to null.
	 */
	public String getAdditionalSecurityInformation() {
		return m_KSN;
	}

	/**
	 * The card getters read from m_parser, which is filled by the track-data branch of
	 * parseFormResponse and emptied by getCardData.
	 */
	public String getAccountNumber() throws JposException {
		return m_parser.getAccountNumber();
	}

	public String getExpirationDate() throws JposException {
		return m_parser.getExpirationDate();
	}

	public String getFirstName() throws JposException {
		return m_parser.getFirstName();
	}

	public String getMiddleInitial() throws JposException {
		return m_parser.getMiddleInitial();
	}

	public String getServiceCode() throws JposException {
		return m_parser.getServiceCode();
	}

	public String getSuffix() throws JposException {
		return m_parser.getSuffix();
	}

	public String getSurname() throws JposException {
		return m_parser.getSurname();
	}

	public String getTitle() throws JposException {
		return m_parser.getTitle();
	}

	public byte[] getTrack1Data() throws JposException {
		return m_parser.getTrack1Data();
	}

	public byte[] getTrack1DiscretionaryData() throws JposException {
		return m_parser.getTrack1DiscretionaryData();
	}

	public byte[] getTrack2Data() throws JposException {
		return m_parser.getTrack2Data();
	}

	public byte[] getTrack2DiscretionaryData() throws JposException {
		return m_parser.getTrack2DiscretionaryData();
	}

	public byte[] getTrack3Data() throws JposException {
		return m_parser.getTrack3Data();
	}

	public byte[] getTrack4Data() throws JposException {
		throw new JposException(
				106,
				(new StringBuilder())
						.append(m_deviceServiceDescription)
						.append(" does not support track4 reads.").toString());
	}

	public String getCardDataSource() throws JposException {
		return m_parser.getCardDataSource();
	}

	/**
	 * Sends a fixed three-byte command straight away, without enabling data events or claiming the
	 * listener as the other commands do.
	 */
	public void clearText() throws JposException {
		if (!okToProceed(CHKLVL_FULL))
			throw new JposException(111, "Unable to write to device.");
		byte clear_text[] = { 90, 50, 26 };
		try {
			String commandString = new String(clear_text);
			sendDeviceCommand(commandString);
		} catch (Exception e) {
			throw new JposException(111, "Unable to write to device.");
		}
	}

	/**
	 * Pads src to fieldWidth with padChar, on the left when left is true; strings already at or
	 * past the width come back unchanged. Either side adds fieldWidth - inlen characters, e.g.
	 * "500" left-padded to 4 with '0' becomes "0500" and "7" right-padded to 3 becomes "700".
	 */
	private static String pad(String src, int fieldWidth, char padChar,
			boolean left) {
		if (src.length() >= fieldWidth)
			return src;
		StringBuffer tmp = new StringBuffer(src);
		int inlen = tmp.length();
		if (fieldWidth > 0 && fieldWidth > inlen)
			for (int i = 0; i <= fieldWidth; i++)
				if (left) {
					if (i < fieldWidth - inlen)
						tmp.insert(0, padChar);
				} else if (i > inlen)
					tmp.append(padChar);

		return tmp.toString();
	}

	/**
	 * Reads the whole .FRM file into baFormData, resets the transfer counters and sends the SFL
	 * header (name, size, padded block size and a trailing 1) through directIO command 100; that
	 * header is the only thing this method sends.
	 */
	void sendFile(String strFormName) throws JposException {
		int id[] = { 1 };
		byte fs[] = { 28 };
		String strFS = new String(fs);
		byte baStatus[] = null;
		byte baReturn[] = null;
		byte baDevCmd[] = null;
		int fsBuf[] = { 28 };
		int iTimeout = 20000;
		int iTemp = 0;
		int iCount = 0;
		byte byteBuff[] = null;
		try {
			String strFileName = (new StringBuilder()).append(strFormName)
					.append(".FRM").toString();
			if (strFileName.length() <= 0) {
				VFLog.log("LineDisplayTest", 2, "sendFile - no filename specified!");
				return;
			}
			VFLog.log("LineDisplayTest", 2, (new StringBuilder())
					.append("sendFile - ").append("strFileName=")
					.append(strFileName).toString());
			File file = new File(strFileName);
			VFLog.log("LineDisplayTest", 2, (new StringBuilder())
					.append("sendFile - ").append("File: ")
					.append(file.getAbsoluteFile()).toString());
			m_fis = new FileInputStream(file);
			m_bis = new BufferedInputStream(m_fis);
			m_dis = new DataInputStream(m_bis);
			m_lFileSize = file.length();
			// The size is cast to int, so the array and readFully work only for files under 2 GB;
			// readFully throws EOFException if fewer bytes can be read, and that becomes the
			// JposException below.
			baFormData = new byte[(int) m_lFileSize];
			m_dis.readFully(baFormData, 0, (int) m_lFileSize);
			m_iBytesSent = 0;
			m_iSeqNum = 0;
			String strBlockSize = (String) cboSFLBlockSizes.getSelectedItem();
			if (strBlockSize == null)
				strBlockSize = String.valueOf(m_iBlockSize);
			// With no selection, the current m_iBlockSize is used. Integer.parseInt throws
			// NumberFormatException for a non-numeric selection. That exception is not caught here.
			m_iBlockSize = Integer.parseInt(strBlockSize);
			// Example: block size 500 is sent as 0500, while m_iBlockSize keeps the unpadded
			// number.
			strBlockSize = pad(strBlockSize, 4, '0', true);
			// Example: a 12345-byte MAIN.FRM with block size 500 gives
			// SFL<FS>MAIN.FRM<FS>12345<FS>0500<FS>1 before Ascii.UnBracket.
			String strCmd = (new StringBuilder("SFL<FS>")).append(strFileName)
					.append("<FS>").append(m_lFileSize).append("<FS>")
					.append(strBlockSize).append("<FS>").append("1").toString();
			strCmd = Ascii.UnBracket(strCmd);
			// The one-element id array reaches directIO as its data argument; the override below
			// refuses a null command string.
			directIO(100, id, strCmd);
		} catch (IOException e) {
			System.out.println((new StringBuilder()).append("sendFile - error: ")
					.append(e.getMessage()).toString());
			throw new JposException(111, "Unable to read file.", e);
		}
	}

	public boolean getDataEventEnabled() throws JposException {
		return m_bDataEventEnabled;
	}

	/**
	 * Enabling also signals the event thread with 401; disabling only clears the flag.
	 */
	public void setDataEventEnabled(boolean bEnabled) throws JposException {
		m_bDataEventEnabled = bEnabled;
		if (bEnabled)
			m_eventThread.setEvent(401);
		VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	// Signature Capture services

	// Signature Constants
	static final int m_maximumX = 4096;
	/**
	 * Signature coordinates are reported against a fixed 4096 by 4096 range; the two sizes below
	 * set the shortest header block accepted (14 bytes) and the shortest raw buffer convertRawData
	 * is asked to parse (10 bytes).
	 */
	static final int m_maximumY = 4096;
	static final String VF_SIG_HEADER = "VFISIG00";
	static final int SO1_HEADER_SIZE = 14;
	static final int RAWDATA_HEADER_SIZE = 10;

	/**
	 * Bytes copied so far and bytes announced by the last header; a capture counts as complete
	 * only when the two are equal.
	 */
	private int m_nAccumSigBytes = 0;
	private int m_nTotalSigBytes = 0;
	/**
	 * One character taken from the header; "0" lets convertRawData decode points, any other number
	 * leaves only the raw bytes.
	 */
	private String m_imageType = "";
	private Point[] m_points = null;
	private byte[] m_rawData = null;

	/**
	 * Specifies the maximum x value of signature coordinates.
	 */
	public int getMaximumX() throws JposException {
		return m_maximumX;
	}

	/**
	 * Specifies the maximum y value of signature coordinates.
	 */
	public int getMaximumY() throws JposException {
		return m_maximumY;
	}

	/**
	 * Contains an array of Point objects representing signature coordinates
	 */
	public Point[] getPointArray() throws JposException {
		return m_points;
	}

	/**
	 * Provides access to a byte buffer that contains the captured signature.
	 */
	public byte[] getRawData() throws JposException {
		return m_rawData;
	}

	/**
	 * Specifies the number of signature bytes captured, or 0 while the
	 * capture is still incomplete.
	 */
	public int getSignaturePointCount() throws JposException {
		// Example: a header announcing 250 bytes with 200 copied gives 0; after the last 50 arrive
		// it gives 250.
		if (m_nTotalSigBytes == m_nAccumSigBytes)
			return m_nTotalSigBytes;
		else
			return 0;
	}

	/**
	 * Reset internal variables for the next signature capture.
	 */
	public void resetSignaturePointCount() throws JposException {
		// m_points is left alone here; beginSignatureCapture and convertRawData are the places
		// that clear it.
		m_nAccumSigBytes = 0;
		m_nTotalSigBytes = 0;
		m_imageType = "";
		m_rawData = null;
	}

	public void beginSignatureCapture() throws JposException {
		// Service application enabled the
		// Signature Capture service device

		// force enabled state
		okToProceed(CHKLVL_ENABLED);

		m_points = null;
		m_rawData = null;

		String sigStartTimeout = "";
		String sigDoneTimeout = "";
		String sigDoneKey = "";
		String sigAbortKey = "";
		String sigDisplayMode = "";
		String sigArea = "";
		String sigSaveMode = "";
		String sigMsg1 = "";
		String sigMsg2 = "";
		JposEntryRegistry l_entryreg;

		// The registry is reloaded on every call; each entry whose serviceType matches
		// SIGCAPSERVICE, ignoring case, overwrites the settings, so the last matching entry wins
		// and a property it lacks becomes null.
		l_entryreg = JposServiceLoader.getManager().getEntryRegistry();
		l_entryreg.load();

		// Uses the registry to retrieve the signature values
		// Then it sends the signature settings to the device
		for (Enumeration x = l_entryreg.getEntries(); x.hasMoreElements();) {
			JposEntry l_entry = (JposEntry) x.nextElement();

			String name = (String) l_entry.getPropertyValue("logicalName");
			String type = (String) l_entry.getPropertyValue("serviceType");

			if (name != null && name.compareTo("") != 0 && type != null
					&& type.compareTo("") != 0
					&& type.compareToIgnoreCase(PropertiesAdmin.SIGCAPSERVICE) == 0) {

				sigStartTimeout = (String) l_entry
						.getPropertyValue("signatureStartTimeout");
				sigDoneTimeout = (String) l_entry
						.getPropertyValue("signatureDoneTimeout");
				sigDoneKey = (String) l_entry.getPropertyValue("signatureDoneKey");
				sigAbortKey = (String) l_entry.getPropertyValue("signatureAbortKey");
				sigDisplayMode = (String) l_entry
						.getPropertyValue("signatureDisplayMode");
				sigSaveMode = (String) l_entry.getPropertyValue("signatureSaveMode");
			}
		}

		// Each numeric setting is left-padded with zeros to its width, and an all-zero or missing
		// value falls back to its default; e.g. a missing or empty start timeout becomes 030, and
		// "5" becomes 005. Longer values are kept as given.
		if (null == sigStartTimeout)
			sigStartTimeout = "030";
		while (sigStartTimeout.length() < 3)
			sigStartTimeout = "0" + sigStartTimeout;
		if (0 == sigStartTimeout.compareTo("000"))
			sigStartTimeout = "030";

		if (null == sigDoneTimeout)
			sigDoneTimeout = "120";
		while (sigDoneTimeout.length() < 3)
			sigDoneTimeout = "0" + sigDoneTimeout;
		if (0 == sigDoneTimeout.compareTo("000"))
			sigDoneTimeout = "120";

		if (null == sigDoneKey)
			sigDoneKey = "13"; // enter key, default
		while (sigDoneKey.length() < 2)
			sigDoneKey = "0" + sigDoneKey;
		if (0 == sigDoneKey.compareTo("00"))
			sigDoneKey = "13";

		if (null == sigAbortKey)
			sigAbortKey = "27"; // escape key, default
		while (sigAbortKey.length() < 2)
			sigAbortKey = "0" + sigAbortKey;
		if (0 == sigAbortKey.compareTo("00"))
			sigAbortKey = "27";

		// Display and save modes are only defaulted to 0 when missing or empty; they are neither
		// padded nor shortened.
		if (null == sigDisplayMode)
			sigDisplayMode = "0";
		if (sigDisplayMode.length() < 1)
			sigDisplayMode = "0";

		if (null == sigSaveMode)
			sigSaveMode = "0";
		if (sigSaveMode.length() < 1)
			sigSaveMode = "0";

		String sigCmdString;
		// With all defaults the command is S00030120132700: three characters of prefix, three and
		// three for the timeouts, two and two for the keys, one and one for the modes.
		sigCmdString = "S00" + sigStartTimeout + sigDoneTimeout + sigDoneKey + sigAbortKey + sigDisplayMode + sigSaveMode;

		VFLog.log(m_method, 3, (new StringBuilder()).append(
				"SignatureTimeout ").append(sigCmdString).toString());

		try {
			sendDeviceCommand(sigCmdString);
			m_deviceState.setActiveListener(m_nListenerID);
		} catch (JposException je) {
			throw je;
		} catch (Exception e) {
			throw new JposException(111, "An exception occured while attempting to communicate with device.", e);
		} finally {
			// The accumulated byte count is cleared whether or not the send succeeded.
			m_nAccumSigBytes = 0;
		}
	}

	/**
	 * This method is called whenever the device has sent an signature capture header response.
	 * Check to see if the header denotes complete signature data is present or if more data is forthcoming.
	 * If the headerData parameter is too short, no completed signature data will be sent.
	 *
	 * @param headerData - the contents of the event buffer
	 * @return true to remove the event from the event queue, false to leave the event in the queue
	 */
	private boolean sigHeaderEvent(byte[] headerData) {
		try {
			resetSignaturePointCount();
		} catch (JposException je) {
			VFLog.log(m_method, 0, "headerEvent - headerData: ", headerData);
		}

		// Headers shorter than 14 bytes are refused; the false result makes parseFormResponse put
		// the service in the error state.
		if (SO1_HEADER_SIZE > headerData.length) {
			m_nTotalSigBytes = 0;
			return false;
		}
		VFLog.log(m_method, 2, "headerEvent - headerData: ", headerData);

		// total size in the first 5 bytes, image type at offset 9
		m_nTotalSigBytes = Integer.parseInt(new String(headerData, 0, 5));
		if (0 > m_nTotalSigBytes) {
			m_nTotalSigBytes = 0;
			return false;
		}
		m_imageType = new String(headerData, 9, 1);

		// A zero total allocates no buffer; sigDataEvent then accepts blocks without copying them.
		if (0 == m_nTotalSigBytes)
			return true;

		m_rawData = new byte[m_nTotalSigBytes];
		return true;
	}

	/**
	 * This method is called whenever the device has sent an signature capture data response.
	 * Append the contents to the contents of a class variable that is used to store the last received signature data.
	 *
	 * @param sigData - the contents of the event buffer from the device
	 * @return true to remove the event from the event queue, false to leave the event in the queue
	 */
	private boolean sigDataEvent(byte[] sigData) {
		boolean result = true;
		int dataSize = 0;

		if (0 == m_nTotalSigBytes) {
			// update the calling application to allow it to
			// read the data length, and then call RawData.
			return true;
		}

		if ((null == sigData) || (5 > sigData.length)) {
			return false;
		}

		// [block type:1][data size:4][data...]
		String blockType = new String(sigData, 0, 1);
		dataSize = Integer.parseInt(new String(sigData, 1, 4));
		// Example: with a total of 250, a block "A0200" plus 200 bytes is copied to offset 0 and
		// leaves 200 accumulated; a following "N0050" plus 50 bytes fills offsets 200 to 249. A
		// block claiming more than its own payload or more than the space left is refused whole.
		if ((0 >= dataSize) || (null == m_rawData)
				|| (dataSize > sigData.length - 5)
				|| (dataSize > m_rawData.length - m_nAccumSigBytes)) {
			return false;
		}

		System.arraycopy(sigData, 5, m_rawData, m_nAccumSigBytes, dataSize);
		m_nAccumSigBytes += dataSize;

		VFLog.log(m_method, 2, "sigDataEvent - sigData: ", sigData);
		VFLog.log(m_method, 2, "sigDataEvent - m_rawData: ", m_rawData);

		// An N block is the last one: it must bring the count exactly to the total, and only then
		// are points decoded and the raw bytes queued as a type-111 message.
		if (0 == blockType.compareToIgnoreCase("N")) {
			if (!(m_nAccumSigBytes == m_nTotalSigBytes))
				return false;

			if ((RAWDATA_HEADER_SIZE <= m_rawData.length) && (true == convertRawData())) {
				try {
					setDataEventEnabled(true);
				} catch (Exception ex) {
					VFLog.log(m_method, 5, "Unable to setDataEventEnabled(true).");

				}
				// Queue the message to the event queue and update the count of data events.
				RouterMessage msg = new RouterMessage();
				msg.setValue("MSGTYPE", new Integer(111));
				msg.setValue("BINARYDATA", m_rawData);

				if (true == updateEventQueue(msg)) {
					m_nDataCount++;
				}
			} else {
				// there wasn't any data or the data couldn't be parsed, return false to call RawData.
				result = false;
			}

			// Kept after the final block, so getRawData returns the data until the next header
			// clears it.
		} else {
			// Any other block type must leave bytes still owed; one that brings the count up to
			// the total is reported as an error, because only an N block may finish the capture.
			if (m_nAccumSigBytes < m_nTotalSigBytes) {
				// there is still data coming in, update calling application
			} else {
				// buffer error
				result = false;
			}
		}
		return result;
	}

	private boolean convertRawData() {
		boolean result = true;
		DataInputStream dataStream = null;
		ByteArrayInputStream byteStream = null;

		// Only image type 0 is decoded into points; other types return success with m_points null,
		// leaving the data to getRawData.
		if (0 != Integer.parseInt(m_imageType)) {
			// set sig points to null, the calling application will call RawData.
			m_points = null;
			return result;
		}

		if (VFLog.logNeeded(m_method, 0)) {
			String dataString = "*** m_rawData: ";
			dataString += new String(Ascii.byteArrayToHexString(m_rawData, true));
			VFLog.log(m_method, 0, dataString);
		}

		byteStream = new ByteArrayInputStream(m_rawData);
		dataStream = new DataInputStream(byteStream);
		try {
			byte[] dataBuffer = new byte[8];
			String sigHeader;

			// Try to read the last signature(sig) information.
			//
			// Read the sig header
			dataStream.readFully(dataBuffer, 0, dataBuffer.length);
			sigHeader = new String(dataBuffer, 0, dataBuffer.length);
			if (0 == sigHeader.compareTo(VF_SIG_HEADER)) {
				// set the number of sig points and
				// allocate an array to hold each x,y pair.
				short numPoints = 0;
				String dump = new String();

				numPoints = dataStream.readShort();
				VFLog.log(m_method, 0, "convertRawData - TotalPoints = " + numPoints);

				// Get the point data array.
				m_points = new Point[numPoints];
				int sx = 0;
				int sy = 0;
				for (int index = 0; index < numPoints; index++) {
					sx = dataStream.readShort();
					sy = dataStream.readShort();
					m_points[index] = new Point(sx, sy);
					if (VFLog.logNeeded(m_method, 0)) {
						Integer x = new Integer(m_points[index].x);
						Integer y = new Integer(m_points[index].y);
						dump += x.toString() + "," + y.toString() + ":";
					}
				}

				VFLog.log(m_method, 2, "convertRawData - read all points");
				VFLog.log(m_method, 0, "convertRawData - Points follow:\r\n"
						+ dump);
			} else {
				result = false;
			}
			byteStream.close();
			byteStream = null;
			dataStream.close();
			dataStream = null;
		} catch (IOException ioe) {
			m_points = null;
			result = false;

			VFLog.log(m_method, 5, "Exception occurred while parsing raw sig data.", ioe);
		} finally {
			if (null != byteStream) {
				byteStream = null;
			}
			if (null != dataStream) {
				dataStream = null;
			}
		}
		return result;
	}

	/**
	 * m_PIN and m_KSN are filled by the 7-prefixed branch of parseFormResponse and read by
	 * getEncryptedPIN and getAdditionalSecurityInformation.
	 */
	private String m_PIN = null;
	private String m_KSN = null;
	private String m_track1data = null;
	private String m_track2data = null;
	private String m_track3data = null;
	private String m_track4data = null;
	private String m_trackSource = null;
	/**
	 * Set when m_parser rejects track data; parseFormResponse then fires an error event, and
	 * FireErrorEvent clears the flag in the usual case.
	 */
	private boolean m_bunabletoParse = false;

	private MSRParser m_parser = new MSRParser();

	/**
	 * Clears PIN, key serial data and the track strings but not m_parser, so the card getters keep
	 * returning the last parsed card.
	 */
	public void clearDevice() {
		m_PIN = null;
		m_KSN = null;
		m_track1data = null;
		m_track2data = null;
		m_track3data = null;
		m_track4data = null;
	}

	/**
	 * A null command is refused with error 111 whose text shows command, data[0] and object, so
	 * data needs at least one element even on that path; a non-String object fails the cast with
	 * ClassCastException first.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException {
		String commandString = (String) object;
		if (null == commandString) {
			StringBuffer errParm = new StringBuffer();
			errParm.append("directIO: invalid parameter(s): command=[");
			errParm.append(command);
			errParm.append("], ");
			errParm.append("data[0]=[");
			errParm.append(data[0]);
			errParm.append("], ");
			errParm.append("object =[");
			errParm.append(object);
			errParm.append("]");
			throw new JposException(111, errParm.toString());
		}
		super.directIO(command, data, object);
	}

	/**
	 * Releases listener 8 first, then prefers STRINGDATA, turned into bytes with the platform's
	 * default charset, over BINARYDATA; a message with neither is only logged.
	 */
	public void handleEvent(RouterMessage msg) {
		byte baData[] = null;
		m_deviceState.releaseActiveListener(m_nListenerID);
		// copy data to local record
		String strData = (String) msg.getValue("STRINGDATA");
		if (null != strData) {
			baData = strData.getBytes();
		} else {
			baData = (byte[]) msg.getValue("BINARYDATA");

			if (null == baData) {
				// log a message and return
				VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
				return;
			}
		}
		VFLog.log(m_method, 2, (new StringBuilder()).append(
				"handleEvent called data: ").append(Ascii.FormatBinaryData(baData)).toString());
		try {
			setDataEventEnabled(true);
		} catch (Exception ex) {
			VFLog.log(m_method, 5, "Unable to setDataEventEnabled(true).");

		}
		// Queue the message to the event queue and update the count of Data Events.
		RouterMessage msgout = new RouterMessage();
		msgout.setValue("MSGTYPE", new Integer(111));
		msgout.setValue("BINARYDATA", baData);
		// m_nDataCount rises only if updateEventQueue accepts the message; FireDataEvent and
		// FireDirectIOEvent lower it again.
		if (true == updateEventQueue(msgout)) {
			m_nDataCount++;
		}
		baData = null;
	}

	/**
	 * Lowers the count before parsing; a message without BINARYDATA produces no DataEvent.
	 */
	public void FireDataEvent(RouterMessage msg) {
		// fire the DataEvent as a result of the callback from the device

		BaseControl source = m_coCallback.getEventSource();
		m_nDataCount--;
		byte baData[] = (byte[]) msg.getValue("BINARYDATA");
		if (null != baData) {
			VFLog.log(m_method, 2, (new StringBuilder()).append(
					"FireDataEvent called data: ").append(Ascii.FormatBinaryData(baData)).toString());
			parseFormResponse(baData);
		}
	}

	/**
	 * Passes BINARYDATA through unparsed as a DirectIOEvent with event number 1 and data 0.
	 */
	public void FireDirectIOEvent(RouterMessage msg) {
		// fire the DirectIOEvent as a result of the callback from the device

		BaseControl source = m_coCallback.getEventSource();
		m_nDataCount--;

		byte baData[] = (byte[]) msg.getValue("BINARYDATA");

		DirectIOEvent event = new DirectIOEvent(source, 1, 0, baData);
		m_coCallback.fireDirectIOEvent(event);
	}

	public void FireStatusUpdateEvent(RouterMessage msg) {
	}

	// Private method to parse the device response

	private void parseFormResponse(byte baData[]) {

		// Dispatch: an XEVT prefix gives a form-control event; otherwise the first character picks
		// X for command replies, 7 for PIN data, 8 for card tracks, S for signature blocks, or the
		// value logged as EOT. nLength starts as the reply length and is set to 0 by the PIN
		// reject cases and EOT, which later turns the queued status from 1 into 2.
		int nTemp = 0;
		int nErrorCode = 0;
		byte fs[] = { 28 };
		String thisString = new String(baData);// get the fireDataEvent data into
											// a string to break down
		int nLength = thisString.length();
		String strFS = new String(fs);
		String strTemp = new String("");// used for breaking down the input
										// string
		String strTemp2 = new String("");// used for breaking down the input
											// string

		int nError = 0;// used to set if there is an error or not for the
						// response message
		if (null == baData) {
			VFLog.log(m_method, 5, (new StringBuilder())
					.append(m_deviceServiceDescription)
					.append(" received a FireDataEvent with null data.")
					.toString());
			return;
		}

		VFLog.log(m_method, 2, (new StringBuilder())
				.append("parseFormResponse called data: ")
				.append(Ascii.FormatBinaryData(baData)).toString());
		String sParsedData = Ascii.UnBracket(Ascii.FormatBinaryData(baData));

		m_bFormEvent = false;
		if (sParsedData.startsWith("XEVT")) {
			VFLog.log(m_method, 2, "XEVT response received");
			m_bFormEvent = true;

			String sDelim = new String(fs);
			// Example: fields XEVT, 2, 5, A, B give event type 2, control ID "5" and control data
			// A<FS>B, which is then passed through Ascii.UnBracket.
			String stringarray[] = splitString(sParsedData, sDelim);
			int nEventType = new Integer(stringarray[1]).intValue();
			String sEventData = "";

			int length = stringarray.length;
			for (int i = 3; i < length; i++) {
				sEventData = sEventData + stringarray[i];
				if (i != length - 1)
					sEventData = sEventData + "<FS>";
			}
			m_strEventControlData = Ascii.UnBracket(sEventData);

			switch (nEventType) {
			case 2: // button
			case 8: // animation
				VFLog.log(m_method, 2, "BUTTON/ANIMATION event");
				m_nEventControlType = nEventType;
				m_strEventControlID = stringarray[2];
				break;

			case 6: // checkbox action
				m_nEventControlType = 6;
				m_strEventControlID = stringarray[2];
				String sCBSelectedState = stringarray[3];
				// Boolean.valueOf gives true only for the text true in any letter case; any other
				// text, a digit included, gives false.
				m_bCBSelectedState = Boolean.valueOf(sCBSelectedState);
				break;
			// Fields 3 and 4 hold the key-pad event number and its value; both must be present, or
			// the array access throws.
			case 0: // keypad
				VFLog.log(m_method, 4, "KeyPad Event");
				nEventType = new Integer(stringarray[3]).intValue();
				m_nEventControlType = 0;
				m_strEventControlID = stringarray[2];
				m_nKeyPadEvent = (Integer.parseInt(stringarray[3]));
				m_strKeyPadEventValue = stringarray[4];
				break;

			// Other event types keep their type number; a missing ID field falls back to "-1".
			default:
				try {
					m_nEventControlType = nEventType;
					m_strEventControlID = stringarray[2];
				} catch (Exception e) {
					m_strEventControlID = "-1";
				}

				break;
			}
		} else {
			if (thisString.charAt(0) == 'X')// This is the case when we have
											// a response message
			{
				String result;
				StringTokenizer st = new StringTokenizer(thisString, strFS, false);
				// The first token names the reply and is compared by its letters at positions 1 to
				// 3 below; the second, when present, is the status whose first character '1' marks
				// success.
				result = st.nextToken();// get the command init for each message

				VFLog.log(m_method, 0, (new StringBuilder())
						.append(m_deviceServiceDescription)
						.append(" received a FireDataEvent with(0): ")
						.append(strTemp2).toString());

				// First we want to check the status of the response to see if we
				// were successful or not
				if (st.hasMoreElements())// then get the second substing in the
											// delimitted message
				{
					strTemp2 = st.nextToken();
					VFLog.log(m_method, 0, (new StringBuilder())
							.append(m_deviceServiceDescription)
							.append(" received a FireDataEvent with(1): ")
							.append(strTemp2).toString());
				}

				if (result.charAt(1) == 'I' && result.charAt(2) == 'F') {
					// this is the case that the response was from isFormLoaded or
					// initForm
					if (result.charAt(3) == 'L' && strTemp2.charAt(0) == '1')
						m_formLoaded = true;
					if (result.charAt(3) == 'M' && strTemp2.charAt(0) == '1')
						m_formInit = true;
				}

				if (result.charAt(1) == 'S' && result.charAt(2) == 'F'
						&& result.charAt(3) == 'M')
					// this is the case that the response was from showForm
					if (strTemp2.charAt(0) == '1')
						m_formShown = true;
				// ************************* PINPAD
				// ******************************************************************
			} else if (thisString.charAt(0) == '7')// This is the case where we have
													// a keypad response
			{
				// The third character must be '.'; a reply of exactly three characters, or one
				// whose fourth is the value logged as EOT, clears PIN and key data and marks the
				// end of input.
				if (thisString.charAt(2) == '.') {
					// check for error responses from vault
					if (thisString.length() == 3) {
						VFLog.log(m_method, 4,
								"Got NULL PINpad dat Event");
						m_PIN = null;
						m_KSN = null;
						nLength = 0; // stop looking for events
					} else if (thisString.charAt(3) == 0x04) {
						VFLog.log(m_method, 4,
								"Got EOT in PINpad Data Event");
						m_PIN = null;
						m_KSN = null;
						nLength = 0;
					} else if (thisString.charAt(1) == '1')//No DUKPT Mode
					{
						strTemp = thisString.substring(8, (thisString.length() - 8));
						strTemp = strTemp.substring(strTemp.length() - 16, 16);//pinBlock
						m_PIN = strTemp;
						m_KSN = null;
						strTemp = null;
					} else if (thisString.charAt(1) == '3')//DUKPT Mode
					{
						// Example: with 36 characters after index 8, the last 16 become m_PIN and
						// the first 20 become m_KSN.
						strTemp = thisString.substring(8);
						strTemp2 = strTemp.substring(strTemp.length() - 16, strTemp.length());//pinBlock
						m_PIN = strTemp2;
						m_KSN = strTemp.substring(0, strTemp.length() - 16);
						strTemp = null;
						strTemp2 = null;
					}
				}
				// **************************************************************************************
				// ******* Track Data
				// ***************************************************************
				// **************************************************************************************
			} else if (thisString.charAt(0) == '8')// This is the case with have
													// track data
			{
				// The first three bytes are dropped and the rest is handed to m_parser with
				// argument 7; a parse failure only sets the flag handled further down.
				byte baDataPart[] = new byte[baData.length - 3];
				try {
					System
							.arraycopy(baData, 3, baDataPart, 0,
									baDataPart.length);
				} catch (Exception ex) {
				}

				try {
					m_parser.parseData(baDataPart, 7);
				} catch (JposException je) {
					// cannot parse data event: failure

					System.out.println("Error Event Set");

					VFLog.log(m_method, 5, "Coouldnot Parse the Card ");

					m_bunabletoParse = true;
				}
				// *************************************************************************************
				// ************ Parse the Signature Header
				// ***************************************************
				// *************************************************************************************
			} else if (thisString.charAt(0) == 'S') {
				// Signature replies carry their block kind at index 2, '1' for a header and '2'
				// for a data block, each with a three-byte prefix stripped before parsing.
				if (thisString.charAt(2) == '1') {
					// This is the case of sending series of Messages
					byte baDataPart[] = new byte[baData.length - 3];
					System.arraycopy(baData, 3, baDataPart, 0,
							baDataPart.length);
					// sigHeaderEvents Parses the Header and Sends update to
					// calling application
					if (true == sigHeaderEvent(baDataPart)) {
						// update
						return;
					} else {
						nError = 1;
					}
					// *************************************************************************************
					// ************ Parse the Signature Data
					// ****************************************************
					// *************************************************************************************
				} else if (thisString.charAt(2) == '2') {
					byte baDataPart[] = new byte[baData.length - 3];
					System.arraycopy(baData, 3, baDataPart, 0,
							baDataPart.length);

					if (sigDataEvent(baDataPart) == false) {
						nError = 1;
					}
					// check total sig bytes, if there is more data expected
					// don't send update
					if (m_nAccumSigBytes != m_nTotalSigBytes) {
						return;
					}
				}
			} else if (thisString.charAt(0) == 0x04) // This is a EOT signal
			{
				VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");
				nLength = 0;// don't want to finish any string processing, just set
							// the data enabled back to true
			}

			// A card parse failure is queued and fired at once as an error; the status message and
			// DataEvent below still follow it.
			if (m_bunabletoParse) {
				nErrorCode = m_parser.getExtendedErrorCode();
				RouterMessage msgout = new RouterMessage();
				msgout.setValue("MSGTYPE", new Integer(112));
				msgout.setValue("EVENTSTATUS", new Integer(1));
				updateEventQueue(msgout);
				FireErrorEvent(msgout);
			}

			// A refused signature block puts the service in the error state, queues the error
			// details (JPOS_E_FAILURE, extended 114, locus 2) and returns without firing a
			// DataEvent.
			if (nError != 0) {
				// set the state to jpos_s_error since invalid data was returned
				m_nState = JPOS_S_ERROR;
				// queue an error status message
				RouterMessage msgout = new RouterMessage();
				msgout.setValue("MSGTYPE", new Integer(112));
				msgout.setValue("ERRORCODE", new Integer(JPOS_E_FAILURE));
				msgout.setValue("ERRORCODEEX", new Integer(114));
				msgout.setValue("ERRORLOCUS", new Integer(2));
				updateEventQueue(msgout);
				return;
			} else// queue the data status message
			{
				// determine if the end of the message was reached or if there is
				// another correct message to process
				Integer eventStatus;
				// Status 2 is queued when a reject or EOT case zeroed nLength, otherwise 1.
				if (nLength == 0)
					eventStatus = new Integer(2); //end reached
				else
					eventStatus = new Integer(1); //still in progress
				RouterMessage msgout = new RouterMessage();

				msgout.setValue("MSGTYPE", new Integer(111));
				msgout.setValue("EVENTSTATUS", eventStatus);
				updateEventQueue(msgout);
			}
		}

		// Reached by XEVT replies and by each non-XEVT reply not returned from above; the
		// DataEvent status is always 1.
		BaseControl source = m_coCallback.getEventSource();
		DataEvent event = new DataEvent(source, 1);
		m_coCallback.fireDataEvent(event);
	}

	public void FireErrorEvent(RouterMessage msg) {
		// fire the ErrorEvent as a result of the callback from the device
		VFLog.log(m_method, 2, "Firing Error Event From MSR");
		BaseControl source = m_coCallback.getEventSource();
		Integer errorCode = (Integer) msg.getValue("ERRORCODE");
		int errorLevel = 0;
		// Missing keys fall back to JPOS_E_FAILURE, extended code 114 and locus 2; the message
		// queued for a card parse failure carries none of them, so it gets all three defaults.
		int eventCode = (null != errorCode) ? errorCode.intValue() : JPOS_E_FAILURE;
		Integer errorCodeExtended = (Integer) msg.getValue("ERRORCODEEX");
		int extendedErrorCode = (null != errorCodeExtended) ? errorCodeExtended.intValue() : 114;
		Integer errorLocus = (Integer) msg.getValue("ERRORLOCUS");
		int errorLocusValue = (null != errorLocus) ? errorLocus.intValue() : 2;
		int errorResponseValue = JPOS_ER_CONTINUEINPUT;
		// Locus 2 proposes JPOS_ER_CLEAR and any other locus JPOS_ER_CONTINUEINPUT; the
		// application's listener may change the response before it is read back below.
		if (2 == errorLocusValue) {
			errorResponseValue = JPOS_ER_CLEAR;
		} else {
			errorResponseValue = JPOS_ER_CONTINUEINPUT;
		}
		ErrorEvent event = new ErrorEvent(source, eventCode, extendedErrorCode, errorLocusValue, errorResponseValue);

		m_coCallback.fireErrorEvent(event);

		// The error state and parse flag are cleared unless the locus is 3 and the response after
		// the listener is still JPOS_ER_CONTINUEINPUT.
		if ((3 != errorLocusValue) || (JPOS_ER_CONTINUEINPUT != event.getErrorResponse())) {
			// reset any errors 
			m_nState = DeviceService.JPOS_S_IDLE;
			m_bunabletoParse = false;
		}
	}

	public void FireOutputCompleteEvent(RouterMessage msg) {
	}

	/**
	 * Returns the same field as getControlID; both show the control ID of the last XEVT event.
	 */
	public String getEventControlID() throws JposException {
		return m_strEventControlID;
	}

	/**
	 * Returns the same field as getControlType.
	 */
	public int getEventControlType() throws JposException {
		return m_nEventControlType;
	}

	public String getEventControlData() throws JposException {
		return m_strEventControlData;
	}

	public boolean getFormEvent() throws JposException {
		return m_bFormEvent;
	}

	public boolean getCBSelectedState() throws JposException {
		return m_bCBSelectedState;
	}

	/**
	 * Only a keypad XEVT event (type 0) updates this and getKeyPadEventValue; other events leave
	 * the last key values in place.
	 */
	public int getKeyPadEvent() throws JposException {
		return m_nKeyPadEvent;
	}

	public String getKeyPadEventValue() throws JposException {
		return m_strKeyPadEventValue;
	}

	public Hashtable getControlData() throws JposException {
		return m_hControlData;
	}

	public String getControlID() throws JposException {
		return m_strEventControlID;
	}

	public int getControlType() throws JposException {
		return m_nEventControlType;
	}

	/**
	 * From here to the end, the form, list-box, file, NFC and terminal operations accept their
	 * arguments and return without sending anything, and the query methods return fixed false, 0
	 * or null values.
	 */
	public void addListBoxItem(int listBoxID, int index, String item,
			boolean enabled) throws JposException {
	}

	public void addTextBoxText(int textBoxID, String text) throws JposException {
	}

	public void batchMessages(String command, String value[])
			throws JposException {
	}

	public void changeFontFile(String fileName) throws JposException {
	}

	public void clearCardData() throws JposException {
	}

	public void clearListBox(int listBoxID) throws JposException {
	}

	public void clearTextBoxText(int textBoxID) throws JposException {
	}

	public void displayImageAt(int x, int y, String fileName)
			throws JposException {
	}

	public void displayText(int arrayOfX[], int arrayOfY[], int font,
			int textColor, int fontColor, String fontType, int rotate,
			String fileName) throws JposException {
	}

	public void enableNFC(boolean enable) throws JposException {
	}

	public void ftpget(String server, int port, String user, String password,
			String destDirectory) throws JposException {
	}

	public void ftpput(String server, int port, String user, String password,
			String srcDirectory) throws JposException {
	}

	public void getBitmap(int xsize, int ysize, int xpos, int ypos)
			throws JposException {
	}

	/**
	 * No real-time data capability is reported, matching getRealTimeDataEnabled below, which also
	 * returns false.
	 */
	public boolean getCapRealTimeData() throws JposException {
		return false;
	}

	public byte[] getCardAuthenticationData() throws JposException {
		return null;
	}

	public int getCardAuthenticationDataLength() throws JposException {
		return 0;
	}

	public void getCardDataFormat(String format, int composite, int encrypt,
			int timeout, String data, int nominalData) throws JposException {
	}

	public void getConfigVariable(String variable, String value[])
			throws JposException {
	}

	public String getEncryptedPAN() {
		return null;
	}

	public void getFile(String fileName) throws JposException {
	}

	public void getInputData(String fieldData[]) throws JposException {
	}

	public void getListBoxItem(int listBoxID, int index, String item[])
			throws JposException {
	}

	public void getListBoxItemCount(int listBoxID, int count[])
			throws JposException {
	}

	public void getListBoxSelectedItem(int listBoxID, int selectedIndex[])
			throws JposException {
	}

	public void getLoadedForm(String formName[]) throws JposException {
	}

	public boolean getMsgBox() throws JposException {
		return false;
	}

	public int getMsgBoxRetVal() throws JposException {
		return 0;
	}

	public void getNFCData(String command) throws JposException {
	}

	public int getNFCDataLength() throws JposException {
		return 0;
	}

	/**
	 * Leaves its arguments untouched; PIN entry in this service goes through getPINData and the
	 * 7-prefixed reply.
	 */
	public void getPINEx(String PANBlock, String encryptedPIN, int clearCounts,
			int encryptedCounts, boolean userConfirm) throws JposException {
	}

	public void getPNGImage(int xsize, int ysize, int xpos, int ypos)
			throws JposException {
	}

	public String getPanNumber(String serialNumber) throws JposException {
		return null;
	}

	public void getPropertyValue(int property, int intValue, int controlIndex,
			String strValue[]) throws JposException {
	}

	public String getRandomizedPAN() {
		return null;
	}

	public boolean getRealTimeDataEnabled() throws JposException {
		return false;
	}

	public void getScreenShot(int xsize, int ysize, int xpos, int ypos)
			throws JposException {
	}

	public byte[] getTrack1EncryptedData() throws JposException {
		return null;
	}

	public int getTrack1EncryptedDataLength() throws JposException {
		return 0;
	}

	public byte[] getTrack2EncryptedData() throws JposException {
		return null;
	}

	public int getTrack2EncryptedDataLength() throws JposException {
		return 0;
	}

	public void getVersion(String versionString[], String pclString[],
			String appNameString[], String otherString[]) throws JposException {
	}

	public void getVolume(int leftVolume[], int rightVolume[], int get_set[])
			throws JposException {
	}

	public void hideMsgBox() throws JposException {
	}

	public void listBoxClearState() throws JposException {
	}

	public void listBoxRestoreState(int listBoxID) throws JposException {
	}

	public void msgBox(String szCaption, String szText, int nButton,
			int nIcon, boolean bReturnImmediat) throws JposException {
	}

	public void removeListBoxItem(int listBoxID, int index)
			throws JposException {
	}

	/**
	 * Does nothing; the form flags are cleared only by removeForm.
	 */
	public void reset() throws JposException {
	}

	public void restartApp() throws JposException {
	}

	public void restartTerminal() throws JposException {
	}

	public void setClock(String strDate) throws JposException {
	}

	public void setConfigVariable(String variable, String value)
			throws JposException {
	}

	public void setListBoxTopItem(int listBoxID, int index)
			throws JposException {
	}

	public void setPropertyValue(int property, int value, int controlIndex,
			String newValue) throws JposException {

	}

	public void setRealTimeDataEnabled(boolean enabled) throws JposException {
	}

	public void setRunwayLED(boolean enabled) throws JposException {
	}

	/**
	 * Signature box and parameter setters store nothing; beginSignatureCapture takes its settings
	 * from the JavaPOS registry instead.
	 */
	public void setSigCapBoxArea(int xpos, int ypos, int width, int height,
			boolean clear) throws JposException {
	}

	public void setSigCapParams(int timeout, int color, int font,
			boolean p1saveMode, boolean p2saveMode, int msgMode, boolean p3,
			String fileName) throws JposException {
	}

	public void setVolume(int leftVolume, int rightVolume, int get_set)
			throws JposException {
	}

	public String sendRetVal() {
		return null;
	}

	public void soundTone(int error, int warning, int critical)
			throws JposException {
	}

	public String NFCData() {
		return null;
	}

	public void ResetandClearNFC() throws JposException {

	}

	public void StoreFile(String fileName) throws JposException {
	}

	public void zDownLoad(String sFileName, boolean bFullInit)
			throws JposException {
	}

	public void replaceTextBoxText(int textbox, String str)
			throws JposException {
	}

	public void setListBoxSelectedItem(int listbox, int position,
			boolean selected_) throws JposException {
	}

	public void getKeyStatus(String val[]) throws JposException {
	}

	public void enableForm(boolean enable) throws JposException {
	}

	public void displayVersion() throws JposException {
	}

	public void recalibrate(int result[]) throws JposException {
	}

	public void getflashfilespace(String space[]) throws JposException {
	}

	public void configNFC(int operation, String op_data[],
			String return_data[]) throws JposException {
	}

	public void setSecurePropVal(int objectid, int propid, int index,
			String propdata_in, String propdata_out, String nameKeyPair)
			throws JposException {
	}

	public void sendVCL(String cliDeviceName, String cliResponse[])
			throws JposException {
	}

	public void getEnvVariable(String envname, String envvalue[])
			throws JposException {
	}

	/**
	 * Returns null rather than an empty array.
	 */
	public String[] getdirectorylisting(String dirname, int mask)
			throws JposException {
		return null;
	}

	public void gotoidleForm(String formname, int idleFlags)
			throws JposException {
	}

	public void getControlCoordinates(int controlID, int xcoord[],
			int ycoord[], int width[], int height[]) throws JposException {
	}

	public void setControlCoordinates(int controlID, int xcoord, int ycoord,
			int width, int height) throws JposException {
	}

	public String getPayPALResponse() {
		return null;
	}

	public void PayPal(String apiUserName, String apiPassword,
			String apiSignature, long lAmt, long lTax, String szCurrencyCode,
			int nTransType) throws JposException {
	}

	public byte[] getTrack3EncryptedData() throws JposException {
		return null;
	}

	public int getTrack3EncryptedDataLength() throws JposException {
		return 0;
	}

	public byte[] getTrack4EncryptedData() throws JposException {
		return null;
	}

	public int getTrack4EncryptedDataLength() throws JposException {
		return 0;
	}

	public void getCardDataFormatEx(String strCardForm, int iTack,
			int iReadTimeout, int iDataLen, String strFormat, int iScan,
			String strCSTime, int iClearCard) throws JposException {
	}

	/**
	 * Returns null, like the other encrypted-card getters in this block.
	 */
	public String getCardDataEParms() throws JposException {
		return null;
	}

}
