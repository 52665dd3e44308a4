package com.solralio.javapos.services.mx8xx;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.ServiceObjectConstants;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.javapos.services.VFFormService111;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
import com.solralio.util.ByteVector;
import com.solralio.util.MSRParser;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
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
import jpos.services.EventCallbacks;

public class VFFormService extends DeviceService implements VFFormService111, DeviceEventHandler {
    private boolean m_formLoaded = false;
    private boolean m_formInit = false;
    private boolean m_formShown = false;
    private boolean m_passData = false;
    private String m_strCmdReceived = null;
    private String m_strPacketReceived = null;
    private byte[] m_baFileData = null;
    static int m_iBytesSent = 0;
    static int m_iSeqNum = 0;
    static long m_lFileSize = 0;
    static int m_iBlockSize = 500;
    private FileInputStream m_fis = null;
    private BufferedInputStream m_bis = null;
    private DataInputStream m_dis = null;
    private JComboBox cboSFLBlockSizes = new JComboBox();
    private JProgressBar progressBar = new JProgressBar();

    private boolean m_bFormEvent;
    private String m_strEventControlID;
    private boolean m_bCBSelectedState;
    private int m_nEventControlType;
    private int m_nKeyPadEvent;
    private String m_strKeyPadEventValue;
    private String m_strEventControlData;
    private Hashtable m_hControlData;
    private String m_strXDTXResp="";
    boolean m_bFileDownload=false;
    
    private String m_PIN = null;
    private String m_KSN = null;
    private String m_track1data = null;
    private String m_track2data = null;
    private String m_track3data = null;
    private String m_track4data = null;
    private String m_trackSource = null;
    private MSRParser m_parser  = new MSRParser();
    private boolean m_bunabletoParse = false;
    private boolean m_bemptytrackformat = false;
    
    final static int m_maximumX = 4096;
    final static int m_maximumY = 4096;

    static final String VF_SIG_HEADER = "VFISIG00";
    final static int SO1_HEADER_SIZE = 14;
    final static int RAWDATA_HEADER_SIZE = 10;
    private int m_nAccumSigBytes = 0;
    private int m_nTotalSigBytes = 0;
    private String m_imageType = "";
    private Point [] m_points = null;
    private byte [] m_rawData = null;
    private byte [] m_rawTiff = null;
    private boolean realTimeDataEnabled=false;
    private boolean realTimeData = false;

    // Keep response data received from device
    List m_hResponseData = Collections.synchronizedList(new ArrayList());

    private boolean m_bCardRequest = false;

    protected boolean m_bgetScreenShot = false;
	private static File f = null;
    private static FileOutputStream fo = null;
    ByteVector byteXDAT = new ByteVector();
    private ServiceObjectConstants m_soConsts = new ServiceObjectConstants();
    
    JposEntryRegistry registry;
    private String m_screenShotPath = new String("");
    private boolean m_screenShotCompleted = false;
    private boolean m_bMsgBox;
    private int m_nMsgBoxRetVal;
    
    public static String GeneralResp ;

    private boolean xdld_status = false;

	private volatile boolean m_bGetFile = false;
    private int dwldFileSize = 0;
	private String m_randomizedpan  = null;
	private String m_encryptedpan = null;
	private StringBuffer strnfcdata = new StringBuffer();
    private int nfcDataLength = 0;
    private boolean nfc_data_cleared = false;
    private boolean m_bnfc_lastpkt = false;
    private String m_lnfctimeout;

    private String dwnldFile;
    private String strRetVal = null;
    private int realTimeBytes = 0;
    private int dataEventStatus;

    String PropertyDescBoolean[] =
	{"INVALID",           // 0
	 "AUTO_SIZE",         // 1
	 "BEEP_ON_PRESS",     // 2
	 "BORDER_VISIBLE",    // 3
	 "NO_SCROLL",         // 4
	 "REVERSE_VIDEO",     // 5
	 "RUN",               // 6
	 "SELECTED",          // 7
	 "STAY_PRESSED",      // 8
	 "VISIBLE",           // 9
	 "VISUAL_EFFECT"      // 10
	};
    String PropertyDescShort[] = 
	{"INVALID",              // 0
	 "BUTTON_STATE",         // 1
	 "DELAY_INTERVAL",       // 2
	 "FONT_ATTRIBUTES",      // 3
	 "ITEMS_TO_SCROLL",      // 4
	 "KEYPAD_IMAGE_POS_LEFT", // 5
	 "KEYPAD_IMAGE_POS_TOP", // 6
	 "KEYPAD_TYPE",          // 7
	 "LOOP_COUNT",           // 8
	 "MIN_ENTRIES",          // 9
	 "OPTIONS",              // 10
	 "STYLE",                // 11
	 "TEXT_JUSTIFICATION"     // 12
	};
    String PropertyDescLong[] =
	{"INVALID",             //0
	 "BG_COLOR",            //1
	 "FG_COLOR"};           //2
    String PropertyDescString[] =
	{"INVALID",             //0
	 "CAPTION",             //1
	 "CHECKED_FILE_NAME",   //2
	 "CUSTOM_IMAGE_FILE_NAME", //3
	 "DISPLAY_STRING",         //4
	 "DOWN_IMAGE_FILE_NAME",   //5
	 "FORMAT_STRING",          //6
	 "IMAGE_FILE_NAME",        //7
	 "UNCHECKED_FILE_NAME",    //8
	 "UP_IMAGE_FILE_NAME",      //9
	 "VCF_FILE_NAME"
	};
    String PropertyDescType[] =
	{"INVALID",             //0
	 "BOOL",                //1
	 "LONG",                //2
	 "SHORT",               //3
	 "STRING",              //4
	};


    public VFFormService() {
	super();
	
	m_method = "VFForm_SO";
	m_nListenerID = 8;
	
	m_deviceServiceDescription = "com.solralio.javapos.services.Mx8xx.VFFormService";
	m_physicalDeviceDescription = "SolraLio MX8XX multipayment device.";
	m_physicalDeviceName = "MX8XX";
	m_deviceServiceVersion = 1013000;
	
	m_eventHandler = this;

	m_parser.setDecodeData( true );

	m_parser.setParseDecodeData( true );
	VFLog.log( m_method, 4,
		    "JavaPOS driver version: " + Version.getVersionString() + " - Opening service object - " + m_deviceServiceDescription);

	m_bFormEvent=false;
	m_strEventControlID="-1";
	m_nEventControlType=-1;
	m_hControlData = new Hashtable();
    }
    
    public void open(String logicalName,
		     EventCallbacks callbacks) 
	throws JposException
    {
	if( (m_jposEntry.hasPropertyWithName( "serviceType" ) == false)
	  || (((String)(m_jposEntry.getPropertyValue("serviceType"))).length() >= 1) )
	  m_jposEntry.addProperty("serviceType", PropertiesAdmin.VFFORMSERVICE);
	super.open(logicalName, callbacks);
	m_hControlData.put("SELECTEDSTATE","");
	m_hControlData.put("EVENTVALUE","");
	m_hControlData.put("FORMKEYEVENT","");
	
		if ( ( m_jposEntry != null ))
		{
		if(m_jposEntry.hasPropertyWithName("SCREENSHOT")== true){
				m_screenShotPath = (String)m_jposEntry.getPropertyValue("SCREENSHOT");
			  }else
			  {
			    m_screenShotPath = "screenshot.png";
			  }

			  if(m_jposEntry.hasPropertyWithName("emptytrackformat")== true )
			  {
	   	 			String tmp = (String)m_jposEntry.getPropertyValue("emptytrackformat");
	   	 			if(tmp.equals("1"))
    	 				m_bemptytrackformat = true;
     	    		else if(tmp.equals("0"))
    	 				m_bemptytrackformat = false;
     	    		else
     	    			m_bemptytrackformat = false;
		 	 }else
		 	 {
		 	 	m_bemptytrackformat = false;
		 	 }
		}
	realTimeDataEnabled = false;

	if (m_jposEntry.hasPropertyWithName("NFCTimeout")) 	m_lnfctimeout = (String)(String)m_jposEntry.getPropertyValue("NFCTimeout");
	else m_lnfctimeout = "5000";
	
    }
    
    public String getProperty(int nsIndex) throws JposException {
	return "NONE";
    }
    
    public boolean setProperty(int nsIndex, String nsValue) throws JposException {
	return false;
    }

    public boolean getFormLoaded() throws JposException {
	return m_formLoaded;
    }

    public boolean getFormInit() throws JposException {
	return m_formInit;
    }

    public boolean getFormShown() throws JposException {
	return m_formShown;
    }
	
	public String getRandomizedPAN(){
		return m_randomizedpan;
    }
    public String getEncryptedPAN(){
		return m_encryptedpan;
    }
    
    public void loadForm(String strFileName) throws JposException
    {
    okToProceed( CHKLVL_ENABLED );
    setDataEventEnabled(true);
    StoreFile(strFileName+".FRM");
    m_formLoaded = true;
}

	public void removeForm(String fileName) throws JposException 
	{
		okToProceed( CHKLVL_ENABLED );
		m_formLoaded = false;
		m_formInit = false;
		m_formShown = false;
		removeFile(fileName);		
	}

    public void loadFile(String strFileName) throws JposException
    {
		okToProceed( CHKLVL_ENABLED );
		setDataEventEnabled(true);
		m_deviceState.setActiveListener(m_nListenerID);
		StoreFile(strFileName);
		m_formLoaded = true;
    }

	public void removeFile(String fileName) throws JposException 
	{
		okToProceed( CHKLVL_ENABLED );

		String strCommand = null;
		strCommand = Ascii.UnBracket("XRFL<FS>"+fileName);
		try {
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCommand);
			if(!ok)
			{
				throw new JposException(JPOS_E_FAILURE);
			}
			strRetVal = (String)m_hResponseData.get(0);
			if(!strRetVal.equals("1"))
				throw new JposException(JPOS_E_FAILURE,"removeFile failed");		    
			return ;
		} catch (Exception e) {
			throw new JposException(JPOS_E_FAILURE);
		}
		
	}

	public void isFormLoaded(String fileName) throws JposException 
	{
	
		okToProceed( CHKLVL_ENABLED );
		String str = "<FS>";
		fileName = "XIFL"+str+fileName;
		fileName = Ascii.UnBracket(fileName);
		m_hResponseData.clear();
		try 
		{
			sendAndWaitForResponse(fileName);
			GeneralResp = (String)m_hResponseData.get(0);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
    public void initForm(String fileName) throws JposException
    {
	boolean ok = okToProceed( CHKLVL_FULL );
	if (!ok)
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	String str = "<FS>";
	fileName = "XIFM"+str+fileName;
	fileName = Ascii.UnBracket(fileName);
	try 
	    {
		setDataEventEnabled(true);
		sendAndWaitForResponse(fileName);
		m_deviceState.setActiveListener(m_nListenerID);
		return;
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	
    }
    
    public void showForm(String fileName) throws JposException
    {
	boolean ok = okToProceed( CHKLVL_FULL );
	if (!ok)
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	fileName = "XSFM<FS>";
	fileName = Ascii.UnBracket(fileName);
	try 
	    {
		setDataEventEnabled(true);
		sendAndWaitForResponse(fileName);
		m_deviceState.setActiveListener(m_nListenerID);
		return;
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	
    }
    public void clearScreen() throws JposException
    {
	
	boolean ok = okToProceed( CHKLVL_FULL );
	if (!ok)
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	String str = "XCLS";
	str = Ascii.UnBracket(str);
	try 
	    {
		setDataEventEnabled(true);
		sendAndWaitForResponse(str);
		m_deviceState.setActiveListener(m_nListenerID);
		return;
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }     
    }
    
    public void getCardData(String str1) throws JposException 
    {
	boolean ok = okToProceed( CHKLVL_FULL );
	if (!ok)
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	str1 = "Q"+str1;
	str1 = Ascii.UnBracket(str1);
	try 
	    {
		m_parser.clearProperties();
		sendDeviceCommand(str1);
		m_deviceState.setActiveListener(m_nListenerID);
		m_bCardRequest = true;
		return;
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
    }

    public void getPINData(String str1, String str2) throws JposException {
    	
	boolean ok = okToProceed( CHKLVL_FULL );
	if (!ok)
	    {
			throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	    String str = "<FS>";
	String str3 = null;
	if(str2.length() > 0)
	    str3 = "Z60."+str1 + str + str2;
	else
		str3 = "Z60."+str1;	
	str3 = Ascii.UnBracket(str3);
	try 
	    {
	
		setDataEventEnabled(true);
	  sendDeviceCommand(str3);
		m_deviceState.setActiveListener(m_nListenerID);
		return;
	    } 
	catch (Exception e) 
	    {
			throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
    }
    
    public String getEncryptedPIN() {
    	return m_PIN;
    }

	public String getAdditionalSecurityInformation() {
		return m_KSN;
	}
    
    public String getAccountNumber() throws JposException
    {
		return m_parser.getAccountNumber();
    }
    
    public String getExpirationDate() throws JposException
    {
		return m_parser.getExpirationDate();
    }
    
    public String getFirstName() throws JposException
    {
		return m_parser.getFirstName();
    }
    
    public String getMiddleInitial() throws JposException
    {
		return m_parser.getMiddleInitial();
    }
    
    public String getServiceCode() throws JposException
    {
		return m_parser.getServiceCode();
    }
    
    public String getSuffix() throws JposException
    {
		return m_parser.getSuffix();		
    }
    
    public String getSurname() throws JposException
    {
		return m_parser.getSurname();
    }
    
    public String getTitle() throws JposException
    {
		return m_parser.getTitle();
    }
    
	public byte [] getTrack1Data() throws JposException
    {
	if(m_parser.getTrack1Data()==null){
		if(m_bemptytrackformat)
		{
			VFLog.log(m_method, 5,"Returning Track1 as empty string as emptytrackformat is set ");
			return "".getBytes();
		}else
			VFLog.log(m_method, 5,"Returning Track1 as NULL");
	}
   return m_parser.getTrack1Data();
    }
    
    public byte [] getTrack1DiscretionaryData() throws JposException
    {
	if(m_parser.getTrack1DiscretionaryData()==null){
		if(m_bemptytrackformat)
		{
			VFLog.log(m_method, 5,"Returning Track1DiscretionaryData as empty string as emptytrackformat is set ");
			return "".getBytes();
		}else
			VFLog.log(m_method, 5,"Returning Track1DiscretionaryData as NULL");
	}
   return m_parser.getTrack1DiscretionaryData();
    }

	public byte[] getTrack2Data() throws JposException
    {
	if(m_parser.getTrack2Data()==null){
	if(m_bemptytrackformat)
		{
			VFLog.log(m_method, 5,"Returning Track2 as empty string as emptytrackformat is set ");
			return "".getBytes();
		}else
			VFLog.log(m_method, 5,"Returning Track2 as NULL ");
	}
	return m_parser.getTrack2Data();
    }

    public byte [] getTrack2DiscretionaryData() throws JposException
    {
	
    if(m_parser.getTrack2DiscretionaryData()==null){
	if(m_bemptytrackformat)
		{
			VFLog.log(m_method, 5,"Returning Track2DiscretionaryData as empty string as emptytrackformat is set ");
			return "".getBytes();
		}else
			VFLog.log(m_method, 5,"Returning Track2DiscretionaryData as NULL ");
	}
	return m_parser.getTrack2DiscretionaryData();
    }
    
    public byte [] getTrack3Data() throws JposException
    {
	if(m_parser.getTrack3Data()==null){
	if(m_bemptytrackformat)
		{
			VFLog.log(m_method, 5,"Returning Track3 as empty string as emptytrackformat is set ");
			return "".getBytes();
		}else
			VFLog.log(m_method, 5,"Returning Track3 as NULL ");
	}
   return m_parser.getTrack3Data();
    }

    public byte [] getTrack4Data() throws JposException
    {
	   if(m_parser.getTrack4Data()==null){
	if(m_bemptytrackformat)
	{
	VFLog.log(m_method, 5,"Returning Track4 as empty string as emptytrackformat is set "); return "".getBytes();
	}else
	VFLog.log(m_method, 5,"Returning Track4 as NULL ");
	}
    return m_parser.getTrack4Data();
    }

    public byte [] getCardAuthenticationData() throws JposException
    {
	byte[] b = null;  
	try {
	    b = m_parser.getCardAuthenticationData();
	    if (b!=null)
	    {
		return b;
	    } 
	    String possibleNull = "null";    
	    b = possibleNull.getBytes();    
	    return b;
	} 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to getCardAuthenticationData");
	    }

    }

    public int getCardAuthenticationDataLength() throws JposException
    {
	try 
	    {
		return m_parser.getCardAuthenticationDataLength();
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to getCardAuthenticationDataLength");
	    }
    }

    public byte [] getTrack1EncryptedData() throws JposException
    {
	byte[] result = m_parser.getTrack1EncryptedData();
	if(result==null){
		if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5,"Returning Encrypted Track1 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}else
				VFLog.log(m_method, 5,"Returning Encrypted Track1 as NULL");
		}
	return result;
    }
    
    public void enableNFC( boolean value) throws JposException {
  		String nfc_enble_Disable_cmd;
  		if(value == true){
  			 nfc_enble_Disable_cmd = "XNFC<FS>1";
  		}else{
  			 nfc_enble_Disable_cmd = "XNFC<FS>0";
  		}
    	try 
		{	VFLog.log(m_method, 0,"Enabling/Disabling  NFC");
			sendDeviceCommand(Ascii.UnBracket(nfc_enble_Disable_cmd));
		} 
			catch (Exception e) 
		{
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	} 
	 
    public void getNFCData(String str1) throws JposException 
    {
    nfc_data_cleared = false;
    Boolean nfcWait = false;
    strnfcdata.delete(0, strnfcdata.length());
    String nfc_data_minus_timeout = "XNFCGETDATA<FS>";
	nfc_data_minus_timeout += str1;
	nfc_data_minus_timeout = Ascii.UnBracket(nfc_data_minus_timeout);
	m_bnfc_lastpkt = false;
	nfcDataLength = 0;
	long time1= System.currentTimeMillis();

	try {
		sendDeviceCommand(nfc_data_minus_timeout);
	} catch (Exception e) {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	}
	if (m_jposEntry.hasPropertyWithName("NFCWAIT")) {
		nfcWait = (Boolean)m_jposEntry.getPropertyValue("NFCWAIT");
	} 
	
	if(!nfcWait){
		// poll until the last NFC packet arrives or the timeout expires
		while(!m_bnfc_lastpkt && System.currentTimeMillis() - time1 < Integer.parseInt(m_lnfctimeout)){
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		    if (!m_bnfc_lastpkt){
		    	throw new JposException(JPOS_E_FAILURE,"NFC TIMED OUT");
		    }
	}
	    	
	    }
	    
	 public int getTrack1EncryptedDataLength() throws JposException
    {
	try 
	    {
		return m_parser.getEncryptedTrack1Length();
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to get Encrypted Length.");
	    }
    } 
    
    public byte [] getTrack2EncryptedData() throws JposException
    {
	 byte[] result = m_parser.getTrack2EncryptedData();
	 if(result==null){
		if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5,"Returning Encripted Track2 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}else
				VFLog.log(m_method, 5,"Returning Encrypted Track2 as NULL");
		} 
	 return result; 
	}
	
	public int getTrack2EncryptedDataLength() throws JposException
    {
	try 
	    {
		return m_parser.getEncryptedTrack2Length();
	    } 
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to get Encrypted Data Length.");
	    }
    } 

    public String getCardDataSource() throws JposException
    {
	if (m_parser.getCardDataSource()==null){
		if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5,"Returning CardDataSource as empty string as emptytrackformat is set ");
				return "";
			}else
				VFLog.log(m_method, 5,"Returning CardDataSource as NULL ");
		}
		
	return m_parser.getCardDataSource();
    }

    public void clearText() throws JposException
    { 	
	boolean ok = okToProceed( CHKLVL_FULL );
	if (!ok)
	    {
		throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }
	    byte [] clr = {(byte) 0x5A,(byte) 0x32,(byte) 0x1A};
	    try 
	    {
		sendDeviceCommand(new String(clr));
		return;
	    } 
	    catch (Exception e) 
	    {
			throw new JposException(JPOS_E_FAILURE,"Unable to write to device.");
	    }

    }

private static String pad( String s, int size, char pad, boolean left )
{
	if ( s.length() >= size )
	{
		return s;
	}

	StringBuffer sb = new StringBuffer(s);

	// String len
	int len = sb.length();

	if ( size > 0 && size > len )
	{
		for( int i = 0; i <= size; i++ )
		{
			if( left )
			{
				if( i < (size - len) )
				{
					sb.insert( 0, pad );
				}
			}
			else
			{
				if( i > len )
				{
					sb.append( pad );
				}
			}
		}
		return sb.toString();
	} else {
		return sb.toString();
	}
}

void sendFile( String strFName )
{
	int[] jposTimeout = new int[1];
	jposTimeout[0] = 1;

	String strFileName = null;

	File f = null;
	String strProp = null;

	try {
	    strFileName = strFName+".FRM";
		if( strFileName.length()<=0 )
		{
			VFLog.log("LineDisplayTest", 2, "sendFile - no filename specified!");
			return;
		}
		VFLog.log("LineDisplayTest", 2, "sendFile - strFileName="+strFileName);
		
		f = new File(strFileName);
		VFLog.log("LineDisplayTest", 2, "sendFile - File: "+f.getAbsoluteFile());
		m_fis = new FileInputStream(f);
		m_bis = new BufferedInputStream( m_fis );
		m_dis = new DataInputStream( m_bis );
		m_lFileSize = f.length();
		m_baFileData = new byte[(int)m_lFileSize];
		m_dis.readFully( m_baFileData, 0, (int)m_lFileSize );
		m_iBytesSent = 0;
		m_iSeqNum = 0;

		// get block size
		strProp = (String)cboSFLBlockSizes.getSelectedItem();
		m_iBlockSize = Integer.parseInt( strProp );
		strProp = pad( strProp, 4, '0', true );

		// send SFL
		directIO( 100, jposTimeout, Ascii.UnBracket( "SFL<FS>" + strFileName + "<FS>" + m_lFileSize + "<FS>" + strProp + "<FS>1" ) );

	} catch( JposException e1 ) {
		// ignore
		;
	} catch( IOException e2 ) {
		System.out.println("sendFile - error: "+e2.getMessage());
	}
}


	public boolean getDataEventEnabled() throws JposException {
		return m_bDataEventEnabled;
	}
	
	public void setDataEventEnabled(boolean b) throws JposException {
	    m_bDataEventEnabled = b;
	    if(m_bDataEventEnabled)
		m_eventThread.setEvent(401);
	    VFLog.log(m_method, 4, "DataEventEnabled is set");
	}

	public int getMaximumX() throws JposException
	{
		return m_maximumX;
	}
	public int getMaximumY() throws JposException
	{
		return m_maximumY;
	}

	public Point [] getPointArray() throws JposException
	{
		return m_points;
	}

	public byte [] getRawData() throws JposException
	{
		return m_rawData;
	}

	//
	// Real-time capture: number of points received.
	// Otherwise: total signature bytes, once all of them have arrived.
	//

	public int getSignaturePointCount() throws JposException
	{
		if( realTimeData ){
			
			return realTimeBytes/4;
		
		}else if (m_nTotalSigBytes == m_nAccumSigBytes){
			
			return m_nTotalSigBytes;
		
		}else {
			
			return 0;
			
		}
	}
	public void resetSignaturePointCount() throws JposException
	{
		m_nAccumSigBytes = 0;
		m_nTotalSigBytes = 0;
		m_imageType = "";
		realTimeBytes=0;
		m_rawData = null;
	}
	//
	// Sends the signature capture setup (S03, S04, optional form) and S00 as one batch.
	//
	public void beginSignatureCapture() throws JposException
	{
		okToProceed( CHKLVL_ENABLED );

		final int maxSize = 5;
		String [] cmds = new String [maxSize];

		m_points = null;
		m_rawData = null;

		String strStartTimeout = "";
		String strDoneTimeout = "";
		String strDoneKey = "";
		String strAbortKey = "";
		String strDisplayMode = "";
		String strSaveMode = "";
		String strCmd = null;
		String sigCapForm = "";
		String strEndian = "";
		String strResolution = "";
		String strStartX = "";
		String strStartY = "";
		String strEndX = "";
		String strEndY = "";
		String strClear = "";

		int nNext=0;

		for( int i = 0; i < cmds.length; i++ )
		        cmds[i] = "";

		clearMSRRequest();

		/* Pull properties from JPOS.XML */
		JposEntry jEntry = m_jposEntry;
		String strLogName = (String)jEntry.getPropertyValue("logicalName");
		String strType = (String)jEntry.getPropertyValue("serviceType");

		if (strLogName != null && strLogName.compareTo("") != 0 &&
		    strType != null && strType.compareTo("") != 0 &&
		    strType.compareToIgnoreCase(PropertiesAdmin.VFFORMSERVICE) == 0)
		{
			strStartTimeout = (String)jEntry.getPropertyValue("signatureStartTimeout");
			strDoneTimeout = (String)jEntry.getPropertyValue("signatureDoneTimeout");
			strDoneKey = (String)jEntry.getPropertyValue("signatureDoneKey");
			strAbortKey = (String)jEntry.getPropertyValue("signatureAbortKey");
			strDisplayMode = (String)jEntry.getPropertyValue("signatureDisplayMode");
			strSaveMode = (String)jEntry.getPropertyValue("signatureSaveMode");
			sigCapForm = (String)jEntry.getPropertyValue("SIGCAP_FORM");
			
			strEndian = (String)jEntry.getPropertyValue("Endian"); 
			strResolution=(String)jEntry.getPropertyValue("SigResolution");
			strStartX=(String)jEntry.getPropertyValue("StartX");
			strStartY=(String)jEntry.getPropertyValue("StartY");
			strEndY=(String)jEntry.getPropertyValue("EndY");
			strEndX=(String)jEntry.getPropertyValue("EndX");
			strClear=(String)jEntry.getPropertyValue("ClearAreaFlag");
		}

		// S03 capture parameters
		if (strStartTimeout != null && strDoneTimeout != null &&
		    strDisplayMode != null && strEndian != null &&
		    strResolution != null && strSaveMode != null)
		{
			if(realTimeDataEnabled){
				strSaveMode = "R";
			}

			strCmd = "S03" + strStartTimeout + strDoneTimeout + strDisplayMode + strEndian +
			         strResolution + strSaveMode + "0";
			try
			{
				cmds[nNext]+=strCmd;
				nNext++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// S04 capture area
		if(strStartX!= null && strStartY != null && strEndX != null && strEndY != null 
		   && strClear!= null)
		{
			strCmd = "S04" + strStartX + strStartY + strEndX + strEndY + strClear;
			try
			{
				cmds[nNext]+=strCmd;
				nNext++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if(sigCapForm!= null && !sigCapForm.equals("") )
		{
			strCmd = Ascii.UnBracket("XIFM<FS>"+sigCapForm+"<FS>1");
			try
			{
				cmds[nNext]+=strCmd;
				nNext++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			strCmd = Ascii.UnBracket("XSFM<FS>1");
			try
			{
				cmds[nNext]+=strCmd;
				nNext++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// S00 starts the capture
		strCmd = "S00";
		cmds[nNext]+=strCmd;
		nNext++;
		VFLog.log(m_method, 2, "GetSignature " + strCmd);
		
		try
			{
				String strBatchCmd = "";
				for(int mCount=0;mCount<nNext;mCount++){
				strBatchCmd+=cmds[mCount]+"<RS>";
				}
			batchMessages(strBatchCmd, cmds);
			}
			catch (JposException je)
			{
				throw je;
			}
			catch (Exception e)
			{
				throw new JposException(JPOS_E_FAILURE,"An exception occured while attempting to communicate with device.",e);
			}
			finally
			{
				m_nAccumSigBytes = 0; // reset values for subsequent get calls
		        }
	}

	private boolean sigHeaderEvent(byte [] headerData)
	{
		boolean continueProcessing = true;

		try
		{
			resetSignaturePointCount();
		}
		catch(JposException e)
		{
			VFLog.log(m_method, 0, "headerEvent - headerData: ", headerData);
		}

		if( SO1_HEADER_SIZE > headerData.length )
		{
			m_nTotalSigBytes = 0;
			return false;
		}

		VFLog.log(m_method, 2, "headerEvent - headerData: ", headerData);
		
		
		String strNumBytes = new String(headerData, 0, 5);
			
		if(strNumBytes.equals("RTCAP")){
			realTimeData = true;
			m_imageType = "0";
			VFLog.log(m_method, 2, "RTCAP SIGNATURE");
			m_nTotalSigBytes = 0;
			return true;
		}else{
			realTimeData = false;
			try
			{
				m_nTotalSigBytes = Integer.parseInt(strNumBytes);
			}
			catch (NumberFormatException e)
			{
				m_nTotalSigBytes = 0;
				return false;
			}
			m_imageType = new String(headerData, 9, 1);
			if( m_nTotalSigBytes <= 0 )
			{
				m_nTotalSigBytes = 0;
				return false;
			}
			m_rawData = new byte[m_nTotalSigBytes];

		
		}
		return continueProcessing;
	}

	private boolean sigDataEvent(byte [] sigData)
	{
		boolean continueProcessing = true;
		
		if( (0 == m_nTotalSigBytes) && !realTimeData )
			return true;
		
		if( null == sigData || sigData.length < 5 )
			return false;
		
		String strEndgroup = new String(sigData, 0, 1);
		String strSize = new String(sigData, 1, 4);
		int nSize;
		try
		{
			nSize = Integer.parseInt(strSize);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		if( nSize < 0 || nSize > sigData.length - 5 )
			return false;
		
		if(realTimeData){
			m_rawData = new byte [nSize];
			realTimeBytes=nSize;
			VFLog.log(m_method, 2, "realTime SigData Event");
		}
		
		if( null != m_rawData && (m_nAccumSigBytes < 0 || nSize > m_rawData.length - m_nAccumSigBytes) )
			return false;
		
		if( (0 != nSize && null != sigData && null != m_rawData) || realTimeData )
		{
			System.arraycopy(sigData, 5, m_rawData, m_nAccumSigBytes, nSize);
			if(!realTimeData){
				m_nAccumSigBytes += nSize;
			}

			VFLog.log(m_method, 2, "sigDataEvent - sigData: ", sigData);
			VFLog.log(m_method, 2, "sigDataEvent - m_rawData: ", m_rawData);

			if(realTimeData){
				RouterMessage rm = new RouterMessage();
				if( 0 == strEndgroup.compareToIgnoreCase("N")){
					VFLog.log(m_method, 2, "finished real time");
					continueProcessing=true;
					dataEventStatus=3;
					realTimeBytes=4;
					m_points=new Point[0];
				
				}else if(0 == strEndgroup.compareToIgnoreCase("c")){
					continueProcessing=true;
					dataEventStatus=2;
					realTimeBytes=4;
					m_points=new Point[0];
				}else {
					if( !convertRealData() )
					{
						continueProcessing = false;
					} else {
						if( 0 == strEndgroup.compareToIgnoreCase("Y") ){
							rm.setValue("MSGTYPE", (new Integer(111)));
							rm.setValue("BINARYDATA", m_rawData);
							VFLog.log(m_method, 2,"sigDataEvent - realData: ", m_rawData);							
						}
					}
				}
			}
			else if( 0 == strEndgroup.compareToIgnoreCase("N") )
			{
				if( m_nAccumSigBytes != m_nTotalSigBytes)
					continueProcessing = false;
				else if( 10 <= m_rawData.length && convertRawData() )
			 	{	
				        try
				        {
				            setDataEventEnabled(true);
				        }
				        catch (Exception ex)
				        {
							VFLog.log(m_method, 5, "Unable to setDataEventEnabled(true).");
				        }
				        
					RouterMessage rm = new RouterMessage();

					rm.setValue("MSGTYPE", (new Integer(111)));
					rm.setValue("BINARYDATA", m_rawData);
					VFLog.log(m_method, 2,"sigDataEvent - m_rawData: ", m_rawData);
				} else {
					continueProcessing = false;
				}
			}
			else if( m_nAccumSigBytes >= m_nTotalSigBytes )
				continueProcessing = false;
		
		} else {
			continueProcessing = false;
		}

		return continueProcessing;
		}


		private boolean convertRealData()
	{
		boolean continueProcessing = true;

		if (VFLog.logNeeded(m_method, 0))
		{
			String rData = "*** m_rawData: " + (new String(Ascii.byteArrayToHexString(m_rawData, true)));
			VFLog.log(m_method, 0, rData);
		}

		ByteArrayInputStream raw2bs = new ByteArrayInputStream(m_rawData);
		DataInputStream raw2ds = new DataInputStream(raw2bs);

		try
		{
			
			VFLog.log(m_method, 0, "convertRealData - TotalPoints = " + realTimeBytes);
			m_points = new Point [realTimeBytes/4];
			String xy = new String();

			for(int i=0; i < (realTimeBytes/4); i++)
			{
				Point xyPoint = new Point(raw2ds.readShort(), raw2ds.readShort());
				m_points[i] = xyPoint;
				if( VFLog.logNeeded(m_method, 0) )
				{
					Integer x = new Integer(xyPoint.x);
					Integer y = new Integer(xyPoint.y);
					xy += x.toString() + "," + y.toString() + ":";
				}
			}

			VFLog.log(m_method, 2, "convertRawData - read all points");
			VFLog.log(m_method, 0, "convertRawData - Points follow:\r\n" + xy);

			raw2bs.close();
			raw2ds.close();
			raw2ds = null;
		}
		catch (IOException e1)
		{
			m_points = null;
			continueProcessing = false;

			VFLog.log(m_method, 5, "Exception occurred while parsing raw sig data.", e1);
		}

		return continueProcessing;
	}


	private boolean convertRawData()
	{
		boolean continueProcessing = true;
		DataInputStream raw2ds = null;

		try
		{
			if(0 != Integer.parseInt(m_imageType))
			{
				m_points = null;
			} else {

				if (VFLog.logNeeded(m_method, 0))
				{
					String rData = "*** m_rawData: " + (new String(Ascii.byteArrayToHexString(m_rawData, true)));
					VFLog.log(m_method, 0, rData);
				}

				ByteArrayInputStream raw2bs = new ByteArrayInputStream(m_rawData);
				raw2ds = new DataInputStream(raw2bs);

				try
				{
					byte [] ba_vfisig = new byte[8];
					raw2ds.readFully(ba_vfisig, 0, ba_vfisig.length);

					String s_vfisig = new String(ba_vfisig, 0, ba_vfisig.length);

					if( (0 != s_vfisig.compareTo(VF_SIG_HEADER)) && !realTimeData)
					{
						continueProcessing = false;
					} else {
						short TotalPoints = raw2ds.readShort();

						VFLog.log(m_method, 0, "convertRawData - TotalPoints = " + TotalPoints);
						if( TotalPoints < 0 )
						{
							throw new IOException("Invalid point count: " + TotalPoints);
						}
						m_points = new Point [TotalPoints];
						String xy = new String();

						for(int i=0; i < TotalPoints; i++)
						{
							Point xyPoint = new Point(raw2ds.readShort(), raw2ds.readShort());
							m_points[i] = xyPoint;
							if( VFLog.logNeeded(m_method, 0) )
							{
								Integer x = new Integer(xyPoint.x);
								Integer y = new Integer(xyPoint.y);
								xy += x.toString() + "," + y.toString() + ":";
							}
						}

						VFLog.log(m_method, 2, "convertRawData - read all points");
						VFLog.log(m_method, 0, "convertRawData - Points follow:\r\n" + xy);
					}

					raw2bs.close();
					raw2ds.close();

					raw2ds = null;
				}
				catch (IOException e1)
				{
					m_points = null;
					continueProcessing = false;

					VFLog.log(m_method, 5, "Exception occurred while parsing raw sig data.", e1);
				}
			}
		}
		finally
		{
			raw2ds = null;
		}

		return continueProcessing;
	}


	public void clearDevice()
	{
		m_PIN = null;  
		m_KSN = null;  
		m_track1data = null;
		m_track2data = null;
		m_track3data = null;
		m_track4data = null;
	}


	public void directIO(int command,
			     int[] pData,
			     Object pString) throws JposException {
	    if (((String)pString == null))
		throw new JposException(JPOS_E_FAILURE,
					"directIO: invalid parameter(s): command=" +
					"[" +command +"], "+ "data[0]=" + "[" +
					pData[0] + "], " + "object =" + "[" +
					pString +"]");
		okToProceed( CHKLVL_ENABLED );
	    super.directIO(command, pData, pString);
	}	    


	public void setxdldflag(boolean b)
	{
		String method="m_method";

		if(b)
		{
			VFLog.log(method,0,"Setting flag for sending reconnect message");
			RouterMessage rm = new RouterMessage();
			rm.setValue("PROTOCOL", m_protocolClassName);
			rm.setValue("JPOSENTRY", getJposEntry());
			rm.setValue("MSGTYPE", (new Integer(52)));
			byte[] bExt = m_messageComposer.serialize(rm);
			try
			{
				m_dos.write(bExt);
				m_deviceState.setDeviceState(2);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}

	}
	public void handleEvent(RouterMessage rm)
	{
		m_deviceState.releaseActiveListener(m_nListenerID);

		// first try to get the string data, then the binary data
		String str = (String)rm.getValue("STRINGDATA");
		byte[] data = null;
		if (null != str)
		{
			data = str.getBytes();
		} else {
			data = (byte[])rm.getValue("BINARYDATA");
			if (null == data)
			{
				VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
				return;
			}
		}

		String message = Ascii.unBracketData(Ascii.FormatBinaryData(data));

		boolean keepListening = processResponse(message);

		if( keepListening )
		{
			VFLog.log(m_method, 0,"Inside HandleEvent");
		    m_waitResponseEvent.setEvent(403);
		}
		else
		{
			RouterMessage evtRM = new RouterMessage();
			evtRM.setValue("MSGTYPE", (new Integer(111)));
			evtRM.setValue("BINARYDATA", data);
			if (updateEventQueue(evtRM) )
				m_nDataCount++;
		   		try
		        {
		            setDataEventEnabled(true);
		        }
		        catch (Exception ex)
		        {
					VFLog.log(m_method, 5, "Unable to setDataEventEnabled(true).");
		        }																																			
	     }
	   
	    }
	
	    public void FireDataEvent(RouterMessage rm)
    {
    	BaseControl source = (BaseControl)m_coCallback.getEventSource();
    	m_nDataCount --;
    	byte[] data = (byte[])(byte[])rm.getValue("BINARYDATA");
	if( data!=null )
	    {
	    	VFLog.log(m_method, 2, "FireDataEvent called");
		    parseFormResponse(data);
	    }
	    
    }
    
    public void FireDirectIOEvent(RouterMessage rm)
    {
    	BaseControl source = (BaseControl)m_coCallback.getEventSource();
    	m_nDataCount --;
    	byte[] data = (byte[])(byte[])rm.getValue("BINARYDATA");
	VFLog.log(m_method, 2, "Firing DirectIO event from Form object");
	DirectIOEvent dioe = new DirectIOEvent(source, 1, 0,  data);
	
	m_coCallback.fireDirectIOEvent(dioe);
    }

    public void FireStatusUpdateEvent(RouterMessage rm)
    {
    } 
    
    private void parseFormResponse(byte[] strvaluea)
    {
    	byte[] scanEvtCode = {0x1c};					
	String result = new String(strvaluea);
	String strSeparator = new String(scanEvtCode);

 	int eventStatus=0;
 	boolean sendToApp = false;
 	dataEventStatus=1;
 	
 	if (null == strvaluea)
 	{
			VFLog.log(m_method, 5, m_deviceServiceDescription +
		      " received a FireDataEvent with null data.");
	return;
 	}
 	
 	String strRSPData = Ascii.unBracketData(Ascii.FormatBinaryData(strvaluea));


	    m_bFormEvent=false;
	    m_bMsgBox = false;

			byte[] b = {0x1c};
			String [] strTemp = splitString(strRSPData, new String(b));

if (m_bgetScreenShot == true)
    handleXPNG(strvaluea, strRSPData);
	
    if(m_bGetFile == true)
    	handleGetFile(strvaluea, strRSPData);

	if (strRSPData.startsWith("XNFC")){
		
		if (parseNFCResponse(strRSPData)){
			return;
		}
	}
	else
	{
	if (strRSPData.startsWith("XGCD"))
	{
		VFLog.log(m_method, 2, "XGCD Response Recieved");

		try{
			getPanNumber(strRSPData);
		}catch(JposException ex){

			ex.printStackTrace();

		}
	}
	if (strRSPData.startsWith("XBATCH"))
	{
		VFLog.log(m_method, 2, "XBATCH response received");
		m_bFormEvent=true;
	}
	if (strRSPData.startsWith("XEVT"))
	{
		VFLog.log(m_method, 2, "XEVT response received");
	    m_bFormEvent=true;
	    int nEvent=new Integer(strTemp[1]);
	    String strevntData="";
		int nTempLength=strTemp.length;
		for(int i=3;i<nTempLength;i++)
		{
					strevntData=strevntData+strTemp[i];
			if(i!=nTempLength-1)
				strevntData=strevntData+"<FS>";
		}
			m_strEventControlData=Ascii.unBracketData(strevntData);
	    switch(nEvent)
	    {
		case 0: //Keypad
		    VFLog.log(m_method, 4, "KeyPad Event");
		    int rValue = new Integer(strTemp[3]).intValue();
			m_nEventControlType=0;
			m_strEventControlID=strTemp[2];
			m_nKeyPadEvent=Integer.parseInt(strTemp[3]);
			m_strKeyPadEventValue=strTemp[4];
			m_hControlData.put("FORMKEYEVENT",strTemp[3]);
			m_hControlData.put("EVENTVALUE",strTemp[4]);
			break;
		case 2:
		case 8: //button/Animation
		    	VFLog.log(m_method, 2,"BUTTON/ANIMATION event");
			m_nEventControlType=nEvent;
		    m_strEventControlID=strTemp[2];
			break;
		case 6: //Checkbox  
			m_nEventControlType=6;
		    m_strEventControlID=strTemp[2];
			m_bCBSelectedState=Boolean.valueOf(strTemp[3]).booleanValue();
		    m_hControlData.put("SELECTEDSTATE",strTemp[3]);
			 break;    
		default:
			try{
				m_nEventControlType = nEvent;
 				m_strEventControlID=strTemp[2];
 			}catch(Exception e){
 				m_strEventControlID="-1";
 			}
 		
 		}
 }else if (strRSPData.startsWith("XMBX"))
	{
		m_bMsgBox = true;
	    m_nMsgBoxRetVal=new Integer(strTemp[1]);
	}
 else if (strRSPData.startsWith("XDLD"))
  {
	if(strRSPData.indexOf("SUCCESS")>=0)
	  {
 	   	 System.out.println("The XDLD Response : "+ strRSPData);
	 	 xdld_status = true;
	   }
   } 
 else
 {
	if(result.charAt(0)=='X') //XPRT,XFONT,XVAR
	{
		StringTokenizer st = new StringTokenizer(result, strSeparator , false) ;

		String token1 ="",RSPData = "";

		RSPData = (String)st.nextElement();

	VFLog.log(m_method, 0,m_deviceServiceDescription + " received a FireDataEvent with(0): "
		      + Ascii.FormatBinaryData(strvaluea));

		if(st.hasMoreElements()){
			token1 = (String)st.nextToken();

			VFLog.log(m_method, 0, m_deviceServiceDescription + " received a FireDataEvent with(1): "
		     		+ Ascii.FormatBinaryData(strvaluea));
		}

		/*  To check XIFL and XIFM responses and update formLoaded and
		    formInit booleans */

		if( RSPData.charAt(1)=='I' && RSPData.charAt(2)=='F')
		{
			if( RSPData.charAt(3)=='L' && token1.charAt(0) =='1')
				m_formLoaded=true;
			if( RSPData.charAt(3)=='M' && token1.charAt(0) == '1')
				m_formInit=true;
		}
		if( RSPData.charAt(1)=='S' && RSPData.charAt(2)=='F'&& RSPData.charAt(3)=='M' && token1.charAt(0) == '1')
			m_formShown=true;
	} 
		else if(result.charAt(0)=='7') //PADPin
		{
			if(result.charAt(2) == '.'){
			if(result.length() < 4){ // Handle Enter key press
				VFLog.log(m_method, 4, "Got Enetr in PINpad Data Event");					
				m_PIN = "";
				m_KSN = null;
			}
			else if(result.charAt(3) == 0x04){ // Handle EOT
					VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");					
					m_PIN = "";
					m_KSN = null;
					eventStatus = 1;
			}else if(result.charAt(3) == 0x05){ // Handle ENQ
					VFLog.log(m_method, 4, "Got Null Pin From PinPad");					
					m_PIN = "";
					m_KSN = null;
					eventStatus = 0;
				}
			else{
					if(result.charAt(1) == '1' ){
						m_PIN = result.substring(8);
						m_KSN = null;
					}
					else if(result.charAt(1) == '3' ){	
						int len = (result.length()-8);
						String pinandksn = result.substring(8);
						len = pinandksn.length()-16;
						m_PIN = pinandksn.substring(len, len+16);						
						m_KSN=pinandksn.substring(0, len);			
					}
			}					
			}
		}
		else if (result.charAt(0) == '8')
		{
			byte[] temp1 = new byte[strvaluea.length - 3];
			try {
				System.arraycopy(strvaluea, 3, temp1, 0, (strvaluea.length - 3));
			} catch (Exception e) {
			}
			try {
	 	 			 if ( m_jposEntry.hasPropertyWithName("RSA_ENCRYPT")
	 	 				&& ((String)m_jposEntry.getPropertyValue("RSA_ENCRYPT")).equals("1") )
	 	 			 {
	 	 				m_parser.m_bRSAEncrypt = true;
	 	 			 }
				m_parser.parseData(temp1, 7);
			} catch (JposException e) {
				System.out.println("Error Event Set");
				VFLog.log(m_method, 5, "Coouldnot Parse the Card ");
				m_bunabletoParse=true;
			}
			m_bCardRequest = false;
		}
		else if (result.charAt(0) == 'S') { // incoming signature data

		    if(result.charAt(2) == '1')
		    {
			byte [] tmpByte = new byte[strvaluea.length - 3];
			System.arraycopy(strvaluea, 3, tmpByte, 0, tmpByte.length);
			if( sigHeaderEvent(tmpByte) ) {
			    return;
			} else {
			    sendToApp = true;
			}
		    } else if( result.charAt(2) == '2' ) {
			byte [] tmpByte = new byte[strvaluea.length - 3];
			System.arraycopy(strvaluea, 3, tmpByte, 0, tmpByte.length);
			if( !sigDataEvent(tmpByte) ) {
			    sendToApp = true;
			}

			if( (m_nAccumSigBytes != m_nTotalSigBytes) && !realTimeData)
			    return;
		    }
		}

		else if(result.charAt(0)==4){
			VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");	
			eventStatus = 1;
		}
		else if(result.charAt(0)==5){
			VFLog.log(m_method, 4, "Got EOT in PINpad Data Event");						
			eventStatus = 0;
		}

	if( sendToApp )
	    {
		m_nState = 4;	  
	
		RouterMessage rm = new RouterMessage();
		rm.setValue("MSGTYPE", (new Integer(112)));
		rm.setValue("ERRORCODE", (new Integer(JPOS_E_FAILURE)));
		rm.setValue("ERRORCODEEX", (new Integer(114)));
		rm.setValue("ERRORLOCUS", (new Integer(2)));
		
		updateEventQueue(rm);
		FireErrorEvent(rm);
		return;
	    }
		if(m_bunabletoParse){
			m_parser.getExtendedErrorCode();
	          	RouterMessage rm = new RouterMessage();
		  	rm.setValue("MSGTYPE", (new Integer(112)));
		  	rm.setValue("EVENTSTATUS", (new Integer(1)));
		  	updateEventQueue(rm);
		  	FireErrorEvent(rm);
			return;
		}
		int eventStatuss =1;										
			if(eventStatus==1)							
			{								
				eventStatuss =2;
				dataEventStatus = eventStatuss;
				System.out.println("Setting CANCEL");
			}
			else
			{									
				eventStatuss=1;
				System.out.println("Setting SUCCESS");
			}							
			RouterMessage rm = new RouterMessage();				
			rm.setValue("MSGTYPE", (new Integer(111)));				
			rm.setValue("EVENTSTATUS", (new Integer(eventStatuss)));				
 }
	}
							
	    BaseControl source = (BaseControl)m_coCallback.getEventSource();

    	DataEvent de = new DataEvent(source, dataEventStatus);
    	m_coCallback.fireDataEvent(de);

    }

	private boolean parseNFCResponse(String strRSPData) {

		byte[] SepcharA = { 0x1c };
		String SepStr = new String(SepcharA);
		StringTokenizer strTokenChk = new StringTokenizer(strRSPData, SepStr,
				false);
		String subResult = null;
		String token = null;
		if (strTokenChk.hasMoreElements()) {
			token = (String) strTokenChk.nextElement();
		}

		token = (String) strTokenChk.nextElement();
		if (strTokenChk.hasMoreElements()) {
			String temp = (String) strTokenChk.nextElement();
			nfcDataLength = nfcDataLength + Integer.parseInt(temp);
		}
		if (token.equals("Y")) {
			subResult = strTokenChk.nextToken();
			strnfcdata.append(subResult);
			return true;
		} else {
			if(nfcDataLength != 0){
			subResult = strTokenChk.nextToken();
			strnfcdata.append(subResult);
			}
		}
		dataEventStatus = 7;
		m_bnfc_lastpkt=true;
		return false;
	}

	public String NFCData() {
		if (strnfcdata != null && strnfcdata.length() > 0)
			return strnfcdata.toString();
		else
			return null;
	}

	public void FireErrorEvent(RouterMessage rm) 
	{	BaseControl source;
		VFLog.log(m_method, 2,"Firing Error Event From MSR");
		source = (BaseControl)m_coCallback.getEventSource();

		Integer nErrorCodeInt = (Integer)rm.getValue("ERRORCODE");
		int nErrorCode = (null != nErrorCodeInt) ? nErrorCodeInt.intValue() : JPOS_E_FAILURE;
		Integer nErrorCodeExtInt = (Integer)rm.getValue("ERRORCODEEX");
		int nErrorCodeExt = (null != nErrorCodeExtInt) ? nErrorCodeExtInt.intValue(): 114;
		Integer nErrorLocusInt = (Integer)rm.getValue("ERRORLOCUS");
		int nErrorLocus = (null != nErrorLocusInt) ? nErrorLocusInt.intValue() : 2;
		int nErrorResponse = 0;
		// input locus: clear, otherwise continue input
		if (2 == nErrorLocus)
		{
			nErrorResponse = 12;
		} else {
			nErrorResponse = 13;
		}

		ErrorEvent ee = new ErrorEvent(source, nErrorCode,
		    nErrorCodeExt, nErrorLocus, nErrorResponse);
		m_coCallback.fireErrorEvent(ee);
	
		if (3 != nErrorLocus
			|| 13 != ee.getErrorResponse())
		{
			m_nState = 2;		
	    	    m_bunabletoParse=false;
		}
	}
    
    public void FireOutputCompleteEvent(RouterMessage rm) 
    {
    }
	       
    public void checkHealth(int nLevel) throws JposException {
	    super.checkHealth("XCHKHLTH", false);
  }
  
    public Hashtable getControlData() throws JposException
    {
    	return m_hControlData;
    }
    public String getEventControlID() throws JposException
    {
    	return m_strEventControlID;
    }
    public String getControlID() throws JposException
    {
    	return m_strEventControlID;
    }
    public String getEventControlData() throws JposException
    {
    	return m_strEventControlData;
    }
    public int getEventControlType() throws JposException
    {
    	return m_nEventControlType;
    }
    public int getControlType() throws JposException
    {
    	return m_nEventControlType;
    }
    public boolean getFormEvent() throws JposException
    {
    	return m_bFormEvent;
    }
    public boolean getCBSelectedState() throws JposException
    {
    	return m_bCBSelectedState;
    }
    public int getKeyPadEvent() throws JposException
    {
    	return m_nKeyPadEvent;
    }
    public String getKeyPadEventValue() throws JposException
    {
    	return m_strKeyPadEventValue;
    }
	
    public void addListBoxItem (
        int listId, int index, String text, boolean selected) throws JposException
    {
    	String str="<FS>";
    	String strTemp="0";
    	String strCmd="XALI"+str;
    	strCmd+=(String.valueOf(listId)+str);    	
    	strCmd+=String.valueOf(index)+str;
    	strCmd+=text+str;
    	if(selected==true)
    		strTemp="1";
    	else
    		strTemp="0";
    	strCmd+=strTemp;
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"addListBoxItem failed");			    
			    }
			strTemp=(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"addListBoxItem failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"addListBoxItem failed");		
		}
    	
    }
    public void addTextBoxText(int textBoxId, String text) throws JposException 
    {
    	String str="<FS>";
    	String strCmd="XATT"+str;
    	 strCmd +=(String.valueOf(textBoxId)+str);    	
    	 strCmd+=text;
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"addTextBoxText failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"addTextBoxText failed");
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"addTextBoxText failed");		
		}
    }
    
    public void changeFontFile(String fontFile) throws JposException
    {
    }
    
    public void clearListBox(int listId) throws JposException
    {
    	String strCmd="XCLB<FS>" + String.valueOf(listId);
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"clearListBox failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"clearListBox failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"clearListBox failed");		
		}
    }
	
    public void clearTextBoxText(int textBoxId) throws JposException 
    {
    	String strCmd="XCTT<FS>" + String.valueOf(textBoxId);
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"clearTextBoxText failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"clearTextBoxText failed");
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"clearTextBoxText failed");		
		}
    }

    public void displayImageAt(int x, int y, String fileName) throws JposException
    {
    	String strCmd="XDIA<FS>" + String.valueOf(x);
    	strCmd +="<FS>"+String.valueOf(y);
    	strCmd +="<FS>"+fileName;
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"displayImageAt failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"displayImageAt failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"displayImageAt failed");		
		}    	
    }
    public void displayText(int[] textBoxId, int[] justify, int fontId,
	int textAttrubutes, int timeOut, String text, int color, String fileName) throws JposException
    {
		String strCmd="XDTX<FS>",strColorvalue="E4E1AE|000000|FF0000";
		
		JposEntry jEntry = m_jposEntry;
		String logicalName = (String) jEntry.getPropertyValue("logicalName");
		String sServType = (String) jEntry.getPropertyValue("serviceType");
		if (logicalName != null && logicalName.compareTo("") != 0 &&
		    sServType != null && sServType.compareTo("") != 0 &&
		    sServType.compareToIgnoreCase(PropertiesAdmin.VFFORMSERVICE) == 0){
		    	
			    m_strXDTXResp = (String)jEntry.getPropertyValue("XDTXResp");
				if( m_strXDTXResp == null || m_strXDTXResp.equals("") )
			    		m_strXDTXResp = "1";

				String strColorPRT=(String)jEntry.getPropertyValue("ColorOptions");
				if (strColorPRT != null && strColorPRT.length()>= 1)
				strColorvalue=strColorPRT;
		}
	  try {
		strCmd +=String.valueOf(textBoxId[0]);
		strCmd +="<FS>";
		strCmd +=String.valueOf(justify[0]);
		strCmd +="<FS>";
    	strCmd +=String.valueOf(fontId);
    	strCmd +="<FS>";
    	strCmd +=String.valueOf(textAttrubutes);
    	strCmd +="<FS>";
    	strCmd +=String.valueOf(timeOut);
    	strCmd +="<FS>";
    	strCmd +=text;
    	strCmd +="<FS>";
    	strCmd +=String.valueOf(color);
    	strCmd +="<FS>";
    	strCmd +=fileName;
    	strCmd +="<FS>";
    	strCmd +=strColorvalue;
    	strCmd = Ascii.UnBracket(strCmd);
  		m_hResponseData.clear();

    	try 
		{
	    	if(m_strXDTXResp.equals("0"))
	    	{
			System.out.println("Send Device command");
	    		sendDeviceCommand(strCmd);
	    		VFLog.log(m_method, 4,"XDTX Response Not expected Will not wait");
			return;
	    	}
	    	else
	    	{
		    	sendAndWaitForResponse(strCmd);
		    }
		}
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"Unable to write to device.",e);		
		}

		String strTemp =(String)m_hResponseData.get(0);

		if(strTemp.equals("1"))
		{
			strTemp =(String)m_hResponseData.get(1);
			textBoxId[0] = new Integer(strTemp);
			strTemp =(String)m_hResponseData.get(2);
			justify[0] = new Integer(strTemp);
			return ;
		}
		else
			throw new JposException(JPOS_E_FAILURE,"displayImageAt failed");
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"displayText failed");		
		}
    }
    
    public void getBitmap(int fontId, int height, int width, int alignment) throws JposException
    {
    }
    
    public void getInputData(String[] textRead) throws JposException
    {
    	String strCmd= "";
    	strCmd="XGID";
    	try 
		{	
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"getInputData failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			{
				int objsize=m_hResponseData.size();
				String[] str = new String[objsize-1];
				for (int i=1;i<objsize;i++)
					str[i-1] =(String)m_hResponseData.get(i);
				System.arraycopy(str, 0, textRead, 0, Math.min(str.length, textRead.length));
			}
			else
				throw new JposException(JPOS_E_FAILURE,"getInputData failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"getInputData failed");		
		}
    }
    
    public void getListBoxItem(int listId, int index, String[] item) throws JposException
    {
    	String strCmd= "XGLI";
    	strCmd+= "<FS>";
    	strCmd+=String.valueOf(listId);
    	strCmd+= "<FS>";
    	strCmd+=String.valueOf(index); 
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"getListBoxItem failed");			    
			    }
			    item[0] =(String)m_hResponseData.get(0);
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"displayImageAt failed");		
		}
    }
    
    public void getListBoxItemCount(int listId, int[] count) throws JposException
    {
    	String strCmd= "XGLC";
    	strCmd+= "<FS>";
    	strCmd+=String.valueOf(listId);
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"getListBoxItemCount failed");			    
			    }
			    String strTemp= (String)m_hResponseData.get(0);
			    count[0] = new Integer(strTemp);
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"getListBoxItemCount failed");		
		}    	
    }
    
    public void getListBoxSelectedItem(int listId, int[] index) throws JposException
    {
    	String strCmd= "XGLS";
    	strCmd+= "<FS>";
    	strCmd+=String.valueOf(listId);
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"getListBoxItemCount failed");			    
			    }
			String strTemp= (String)m_hResponseData.get(0);
			index[0] = new Integer(strTemp);
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"getListBoxItemCount failed");		
		}
    	
    }
    
    public void getLoadedForm(String[] formName) throws JposException
    {
		String strCmd="XGLF";
		try 
		{
		m_hResponseData.clear();
		boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"getLoadedForm failed");			    
			}
			formName[0] =(String)m_hResponseData.get(0);
		}
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"getLoadedForm failed");		
		}
	}
	
    public void getPINEx(String pan, String amt, int minLen, int maxLen, boolean enableEvent) 
	throws JposException
    {

		// The pan may carry the prompts and the delimiter:
		// PAN<FS>Prompt1<FS>Prompt2<FS>Prompt3<FS>pdelimiter
		String strCmd="Z62.", defPrompt1 = "ENTER PIN...", defPrompt2 = "PROCESSING...", defPrompt3 = "PLEASE WAIT...";
		char pdelimiter = '1';
		String strPan = pan;
		int index=-1, index1=-1, index2=-1, index3=-1;

		index = pan.indexOf(0x1C);
				
		if(index != -1)
		{
			try
			{
				strPan = pan.substring(0, index);
				index++; //skip the <FS> character
				index1 = pan.indexOf(0x1C,index);
							
				if(index1 != -1)
				{
					VFLog.log(m_method, 4,"Extracting prompt1index1 = "+(new Integer(index1)).toString());
					defPrompt1 = pan.substring(index, index1);
					index1++;
								
					index2 = pan.indexOf(0x1C,index1);
								
					if(index2 != -1)
					{
						VFLog.log(m_method, 4,"Extracting prompt2index = "+(new Integer(index2)).toString());
						defPrompt2 = pan.substring(index1, index2);
						index2++;

						index3 = pan.indexOf(0x1C,index2);
								
						if(index3 != -1)
						{
							defPrompt3 = pan.substring(index2, index3);
							VFLog.log(m_method, 4,"Extracting prompt3index1 = "+(new Integer(index3)).toString());
							index3++;
							pdelimiter = pan.charAt(index3);
						}
					}
				}
			}
			catch(IndexOutOfBoundsException e)
			{
				VFLog.log(m_method, 4,e.toString());
			}
		}
		
		//process pan
  		strCmd=	strCmd+ strPan;
		strCmd=	strCmd+"<FS>";

		   //add amount
		   strCmd=strCmd+ amt;
		   
		   	String strMinLen = new Integer(minLen).toString();
   			while(strMinLen.length()<2) 
	   			strMinLen =  "0"+strMinLen;
   			String strMaxLen = new Integer(maxLen).toString();
   			while(strMaxLen.length()<2) 
	   			strMaxLen =  "0"+strMaxLen;
		   
		   strCmd=strCmd+strMinLen+strMaxLen; 
		   String strEnableEvent = "N";
		   if(enableEvent==true) 
		   		strEnableEvent = "Y"; 	
		   strCmd= strCmd+strEnableEvent;
		   
		   strCmd = strCmd + defPrompt1+"<FS>";
		   strCmd = strCmd + defPrompt2+"<FS>";
		   strCmd = strCmd + defPrompt3+"<FS>";
		   strCmd = strCmd + pdelimiter;
		   strCmd = Ascii.UnBracket(strCmd);

	try {
			sendDeviceCommand(strCmd);
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}    
    }
    
public void getPNGImage(int xPos, int yPos, int imageHeight, int imageWidth) throws JposException
{

}
    
    public void getPropertyValue(int controlId, int propId, int type, String[] propData) throws JposException
    {
    	String propType = null;
    	String property = null;
    	switch(type)
    	{
    	case 1: // boolean
    		propType = PropertyDescType[type];
    		property = PropertyDescBoolean[propId];
    		break;
    	case 2: // long
    		propType = PropertyDescType[type];
    		property = PropertyDescLong[propId];
    		break;
    	case 3: // short
    		propType = PropertyDescType[type];
    		property = PropertyDescShort[propId];
    		break;
    	case 4: // string
    		propType = PropertyDescType[type];
    		property = PropertyDescString[propId];
    		break;
		default:
			return;
		}
		
    	String strCmd="XGPV<FS>";
    	strCmd+=String.valueOf(controlId);
    	strCmd+="<FS>";
    	strCmd+=String.valueOf(property);
    	strCmd+="<FS>";
    	strCmd+=String.valueOf(propType);

    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"getListBoxItemCount failed");			    
			    }
			propData[0] =(String)m_hResponseData.get(0);
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"getListBoxItemCount failed");		
		}
    	
    }
    
    public void getVersion(String[] forms, String[] app, String[] swFunctions, String[] xfsProtocol) throws JposException
    {
    	String strTemp = "";
		String strCmd="XVER";
		try 
		{	
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"getVersion failed");			    
			}
			
			for(int i=0; i<m_hResponseData.size(); i++){
				String response = (String)m_hResponseData.get(i);
					if(response.indexOf("APP=") >=0){
						forms[0] =(String)m_hResponseData.get(i);
					}
					if(response.indexOf("OS=") >=0){
						app[0] =(String)m_hResponseData.get(i);
					}
					if(response.indexOf("PACKAGES=") >=0){
						strTemp =(String)m_hResponseData.get(i);
					}
					if(response.indexOf("GUIMGR=") >=0){
						swFunctions[0] =(String)m_hResponseData.get(i);
					}					
					if(response.indexOf("UNITID=") >=0){
						xfsProtocol[0] =(String)m_hResponseData.get(i);
					}					
			}
			
			if(strTemp.length()> 0 ){
				app[0] = app[0] + " " + strTemp;
			}
			GeneralResp = forms[0]+":"+app[0]+":"+swFunctions[0]+":"+xfsProtocol[0];
		}
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"getVersion failed");		
		}
    }
    public void listBoxClearState() throws JposException
    {
    	
    	String strCmd="XLCS";
    	try 
		{
			m_hResponseData.clear();
			sendDeviceCommand(strCmd);
		    return ;
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"listBoxClearState failed");		
		}    
    }
    
    public void listBoxRestoreState(int listId) throws JposException
    {
    	String strCmd="XLRS<FS>" + String.valueOf(listId);
    	
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");			    
			    }
			strRetVal =(String)m_hResponseData.get(0);
			System.out.println("Restore Value: "+strRetVal);
			if(strRetVal.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");		
		}
    }
    
    public String sendRetVal(){
    	System.out.println("Inside sendRetVal");
    	return strRetVal;
    }
    
    public void msgBox(String caption, String text, int buttons, int buttonDefault, boolean displayAsPopup) 
    		 throws JposException 
	{
		String strCmd="XMBX<FS>";
		strCmd+=caption+"<FS>";
		strCmd+=text+"<FS>";
		strCmd+=String.valueOf(buttons)+"<FS>";
		strCmd+=String.valueOf(buttonDefault)+"<FS>";
		String strTemp="0";
		if(displayAsPopup==true)
			strTemp="1";
		strCmd+=strTemp;
		strCmd = Ascii.UnBracket(strCmd);
		try {
			m_hResponseData.clear();
			sendDeviceCommand(strCmd);
									
		} 
		catch (JposException e) 
		{
			throw e;
		}
	  catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"msgBox failed");		
		}
    }    
    
    public void removeListBoxItem(int listId, int index) throws JposException
    {
    	String strCmd="XRLI<FS>";
    	strCmd+=String.valueOf(listId)+"<FS>";
    	strCmd+=String.valueOf(index);
    	
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");		
		}
    	
    }
    
    public void reset() throws JposException
    {
    	String strCmd="72";
    	try 
		{
		    sendDeviceCommand(strCmd);
		    return ;
		} 
		catch (JposException e) 
		{
			throw e;
		}
	  catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}  
    }
    
    public void restartTerminal() throws JposException
    {
    	String strCMD="XRST";
    	try 
		{
		    sendDeviceCommand(strCMD);
		    return ;
		} 
		catch (JposException e) 
		{
			throw e;
		}
	  catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}  

    }
    
    public void setListBoxTopItem(int listId, int index) throws JposException
    {
    	String strCmd="XSLT<FS>";
    	strCmd+=String.valueOf(listId)+"<FS>";
    	strCmd+=String.valueOf(index);
    	try 
		{	
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");			    
			    }
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
			else
				throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"listBoxRestoreState failed");		
		}
    }
    
    public void setPropertyValue(int controlId, int propId, int type, String propValue) throws JposException
    {
		String propType = null;
		String property = null;
		switch(type)
		{
		case 1: // boolean
   			propType = PropertyDescType[type];
   			property = PropertyDescBoolean[propId];
	    	break;
		case 2: // long
	    	propType = PropertyDescType[type];
    		property = PropertyDescLong[propId];
	    	break;
    	case 3: // short
    		propType = PropertyDescType[type];
   			property = PropertyDescShort[propId];
	    	break;
		case 4: // string
	    	propType = PropertyDescType[type];
		    property = PropertyDescString[propId];
		    break;
		default:
			return;
		}
		
    	String strCMD="XSPV<FS>";
    	strCMD+=String.valueOf(controlId)+"<FS>";
    	strCMD+=property+"<FS>";
    	strCMD+=String.valueOf(propType)+"<FS>";
    	strCMD+=propValue;
	    strCMD = Ascii.UnBracket(strCMD);
		m_hResponseData.clear();
    	try 
		{	
			boolean ok = sendAndWaitForResponse(strCMD);
			if (!ok)
			    {
				throw new JposException(JPOS_E_FAILURE,"setPropertyValue failed");			    
			    }
			String strResponse =(String)m_hResponseData.get(0);
			GeneralResp =strResponse;
			if(strResponse.equals("1"))
			    return ;
			else{
				throw new JposException(JPOS_E_FAILURE,"setPropertyValue failed");
			}
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"setPropertyValue failed");		
		}
    	
    }

    public void setRunwayLED(boolean on) throws JposException
    {
	String	strCMD = "XLED<FS>";
	if(on==true)
	    strCMD+="1";
	else
	    strCMD+="0";

	 try 
	 {
	 	strCMD = Ascii.UnBracket(strCMD);
	     sendDeviceCommand(strCMD);
	     return ;
	 } 
	 catch (JposException e) 
	 {
	     throw e;
	 }
	 catch (Exception e) 
	 {
	     throw new JposException(JPOS_E_FAILURE);		
	 } 	
    }

    public void setSigCapBoxArea(int startX, int startY, int endX, int endY, boolean clear) throws JposException
    {
    	String strCmd="S04";
    	String strArea1 = new Integer(startX).toString();
    	String strArea2 = new Integer(startY).toString();
    	String strArea3 = new Integer(endX).toString();
    	String strArea4 = new Integer(endY).toString();
    	String strClear = "0";
    	if(clear==true)
    		strClear = "1";    	

    	while(strArea1.length()<3) 
	    	strArea1 =  "0"+strArea1;
		while(strArea2.length()<3) 
	    	strArea2 =  "0"+strArea2;
		while(strArea3.length()<3) 
	    	strArea3 =  "0"+strArea3;
		while(strArea4.length()<3) 
	    	strArea4 =  "0"+strArea4;

		strCmd=strCmd+strArea1+strArea2+strArea3+strArea4+strClear;   	
    	try 
		{
		sendDeviceCommand(strCmd);
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}    
    }
    
    public void setSigCapParams(int displayW,
			       int displayH,
			       int saveX,
			       boolean color,
			       boolean savex,
			       int maxTimeSig,
			       boolean saveFrmt,
			       String strFontName) throws JposException
    {

	String strCmd="S03";
	String strDisplayW = new Integer(displayW).toString();
	while(strDisplayW.length()<3) 
	    strDisplayW =  "0"+strDisplayW;
	String strDisplayH = new Integer(displayH).toString();
	while(strDisplayH.length()<3) 
	    strDisplayH =  "0"+strDisplayH;
	String strSaveX = new Integer(saveX).toString();
	while(strSaveX.length()<3) 
	    strSaveX =  "0"+strSaveX;
	String strColor = "0";
	String strSaveX1 = "1";
	String strMaxTime = new Integer(maxTimeSig).toString();
	if(realTimeDataEnabled)
	    strMaxTime = "R";
	String strSaveFrmt ="0";
	
	if(color==true)
	    strColor="1";
	if(savex == false)
	    strSaveX1="0";
	if(saveFrmt==true)
	    strSaveFrmt="1";
  
	strCmd = Ascii.UnBracket(strCmd);
	strCmd = strCmd+strDisplayH+strSaveX+strColor+strSaveX1+strDisplayW+strMaxTime+strSaveFrmt;
	try 
	    {
		sendDeviceCommand(strCmd);
		return ;
	    } 
	catch (JposException e) 
	    {
		throw e;
	    }
	catch (Exception e) 
	    {
		throw new JposException(JPOS_E_FAILURE);		
	    }    
    }
    
    public void soundTone(int frequency, int duration, int amplitude) throws JposException
    {
    	String strCmd="XBEL<FS>";
    	String strFrequency = new Integer(frequency).toString();
    	String strDuration = new Integer(duration).toString();
    	String strAmplitude = new Integer(amplitude).toString();
    	
    	try 
		{
		    strCmd+= strFrequency+"<FS>";
		    strCmd+=strDuration+"<FS>";
		    strCmd+=strAmplitude;
		    strCmd = Ascii.UnBracket(strCmd);
		    sendDeviceCommand(strCmd);
		    return ;
		} 
		catch (JposException je) 
		{
			throw je;
		}
	  
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}    
    }
    
	public void zDownLoad(String zipFileName, boolean bBackup)
		throws JposException
	{
		String OSName = "unix";
		String zipFileNameCopy = zipFileName;

		if (zipFileName==null || zipFileName.length()<=0)
		{
			throw new JposException(JPOS_E_FAILURE,"No file name");
		}
		OSName = System.getProperty("os.name").toLowerCase(Locale.US);
		File zipFile = new File(zipFileName);
		if ( !zipFile.exists() )
		{
			throw new JposException(JPOS_E_FAILURE," File Not Found");
		}
		String strCmd = "XDLD<FS>";
		strCmd+=zipFileName+"<FS>";
		if(bBackup == true)
			strCmd+= "F<FS>";
		else
			strCmd+= "P<FS>";
		strCmd += "0";
		strCmd = Ascii.UnBracket(strCmd);
		m_hResponseData.clear();
		try
		{
			sendDeviceCommand(strCmd);
		}
			catch (JposException je) 
		{
			throw je;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE," Send command Failed");		
		}
			try
			{
				if(OSName.startsWith("windows"))
				{
					String []s = {"cmd.exe","/C","ZDownload.bat", zipFileNameCopy};
					Runtime rt = Runtime.getRuntime();
					
					Process p = rt.exec(s);
					p.waitFor();
				}
				else if (OSName.startsWith("unix") || OSName.startsWith("linux"))
				{
					String []s = {"./ZDownload.sh", zipFileNameCopy};
					Runtime rt = Runtime.getRuntime();
					
					Process p = rt.exec(s);
					p.waitFor();
				}
				VFLog.log("VFFormTest", 0, "Download Complete");
           }catch (IOException ioe) {
			throw new JposException(JPOS_E_FAILURE, "IO error");
		}catch (InterruptedException ie)
		{
			throw new JposException(JPOS_E_FAILURE, "Interrupted Exception");
		}
		finally
 	    {
    
 	   	 try{
 	   	 	
 	   	 RouterMessage m_rmOut = new RouterMessage();
		 m_rmOut.setValue("MSGTYPE", (new Integer(52)));
		 m_rmOut.setValue("PROTOCOL", m_protocolClassName);
		 m_rmOut.setValue("JPOSENTRY", m_jposEntry);
	     byte[] bExt = m_messageComposer.serialize(m_rmOut);
 	   	 VFLog.log("VFFormTest", 2, "Reconnecting ");
		 m_dos.write(bExt);
		 
 	   	 }catch(Exception ie){
			throw new JposException(JPOS_E_FAILURE, "IO error");
		 }
    

 	    }

    	VFLog.log(m_method, 2,"Waiting for response");
		boolean bRet = false;
		for(int i =6; i>0; i--){
			int nRet = 998;
			nRet = m_waitResponseEvent.WaitForMultipleObjects( 5000 );
			switch(nRet){
				case 403: // response
						VFLog.log(m_method, 4,"RESPONSE RECEIVED");
						bRet = true;
						break;

				case 404: // device failed
						VFLog.log(m_method, 4,"ERROR RESPONSE RECEIVED");
						bRet = false;
						break;
				default:
						bRet = false;
						VFLog.log(m_method, 4,"TIMEOUT");
			}
			if(bRet)
				break;
		}
		if(!(bRet)){
			VFLog.log(m_method, 4,"TIMEOUT/ERROR Response");
			throw new JposException(JPOS_E_FAILURE,"Download failed");
		}
		if(bRet)//Check for proper response
		{
			int nRetVal = Integer.parseInt((String)m_hResponseData.get(0));
			if(nRetVal!=1)
			{
				throw new JposException(JPOS_E_FAILURE,"Download Failed");	
			}
		}
}

   // Parse responses to get Mx data
    private boolean processResponse(String message)
    {
		boolean keepListening = true;
		byte[] scanEvtCode = {0x1c};					
		String strSeparator = new String(scanEvtCode);
	int nCmd = -1;

		String[] strTemp = splitString(message, strSeparator);

	int i=1;	

	// command indexes as returned by ServiceObjectConstants.GetCmdIndex
	nCmd = m_soConsts.GetCmdIndex(strTemp[0]);
	
	switch(nCmd){

	case 15:
	case 16:
	case 17:
	case 18:
	case 19:
	case 20:
	case 21:
	case 22:
	case 23:
	case 24:
	case 25:
	case 26:
	case 27:
	case 28:
	case 29:
	case 30:
	case 32:
	case 33:
	case 34:
	case 36:
	case 37:
	case 38:
	case 39:
	case 41:
	case 42:
	case 43:
	case 47:
	case 48:
	case 49:
	case 50:
	case 51:
	case 52:
		for(i=1;i<strTemp.length;i++){
			m_hResponseData.add(strTemp[i]);
		}
		break;

	case 44:
		m_hResponseData.add(Ascii.Bracket(message));
		break;
	default:
		keepListening = false;
		break;
		
	}

    return keepListening;
	}//end of processResponse
	
	public void hideMsgBox() throws JposException
	{
		String strCmd="XMBH";
		try 
		{
			sendDeviceCommand(strCmd);
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		} 
	}
	
	public boolean getMsgBox() throws JposException
	{
		return m_bMsgBox;
	}
	
	public int getMsgBoxRetVal() throws JposException
	{
		return m_nMsgBoxRetVal;
	}

	public void restartApp() throws JposException
	{
		String strCmd="XRSTAPP";
		try 
		{
		    sendDeviceCommand(strCmd);
		    return ;
		} 
		catch (JposException e) 
		{
			throw e;
		}
	    catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}  		
	}

	public void setVolume(int URN, int volLevel, int persistence) throws JposException
	{
		okToProceed( CHKLVL_ENABLED );
		String strCmd="XSETVOL<FS>";
    	String strURN = new Integer(URN).toString();
    	String strVolLevel = new Integer(volLevel).toString();
    	String strPersistence = new Integer(persistence).toString();
    	
    	try 
		{
		    strCmd+= strURN+"<FS>";
		    strCmd+=strVolLevel+"<FS>";
		    strCmd+=strPersistence;
		    strCmd = Ascii.UnBracket(strCmd);
		    sendDeviceCommand(strCmd);
		    return ;
		} 
		catch (JposException je) 
		{
			throw je;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}    
	}

	public void getCardDataFormat(String strIso, int nTaFlag, int nFormatFlag, int nInitVector,
		String strStartSentinel, int nInvalidSwipe) throws JposException
	{

		try 
		{
		   	String strCMD = Ascii.UnBracket("XGCD<FS>"+strIso+"#"+"<FS>"+Integer.toString(nTaFlag)+"<FS>"+Integer.toString(nFormatFlag)+"<FS>"+
		   	Integer.toString(nInitVector)+"<FS>"+strStartSentinel+"<FS>"+Integer.toString(nInvalidSwipe));
		    sendDeviceCommand(strCMD);
		    return ;
		} 
	  
		catch (JposException je) 
		{
			throw je;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE);		
		}  
	
	}
		public String getPanNumber(String temp)throws  JposException{
		byte[] scanEvtCode = {0x1c};				
		String strSeparator = new String(scanEvtCode);
		StringTokenizer panTokenChk = new StringTokenizer(temp, strSeparator , false) ;
		String token = null;
	
		try{
			if(panTokenChk.hasMoreElements()){
				token = (String)panTokenChk.nextElement();
			}
		
			if(token.equals("XGCD"))
			{
				panTokenChk.nextElement();
				m_randomizedpan = (String)panTokenChk.nextElement();
			}
			if(panTokenChk.hasMoreElements()){
				m_encryptedpan = (String)panTokenChk.nextElement();	
			}
		return token;	
	
		}catch(Exception jpe)
		{
			throw new JposException(JPOS_E_FAILURE,"getPanNumber  failed");		
		}  
		
	}
	public void getVolume(int[] URN, int[] volLevel, int[] persistence) throws JposException
	{
		String strCMD="XGETVOL";
		
		try
		{
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCMD);
			if (!ok)
		    {
				throw new JposException(JPOS_E_FAILURE,"getVolume failed");			    
		    }
			URN[0] = new Integer(m_hResponseData.get(0).toString());
			volLevel[0] = new Integer(m_hResponseData.get(1).toString());
			persistence[0] = new Integer(m_hResponseData.get(2).toString());	
		}
		catch(JposException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new JposException(JPOS_E_FAILURE,"getVolume  failed");		
		}
		
	}
	
	public void ftpget(String ipAddress, int port, String userName, String Password, String fileName) throws JposException
	{
		String RSPData[] = new String[1];
		String CmdResp[] = new String[2];

		String strCMD = "XFTPGET"+"<FS>"	;
    		strCMD+="FTPHOST="+ipAddress+"<FS>";
    		strCMD+="FTPPORT="+String.valueOf(port)+"<FS>";
    		strCMD+="FTPUSER="+userName+"<FS>";
    		strCMD+="FTPPWD="+Password+"<FS>";
    		strCMD+="FILENAME="+fileName;
    		
    	try
    	{
    		strCMD = Ascii.UnBracket(strCMD);

			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCMD);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"ftpget failed");			    
			}
	    	
			RSPData[0] =m_hResponseData.get(0).toString();
			CmdResp[0]=m_hResponseData.get(1).toString();

			GeneralResp=CmdResp[0];
    	}
    	catch(JposException ex)
    	{
    		throw ex;
    	}
    	catch(Exception ex)
    	{
    		throw new JposException(JPOS_E_FAILURE,"ftpget  failed");		
    	}
	}
	
	
	public void ftpput(String ipAddress, int port, String userName, String Password, String fileName) throws JposException
	{
		String RSPData[] = new String[1];
		String CmdResp[] = new String[2];

		String strCMD = "XFTPPUT"+"<FS>"	;
    		strCMD+="FTPHOST="+ipAddress+"<FS>";
    		strCMD+="FTPPORT="+String.valueOf(port)+"<FS>";
    		strCMD+="FTPUSER="+userName+"<FS>";
    		strCMD+="FTPPWD="+Password+"<FS>";
    		strCMD+="FILENAME="+fileName;
    		
    	try
    	{
    		strCMD = Ascii.UnBracket(strCMD);

			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCMD);

	    	RSPData[0] =m_hResponseData.get(0).toString();
	    	CmdResp[0]=m_hResponseData.get(1).toString();
	    	GeneralResp = CmdResp[0];

			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"ftpput failed");			    
			}
    	}
    	catch(JposException ex)
    	{
			throw ex;
    	}
    	catch(Exception ex)
    	{
    		throw new JposException(JPOS_E_FAILURE,"ftpput failed");		
    	}
	}
	
	public void setConfigVariable(String variable, String value) throws JposException 
	{
		String strCmd = "XSETVAR"+"<FS>";
		strCmd+=variable+"=";
		strCmd+=value;

		try
		{
			strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();

			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"setConfigVariable failed");			    
			}
				String strResponse = m_hResponseData.get(0).toString();
				VFLog.log(m_method, 4, "setConfigVariable returned " + strResponse);
	    		if (!strResponse.equals("1"))
				{
	    			throw new JposException(JPOS_E_FAILURE,"setConfigVariable");
	    		}
		} 
		catch (JposException e) 
    	{
    		throw e;
    	}
    	catch (Exception e) 
    	{
    		throw new JposException(JPOS_E_FAILURE,"setConfigVariable  failed");		
    	}		
	}
	
	public void getConfigVariable(String variable, String [] value) throws JposException
	{
		String strCmd = "XGETVAR"+"<FS>";
		strCmd+=variable;
		
		try
		{
			strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"getConfigVariable failed");			    
			}
			value[0] = m_hResponseData.get(0).toString();			
		}
		catch(JposException ex)
		{
    		throw ex;
		}
    	catch (Exception e) 
    	{
    		throw new JposException(JPOS_E_FAILURE,"getConfigVariable  failed");		
    	}		
	}
	
	public void setClock(String time) throws JposException
	{
		String strCmd = "XCLOCK"+"<FS>";
		strCmd= Ascii.UnBracket(strCmd+time);
			
		try
		{
	    	strCmd = Ascii.UnBracket(strCmd);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"setClock failed");			    
			}
			
			String strTemp =(String)m_hResponseData.get(0);
			if(strTemp.equals("1"))
			    return ;
				else
					throw new JposException(JPOS_E_FAILURE,"setClock");
		} 
		catch (JposException e) 
		{
			throw e;
		}
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"SetClock  failed");		
		}		
	}

	public void getScreenShot(int xPos, int yPos, int width, int height) throws JposException
	{
		String RSPData[] = new String[50];
		m_bgetScreenShot = true;
		String strCMD = "XPNG"+"<FS>"	;
    		strCMD+=xPos+"<FS>";
    		strCMD+=yPos+"<FS>";
    		strCMD+=width+"<FS>";
    		strCMD+=height;
    		
		try
		{
	
			strCMD = Ascii.UnBracket(strCMD);
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCMD);
			m_screenShotCompleted = false;
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"getScreenShot failed");			    
			}
		}
		catch(JposException ex)
    	{
    		throw ex;
    	}
    	catch(Exception ex)
    	{
    		throw new JposException(JPOS_E_FAILURE,"getScreenShot  failed");		
    	}
	}

	public static String removeChar (String str, char c)
	{
       	   String resultStr = "";
           for (int i=0; i<str.length(); i++) {
           	if (str.charAt(i) != c) {
               		resultStr = resultStr + str.charAt(i);
           	}
   	   }
           return resultStr;
	}

    
    public void release() throws JposException
    {
	try {
	    okToProceed(CHKLVL_CLAIMED);
	} catch (JposException je) {
	    /* Not claimed: just release */
	    super.release();
	    return;
	}
	if(m_bCardRequest)
	{
	    try
		{
		    sendDeviceCommand("Q"+"3");
		    m_bCardRequest = false;
		}
	    catch (Exception e)
		{
		    throw new JposException( JPOS_E_FAILURE,
					     "Unable to write to device.");
		}
	}
	super.release();
    }
    
    
    public void handleXPNG( byte[] strvaluea, String strRSPData )
    {
		if ( m_screenShotCompleted == false ) try
		{
					// Exception is throw when size of  the data is less then 3
			if( !strRSPData.substring(0, 3).equals("XDAT") )
			{
				for( int i = 14; i < strvaluea.length; i++ )
	    			byteXDAT.add( strvaluea[i] );
				
				if( strRSPData.charAt( 5 ) == 'N' )
				{
					    

					int is = m_screenShotPath.lastIndexOf( '/' );
					if( is < 0 )
					{
						is = m_screenShotPath.lastIndexOf( '\\' );
					}

					String dir = ".";
					String path = m_screenShotPath;

					if( is <= 0 )
					{
						dir = ".";
						path = m_screenShotPath;
					}
					else
					{
						dir = m_screenShotPath.substring( 0, is );
						path = m_screenShotPath.substring( is + 1 );
					}
					
					f = new File( dir, path );
					if( false == f.exists() )
					{
						f.createNewFile();
					}

					fo = new FileOutputStream( f );
					BufferedOutputStream bos = new BufferedOutputStream( fo );
					bos.write(byteXDAT.toByteArray());
					//Clear the byteXDAT and move to start
					bos.close();
					byteXDAT.clear();
					m_screenShotCompleted = true;
					m_bgetScreenShot = false;		
				}
					
			}
		}
		catch( Exception e )
		{
		    e.printStackTrace();
		}
    }

	void writeIntoFile(byte [] str1)
	{
		try
		{
			f=new File(m_screenShotPath);
			if(!f.exists())
		    f.createNewFile();
		
			fo = new FileOutputStream(f);
			BufferedOutputStream bos = new BufferedOutputStream(fo);
			bos.write(str1);
			bos.close();
			m_bgetScreenShot=false;		
		}
		catch (IOException e)
		{
	    	e.printStackTrace();
		}
	}

	public void StoreFile (String strFName) throws JposException
	{
		try
		{
			updateFirmware(strFName);
		} catch (Throwable e) {
			throw e;
		}

	}
	
	public boolean getCapRealTimeData() throws JposException
	{
		return true;
	}
	public boolean getRealTimeDataEnabled() throws JposException
	{
		return realTimeDataEnabled;
	}
	
	public void setRealTimeDataEnabled(boolean b) throws JposException
	{
		realTimeDataEnabled = b;
	}

	public synchronized void batchMessages(String strMessages, String[] strResult)
	    throws JposException
	{
		String batchCmd = "XBATCH"+"<FS>";
		String strCmd="";
	
		if(strMessages == null || strMessages.length() <= 0)
			throw new JposException( JPOS_E_FAILURE,"Batch commmand failed");   
		
		strCmd = batchCmd+strMessages;
		strCmd = Ascii.UnBracket(strCmd);
		try
		{
			m_hResponseData.clear();
			boolean ok = sendAndWaitForResponse(strCmd);
			if (!ok)
			{
				throw new JposException(JPOS_E_FAILURE,"Batch commmand failed");			    
			}
			
			if (null != strResult)
			{
				strResult[0]=(String)m_hResponseData.get(0);
				
			}
		}
		catch (Exception ex)
	 	{
				throw new JposException( JPOS_E_FAILURE,"Batch command failed");
	 	}
	}

	public void handleGetFile(byte[] strvaluea, String strRSPData )
	{
    	VFLog.log(m_method, 0, "INSIDE HANDLE GET FILE ****************");

		byte[] scanEvtCode = {0x1c};				
		String strSeparator = new String(scanEvtCode);
		String [] strTemp;

 		if ( m_bGetFile == true ) try
		{
			if( strRSPData.substring(0, 4).equals("XGFL") ) {
			
				strTemp = splitString ( strRSPData, strSeparator);
				for(int i=0;i<strTemp.length;i++)
					m_hResponseData.add(strTemp[i]);
				dwldFileSize = Integer.parseInt(strTemp[1]);
				m_waitResponseEvent.setEvent(403);
				if (strTemp[1].equals("0"))
				{
					m_bGetFile = false;
					VFLog.log(m_method, 2,"XGFL ERROR RESPONSE RECEIVED");
					return;
				}
			}

			if( strRSPData.substring(0, 4).equals("XDAT") )
			{
				for( int i = 14; i < strvaluea.length; i++ )
	    			byteXDAT.add( strvaluea[i] );
				
				if( strRSPData.charAt( 5 ) == 'N' )
				{

					f = new File( ".", dwnldFile );
					if( false == f.exists() )
					{
						f.createNewFile();
					}

					fo = new FileOutputStream( dwnldFile );
					BufferedOutputStream bos = new BufferedOutputStream( fo );
					bos.write(byteXDAT.toByteArray());
					//Clear the byteXDAT and move to start
					bos.close();
					byteXDAT.clear();
					m_bGetFile = false;		
					VFLog.log(m_method, 2,"XGFL LAST PACKET ");
				}	
			}
		}
		catch( Exception e )
		{
		    e.printStackTrace();
		}
			
    }

	public void getFile(String fileName) throws JposException
	{
		if(fileName == null || fileName.length() <= 0)
			throw new JposException( JPOS_E_FAILURE,"getFile commmand failed");
    	//tokenize the file name to get just the name
    	int nTempIndex = fileName.lastIndexOf("/");
    	if(nTempIndex>=0){
    		dwnldFile = fileName.substring(nTempIndex+1);
    	}else 
    		dwnldFile = fileName;
		String strCmd = "XGFL"+"<FS>";
		strCmd = Ascii.UnBracket(strCmd+fileName);
		
		m_hResponseData.clear();
		m_bGetFile = true;

		try
		{	sendAndWaitForResponse(strCmd);
			VFLog.log(m_method, 0,"WAIT FOR RESPONSE IS OVER IN GET FILE..*************");
			String strTemp=(String)m_hResponseData.get(1);
			if (strTemp.equals("0"))
			{
				m_bGetFile = false;
				throw new JposException(JPOS_E_FAILURE,(String)m_hResponseData.get(2));	
			}
			// wait until handleGetFile has stored the last packet; 5 s without a packet is a timeout
			int nStored = -1;
			for (int nWaited = 0; m_bGetFile; nWaited += 30)
			{
				if (nStored != byteXDAT.size())
				{
					nStored = byteXDAT.size();
					nWaited = 0;
				}
				else if (nWaited >= 5000)
				{
					byteXDAT.clear();
					throw new JposException(JPOS_E_TIMEOUT, "getFile() timed out");
				}
				Thread.sleep(30);
			}
		}
		catch (JposException e) 
		{
			m_bGetFile = false;
			throw e;
		}
		catch (Exception e) 
		{
			m_bGetFile = false;
			throw new JposException(JPOS_E_FAILURE,"getFile() Failed");		
		}
	}
	
	
	 public void ResetandClearNFC()throws JposException 
	{

		try 
		{
			sendDeviceCommand("N72");
			nfc_data_cleared = true;
			strnfcdata.delete(0, strnfcdata.length());
			m_track4data ="";
			m_parser.clearProperties();
		} catch (JposException e) {
			throw new JposException(JPOS_E_FAILURE,"Clearing NFC Data Failed ");
		} catch (Exception e) {
			throw new JposException(JPOS_E_FAILURE,"Clearing NFC Data Failed ");
		}
	}
	 
	 public void clearCardData()throws JposException 
	{

		try 
		{
			sendDeviceCommand("Q3");
		}
		catch (JposException e) 
		{
			throw new JposException(JPOS_E_FAILURE,"Clearing CardData Failed ");
		} 
		catch (Exception e) 
		{
			throw new JposException(JPOS_E_FAILURE,"Clearing CardData Failed ");
		}
	}	 

	public int getNFCDataLength()throws JposException {

		if(nfc_data_cleared) return 0;
		else return nfcDataLength;

	}

	public void replaceTextBoxText(int textbox, String str) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"replaceTextBoxText is not supported by the " + m_deviceServiceDescription);
	}

	public void setListBoxSelectedItem(int listbox, int position, boolean selected_) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"setListBoxSelectedItem is not supported by the " + m_deviceServiceDescription);
	}

	public void getKeyStatus(String[] val) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"getKeyStatus is not supported by the " + m_deviceServiceDescription);
	}

	public void enableForm(boolean enable) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"enableForm is not supported by the " + m_deviceServiceDescription);
	}

	public void displayVersion() throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"displayVersion is not supported by the " + m_deviceServiceDescription);
	}

	public void recalibrate(int[] result) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"recalibrate is not supported by the " + m_deviceServiceDescription);
	}

	public void getflashfilespace(String[] space) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"getflashfilespace is not supported by the " + m_deviceServiceDescription);
	}

	public void configNFC(int operation, String[] op_data, String[] return_data) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"configNFC is not supported by the " + m_deviceServiceDescription);
	}

	public void setSecurePropVal(int objectid, int propid, int index, String propdata_in, String propdata_out, String nameKeyPair) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"setSecurePropVal is not supported by the " + m_deviceServiceDescription);
	}

	public void sendVCL(String cliDeviceName, String[] cliResponse) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"sendVCL is not supported by the " + m_deviceServiceDescription);
	}

	public void getEnvVariable(String envname, String[] envvalue) throws JposException
	{
		getConfigVariable(envname, envvalue);
	}

	public String[] getdirectorylisting(String dirname, int mask) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"getdirectorylisting is not supported by the " + m_deviceServiceDescription);
	}

	public void gotoidleForm(String formname, int idleFlags) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"gotoidleForm is not supported by the " + m_deviceServiceDescription);
	}

	public void getControlCoordinates(int controlID, int[] xcoord, int[] ycoord, int[] width, int[] height) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"getControlCoordinates is not supported by the " + m_deviceServiceDescription);
	}

	public void setControlCoordinates(int controlID, int xcoord, int ycoord, int width, int height) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"setControlCoordinates is not supported by the " + m_deviceServiceDescription);
	}

	// Declared without JposException, so it cannot report that PayPal is not supported.
	public String getPayPALResponse()
	{
		return null;
	}

	public void PayPal(String apiUserName, String apiPassword, String apiSignature, long lAmt, long lTax, String szCurrencyCode, int nTransType) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"PayPal is not supported by the " + m_deviceServiceDescription);
	}

	public byte[] getTrack3EncryptedData() throws JposException
	{
		byte[] result = m_parser.getTrack3EncryptedData();
		if(result==null){
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5,"Returning Encrypted Track3 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}else
				VFLog.log(m_method, 5,"Returning Encrypted Track3 as NULL");
		}
		return result;
	}

	public int getTrack3EncryptedDataLength() throws JposException
	{
		return Ascii.FormatBinaryData(getTrack3EncryptedData()).length();
	}

	public byte[] getTrack4EncryptedData() throws JposException
	{
		byte[] result = m_parser.getTrack4EncryptedData();
		if(result==null){
			if(m_bemptytrackformat)
			{
				VFLog.log(m_method, 5,"Returning Encrypted Track4 as empty string as emptytrackformat is set ");
				return "".getBytes();
			}else
				VFLog.log(m_method, 5,"Returning Encrypted Track4 as NULL");
		}
		return result;
	}

	public int getTrack4EncryptedDataLength() throws JposException
	{
		return Ascii.FormatBinaryData(getTrack4EncryptedData()).length();
	}

	public void getCardDataFormatEx(String strCardForm, int iTack, int iReadTimeout, int iDataLen,
			String strFormat, int iScan, String strCSTime, int iClearCard) throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"getCardDataFormatEx is not supported by the " + m_deviceServiceDescription);
	}

	public String getCardDataEParms() throws JposException
	{
		throw new JposException(JPOS_E_ILLEGAL,
				"getCardDataEParms is not supported by the " + m_deviceServiceDescription);
	}
}
