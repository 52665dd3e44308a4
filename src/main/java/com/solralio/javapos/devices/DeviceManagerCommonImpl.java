/*
 * Shared device-manager core that sits between service-object clients and a terminal link. Client
 * requests arrive as RouterMessages on m_SOMsgQueue and are handled one at a time by run(), which
 * connects, claims, sends commands or relays passthrough traffic, and replies over the client's
 * socket where a case calls for it. Bytes from the device arrive through update(), are appended to
 * the m_dataReceived buffer and are parsed by ProcessDataReceived() into STX…ETX LRC frames and
 * ACK, NAK and EOT bytes. Each good frame goes through processPacket() to split command from data;
 * dispatchResponse() then picks a listener and FireEvent() writes the serialized message to that
 * listener's socket. Routing depends on state shared by both paths: the latest, direct-IO,
 * form-event and SFL listener IDs and the direct-IO flags are set when commands are sent and read
 * when replies come back.
 */
package com.solralio.javapos.devices;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.javapos.ServiceObjectConstants;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.protocol.Protocol;
import com.solralio.javapos.protocol.Visa2Protocol;
import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.util.ArrayUtil;
import com.solralio.util.Ascii;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Observable;
import java.util.StringTokenizer;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
*   Common device manager shared by the RS232, USB and TCP/IP device managers.
*/

public class DeviceManagerCommonImpl implements Runnable, DeviceManager {
	
	/*------------------------------Start of Device Connectivity Related Variables------------------------------*/
	protected boolean m_bKeepRunning = false;
	/**
	 * Socket of the device proxy; FireEvent writes passthrough data events (listener 7) here
	 * together with the registered protocol class name.
	 */
	protected Socket m_deviceProxySocket = null;
	/**
	 * Protocol code passed to every m_protocol Write, SendACK and SendNAK call made by this class.
	 */
	protected int m_nProtocol = 0;
	/**
	 * Shared listener state: listener sockets, the active listener list, the direct-IO flag, claim
	 * state and the device event state are all read and changed through it.
	 */
	protected DeviceState m_deviceState = DeviceState.getInstance();
	protected Visa2Protocol m_protocol = null;
	protected EventContainer m_protocolEC = new EventContainer();
	/**
	 * Maps a reply's command text to the index that dispatchResponse switches on.
	 */
	protected ServiceObjectConstants m_soConsts = new ServiceObjectConstants();
	protected String m_incompleteDataCache = new String();
	protected EventThread m_protocolEventThread = null;
	protected byte[] m_dataReceived = null;
	/**
	 * Checked by addPassThroughListener and shutdownDeviceProxy, which open the device link or
	 * shut the proxy down only while it is 0; this class itself never assigns it.
	 */
	protected int m_portAttachments = 0;
    protected String m_strTerminalType = "OMNI7K";

	/**
	 * Thread that is meant to execute run(); it is created here but not started anywhere in this
	 * class.
	 */
	protected Thread m_thread = new Thread(this);
	/**
	 * Released by run() as soon as the worker starts, so a thread waiting on it can go on.
	 */
	protected Latch m_StartupLatch = new Latch();
	/**
	 * Released by run() after its loop ends.
	 */
	protected Latch m_ShutdownLatch = new Latch();
	protected LinkedQueue m_deviceEventQueue = new LinkedQueue();
	protected Latch m_claimLatch = null;
	
    /**
     * Comm type codes compared with m_commType by Connect, Disconnect and connectToDevice to
     * choose the subclass cast.
     */
    protected static final int COMMTYPE_RS232 = 0;
    protected static final int COMMTYPE_USB = 1;
    protected static final int COMMTYPE_TCPIP = 2;	
	/**
	 * Must match the concrete subclass, because the dispatch methods cast this to the class that
	 * belongs to the code.
	 */
	private int m_commType;
	private String m_method = "DEVMGR";
	/**
	 * Serializes every RouterMessage that sendToClient writes to a socket.
	 */
	private MessageComposer m_messageComposer = new RouterMessageComposer();
    /**
     * Listener that sent the most recent ordinary command through run() case 100; commands with
     * the prefixes 72, N72, Q or XCHKHLTH leave it unchanged. It is -1 until the first such
     * command. Form-agent replies, signature replies for listener 3 and unmatched replies fall
     * back to it.
     */
    private int m_nLatestListenerID = -1;
    private int m_nPortsAttached = 0;
    protected boolean m_bDeviceMx = false;
    /*-------------------------------End of Device Connectivity Related Variables-------------------------------*/
    /*--------------------------------Start of Device Manager Related Variables---------------------------------*/
    protected boolean m_bDirectIORequest = false;
    /**
     * Listener that issued the last direct-IO command (run() case 122). Replies are sent to it
     * while m_bDirectIORequest is set, and so are replies with unlisted command indexes. While it
     * is -1, dispatchResponse's default branch adopts m_nLatestListenerID first.
     */
    private int m_nDirectIOListener = -1;
    /**
     * Target listener and MSGTYPE for form-agent events (command index 14). Ordinary XSFM, XNFC or
     * XBATCH sends set them to the latest listener with 103. Direct-IO XSFM or XBATCH sends set
     * them to the direct-IO listener with 113. An event with code 60 resets them to listener 8
     * with 103. While the target is -1, FireEvent drops the event because it ignores unknown IDs.
     */
    private int m_nFormEventListenerID = -1;
    private int m_nFormEventMsgType = -1;
    /*---------------------------------End of Device Manager Related Variables----------------------------------*/  
    /*------------------------------------Start of Disconnect Variables-----------------------------------------*/
    protected volatile int m_bDisconnected = -1;
    /**
     * Set by checkXDTX when a display or form service entry has XDTXResp 0. It is only ever set to
     * true, so from then on XDTX commands count as getting no direct-IO reply.
     */
    private boolean respXDTX = false;
    private JposEntry jp;
    
    /*------------------------------------Start of Signature Capture Variables-----------------------------------------*/
    private int m_nSFLListener = -1;  
    
    private ByteArrayOutputStream baos = new ByteArrayOutputStream();
    private boolean truncatedXDAT = false;
    /*------------------------------------End of Device Manager Variables---------------------------------------*/
    
    /*--------------------------------------Start of Queue for SO messages------------------------------------*/
    protected LinkedQueue m_SOMsgQueue = new LinkedQueue();
    /*-----------------------------------------Start of Passthrough Variables-------------------------------------------*/
    protected HashMap m_passthroughListenerQ = new HashMap();  
    
	/**
	 * Constructor
	 * @param commType
	 */
	protected DeviceManagerCommonImpl(int commType) {
		this.m_commType = commType;
		// TCP/IP uses protocol code 200; USB, RS232 and any other comm type use 201.
		if (this.m_commType == COMMTYPE_TCPIP) {
			m_nProtocol = 200;
		} else if (this.m_commType==COMMTYPE_USB) {
			m_nProtocol = 201;
		} else {
			m_nProtocol = 201;
		}
	}	



  
	/**
	 * Reloads the JavaPOS entry registry on every call and scans it for a display or form service
	 * entry whose XDTXResp is 0. The first match sets respXDTX and returns. Entries with a missing
	 * or empty logical name or service type are skipped. DirectIOResp and noDirectIOResponse call
	 * this each time an XDTX command is seen.
	 */
	public void checkXDTX() {
		
		JposEntryRegistry reg = JposServiceLoader.getManager().getEntryRegistry();
		// load() runs before getEntries so the scan sees what the registry holds now rather than
		// an earlier load.
		reg.load();
		Enumeration entries = reg.getEntries();
		
		while(entries.hasMoreElements()) {
			
			JposEntry entry = (JposEntry)entries.nextElement();
			String logicalName = (String)entry.getPropertyValue("logicalName");
			String type = (String)entry.getPropertyValue("serviceType");
			
			if ((logicalName != null) && (logicalName.compareTo("") != 0) && (type != null) && (type.compareTo("") != 0)) {	
				
				// looking for a Display(POSSplitter) service
				if (type.compareToIgnoreCase(PropertiesAdmin.DISPLAYSERVICE) == 0) {
				
					// Both service types apply the same test; any XDTXResp value other than 0, or
					// no such property, leaves respXDTX unchanged.
					if(entry.hasPropertyWithName("XDTXResp")) {
						String xdtxresp = (String) entry.getPropertyValue("XDTXResp");
						if(xdtxresp.equals("0")) {
							respXDTX = true;
							return;
                        }                        
					}
				} else if (type.compareToIgnoreCase(PropertiesAdmin.VFFORMSERVICE) == 0) {
					if(entry.hasPropertyWithName("XDTXResp")) {
						String xdtxresp = (String) entry.getPropertyValue("XDTXResp");
						if(xdtxresp.equals("0")) {
							respXDTX = true;
							return;
                        }                        
					}
					
				}

			}
		}
	}    
	/**
	* 
	* @param message
	*/
	public void putSOMessage(RouterMessage message){
	    // Called from other threads to queue a client request, which run() then takes off in order
	    // with a 5-second poll. If put is interrupted, the message is logged and not queued.
	    try{
	        VFLog.log(m_method,0,"Inside putSOMessage()");
	        m_SOMsgQueue.put(message);
	    }catch(InterruptedException irexp){
	        VFLog.log(m_method,6,"Exception occurred while putting service message into queue.",irexp);
	    }
	}

	
	/**
	* 
	* @param data byte array
	* @return
	*/
	public boolean send(byte[] data) {
		// Writes one command through m_protocol and returns its result. It returns false on
		// IOException and also on any NullPointerException, such as for null data. Q1 and Q3 leave
		// m_bDirectIORequest as it is; every other command clears it, so its reply is not routed
		// as a direct-IO reply.
		boolean bRetVal = false;
		try{
		    String strData = new String(data);
		    VFLog.log(m_method,4,"Inside send(byte[])");
		    if((strData.regionMatches(false,0,"Q1",0,"Q1".length()))||
                    (strData.regionMatches(false,0,"Q3",0,"Q3".length()))){
                //Do Nothing..
		    }
		    else{
		        m_bDirectIORequest = false;
		    }
			// The last argument is false for ordinary sends and true in DirectIOSend; it is passed
			// straight to the protocol layer.
			bRetVal = m_protocol.Write(data, m_nProtocol, false);
			if(bRetVal == true){
			    // A successful XDLD write temporarily closes the port of an RS232 manager.
			    if(strData.regionMatches(true,0,"XDLD",0,"XDLD".length()) && this instanceof PP201DeviceManager){
			        VFLog.log(m_method,0,"Serial Port is Temporarily Closed");
			        ((PP201DeviceManager)this).tempClose();
			    }
			}
		}catch(NullPointerException npexp){
		    VFLog.log(m_method,6,"Packet to be sent is NULL");
		}catch(IOException ioexp){
		    VFLog.log(m_method,6, "Exception occurred while writing to serial port/socket.", ioexp);
		    return false;
		}
		return bRetVal;
	}

	
	/**
	* 
	* @param data string data to be sent to the device
	* @return
	*/
	public boolean send(String data) {
	    // Same steps as send(byte[]), with the String converted by getBytes for the write.
	    boolean bRetVal = false;
		try{
		    VFLog.log(m_method,4,"Inside send(String)");
		    if((data.regionMatches(false,0,"Q1",0,"Q1".length()))||
                    (data.regionMatches(false,0,"Q3",0,"Q3".length()))){
		        //Do Nothing..
		    }
		    else{
		        m_bDirectIORequest = false;
		    }
		    bRetVal = m_protocol.Write(data.getBytes(), m_nProtocol, false);
		    if(bRetVal == true){
		        if(data.regionMatches(true,0,"XDLD",0,"XDLD".length()) && this instanceof PP201DeviceManager){
		            VFLog.log(m_method,0,"Serial Port is Temporarily Closed");
		            ((PP201DeviceManager)this).tempClose();
		        }
		    }
		}catch(NullPointerException npexp){
		    VFLog.log(m_method,6,"Packet to be sent is NULL");
		}catch(IOException ioexp){
		    VFLog.log(m_method,6, "Exception occurred while writing to serial port/socket.", ioexp);
		    return false;
		}			
		return bRetVal;
	}
	
	
	/**
	* 
	* @param portNo port number to write
	* @param dataPkt the data packet to be sent
	* @param messageType not used
	* @return
	*/
	public boolean passthroughSend(int portNo, byte[] dataPkt, int messageType) {
		// Wraps dataPkt for a passthrough port as 'Z','9','0', then the port as one ASCII digit,
		// then the payload. Port 3 with a 5-byte payload gives a 9-byte packet starting Z903. Only
		// ports 0 to 9 map to a digit. messageType is ignored. Returns the write result, or false
		// on IOException.
		int nLength = dataPkt.length;
		byte[] passthroughPkt = new byte[nLength+4];
		boolean bRetVal = false;

		passthroughPkt[0] = 'Z';
		passthroughPkt[1] = '9';
		passthroughPkt[2] = '0';
		passthroughPkt[3] = (byte)(portNo +'0');
		System.arraycopy(dataPkt, 0, passthroughPkt, 4, nLength);
		try
		{
		   bRetVal = m_protocol.Write(passthroughPkt, m_nProtocol, false);
		}catch(IOException ioexp){
		    VFLog.log(m_method,6,"passthroughSend() caused an Exception.",ioexp);
		    return false;
		}
		return bRetVal;		
	}	
	
	/**
    * Splits the received data into frames and handles ACK, NAK and EOT bytes.
	*
	*/
	protected void ProcessDataReceived() {		
	    // Parses a copy of m_dataReceived from the front. nOffset advances past each recognized
	    // frame or control byte, and at the end the first nOffset bytes are dropped from the
	    // buffer, so an incomplete frame stays there for the next update(). bCanProcessPkt stops
	    // the loop when a frame is not complete yet. bSig tells whether the last STX frame
	    // examined in this call was an S02 frame with a numeric length field.
	    int etx = -1;
	    int nOffset = 0;
	    boolean bCanProcessPkt = true;
	    boolean bSig = false;
	    byte[] data = null;
	    byte nLRC;
	        
	    VFLog.log(m_method,0,"Inside ProcessDataReceived()");
	    if ((data = getDataReceived()) == null) {	        
	        VFLog.log(m_method,5,"getDataReceived returned null byte array.");
	        return;
	    }

	    // Each pass starts at a leading byte. NAK, bare EOT and unexpected bytes set nOffset to
	    // the end, so they discard the rest of the buffer.
	    while ((nOffset < data.length) && bCanProcessPkt) {		
	        // nlength is the count of bytes from the current frame start to the end of the buffer.
	        int nlength = (data.length - nOffset);		
	        switch (data[nOffset]) {

	            case 0x02: { // STX
	                /*The "shortest" packet is STX XXX ETX LRC or <02>xxx<03>c, so
	                 * make sure we have a minimum of 4 bytes.
	                 * 
	                 * case: STX <04> ETX LRC, i.e. <02><04><03><07>
	                 */		
	                if (nlength >= 4) {			
	                    // STX EOT ETX LRC is the device's framed EOT. It is ACKed and handed to
	                    // processPacket as the three bytes STX EOT ETX, without the LRC.
	                    if(data[nOffset + 1] == 0x04) {
	                        m_protocol.SendACK(m_nProtocol); //send Ack for EOT case
	                        byte[] stxeot=new byte[3];
	                        System.arraycopy(data, nOffset, stxeot, 0, 3);
	                        processPacket(stxeot);
	                        stxeot = null; 
	                        nOffset = nOffset + 4; //skip the whole four-byte frame
	                    } else {
	                        // cmd holds up to four bytes after STX and is zero-filled when fewer
	                        // are buffered. It is used for the S02 and XDAT tests and for the
	                        // signature check in the LRC log.
	                        byte[] cmd = new byte[4];
	                        System.arraycopy(data, nOffset+1, cmd, 0, Math.min(4, nlength-1));
	                        if (cmd[0] == 'S' && cmd[1] == '0' && cmd[2] == '2') {
	                            // An S02 frame carries a four-digit decimal length at offsets 5 to
	                            // 8, so at least 9 bytes are needed before it can be read; with
	                            // fewer, parsing stops and waits for more data.
	                            if (nlength >= 2+3+4) {
	                                byte[] bLen = new byte[4];
	                                System.arraycopy(data, nOffset+1+4, bLen, 0, 4);
	                                boolean bLenDigits = true;
	                                for (int i = 0; i < bLen.length; i++) {
	                                    if (bLen[i] < '0' || bLen[i] > '9') {
	                                        bLenDigits = false;
	                                    }
	                                }
	                                if (bLenDigits) {
	                                    // The payload starts at offset 9, so ETX sits at nOffset +
	                                    // length + 9. For example, nOffset 0 and length 0010 put
	                                    // ETX at 19 and the LRC at 20, giving a 21-byte frame.
	                                    // Because the position comes from the length field rather
	                                    // than a search, ETX bytes inside the payload do not end
	                                    // the frame.
	                                    etx = nOffset + 1000*(bLen[0]-'0') + 100*(bLen[1]-'0') + 10*(bLen[2]-'0') + (bLen[3]-'0') + 9;
	                                    VFLog.log(m_method,4,"ProcessDataReceived -S02- etxPos = " + etx + " nlength = " + nlength);
	                                    bSig = true;
	                                } else {
	                                    // For a non-numeric length field, the code falls back to
	                                    // searching for an ETX byte from nOffset; a result before
	                                    // nOffset counts as not found.
	                                    etx = ArrayUtil.rFind(data, nOffset, nlength-1, (byte)0x03);
	                                    if (etx < nOffset) etx = -1;
	                                    bSig = false;
	                                    VFLog.log(m_method,5,"ProcessDataReceived -S02- invalid length field, etxPos = " + etx + " nlength = " + nlength);
	                                }
	                            }
	                            else {
	                                bCanProcessPkt = false;
	                                break;
	                            }
	                        } else {
                                // Frames other than S02 are delimited by searching for an ETX
                                // byte; a result before nOffset means none is buffered yet.
                                etx = ArrayUtil.rFind(data, nOffset, nlength-1, (byte)0x03);
                                if (etx < nOffset) etx = -1;
                                bSig = false;
		                        
	                            VFLog.log(m_method,4,"ProcessDataReceived NORM- etxPos = " + etx + " nlength = " + nlength);
	                        }
	                        // The frame is used only when an ETX was found and the LRC byte after
	                        // it is already buffered; otherwise the else branch stops parsing and
	                        // keeps the bytes.
	                        if ((data.length > (etx + 1)) && (etx > 0)) {
	                            try {
	                                // A non-signature XDAT frame has a four-digit length at offset
	                                // 7, and parsing stops until the whole buffer holds at least
	                                // that length plus 17 bytes. A signature XDAT, found by
	                                // XDAT<FS>1 in the formatted buffer, skips this test. Parse
	                                // errors here are only logged, and the frame goes on as found
	                                // by the ETX search.
	                                if ((new String(cmd)).equals("XDAT")) {
	                                    byte[] sbuf = new byte[4];
	                                    boolean bSignature = false;
	                                    String str = Ascii.FormatBinaryData(data);
	                                    if ((str.indexOf("XDAT<FS>1")) >= 0) {
	                                        bSignature = true;
	                                    }
	                                    if (!bSignature) {
	                                        System.arraycopy(data, nOffset+7, sbuf, 0, 4);
	                                        String s = new String(sbuf);
	                                        int xdat = Integer.parseInt(s);
	                                        if(data.length < (xdat + 17)){
	                                            VFLog.log(m_method, 5, "ProcessDataReceived - Break on partial packet incomplete.");
	                                            bCanProcessPkt = false;
	                                            break;
	                                        }
	                                    }
	                                }
	                            }catch(IndexOutOfBoundsException ioexp){
	                                VFLog.log(m_method,6,"XDAT Array Copy Failed",ioexp);
	                            }catch(Exception ex){
	                                VFLog.log(m_method,6,"Processing XDAT Packet: ",ex);
	                            }                               
	                            // S02 frames are also held back until the buffer reaches length +
	                            // 11 bytes, which matches the 21 bytes of the length-0010 example
	                            // above.
	                            if((new String(cmd)).equals("S02")){
	                                byte[] sbuf = new byte[4];      
	                                try{
	                                    System.arraycopy(data,nOffset+5,sbuf,0,4);
	                                }catch(IndexOutOfBoundsException ioexp){
	                                    VFLog.log(m_method,6,"S02 Response Array Copy Failed: ",ioexp);
	                                }catch(Exception ex){
	                                    VFLog.log(m_method,6,"S02 Response: ",ex);
	                                }
	                                String s = new String(sbuf);
	                                int s02 = Integer.parseInt(s);
	                                if(data.length < (s02 + 11)){
                                        VFLog.log(m_method, 5, "ProcessDataReceived - Break on partial packet incomplete.");
                                        bCanProcessPkt = false;
                                        break;
	                                }
	                            } 
	                            VFLog.log(m_method,2, "ProcessDataReceived - stx,etx,len, " + nOffset + " , " + etx + " , " + nlength);		
	                            // tmp spans STX through LRC and is used only for logging.
	                            byte[]  tmp = new byte[(etx-nOffset)+2]; /*STX and LRC*/								
	                            try{
	                                System.arraycopy(data,nOffset,tmp,0,tmp.length);
	                            }catch(IndexOutOfBoundsException ioexp){
	                                VFLog.log(m_method,6, " ArrayCopy Failed in ProcessDataReceived", ioexp);
	                            }catch(Exception ex){
	                                VFLog.log(m_method,6, "ProcessDataRecieved: ", ex);
	                            }
	                            // The checksum covers nOffset through ETX as computed by
	                            // Protocol.CalcLRC and is compared with the byte after ETX.
	                            nLRC = Protocol.CalcLRC(data, nOffset, (etx+1)-nOffset);

	                            /* check LRC */
	                            if (nLRC != data[etx+1]) {
	                                // On a mismatch the frame is NAKed and dropped, since nOffset
	                                // still moves past it below. Commands that look like
	                                // signatures (81., 71., 710) are logged without their bytes.
	                                // When the protocol's sent-NAK count is 3, a protocol error
	                                // (MSGTYPE 110, reason -2) goes to every active listener
	                                // through ID 9.
	                                VFLog.log(m_method,4, "Read: " + Ascii.FormatBinaryData(tmp));


	                                VFLog.log(m_method,5, "LRC Mismatch- CalcLRC " + nLRC + " dataLRC " + data[etx+1]);
	                                String s = new String(cmd);
	                                boolean bIsSigPacket = false;
	                                if(s.indexOf("81.")>=0 || s.indexOf("71.")>=0 || s.indexOf("710")>=0) {
	                                    bIsSigPacket = true;
	                                }
	                                String partialData = " Packet: " + new String(Ascii.byteArrayToHexString(data,true));
	                                if(bIsSigPacket == false)
	                                    VFLog.log(m_method,5,partialData);
	                                else{
	                                    VFLog.log(m_method,5,"Sen Packet: inside process Data recvd");
	                                }
	                                m_protocol.SendNAK(m_nProtocol);
	                                if (m_protocol.m_naksSent == 3)
	                                {
	                                    RouterMessage msgProtocolError = new RouterMessage();
	                                    msgProtocolError.setValue("MSGTYPE", new Integer(110));
	                                    msgProtocolError.setValue("NOTIFYREASON", new Integer(-2));
	                                    FireEvent(msgProtocolError,9);
	                                }	
	                            }										
	                            else{
	                                VFLog.log(m_method,5, "ProcessDataReceived-Sending ACK");
	                                // For a good frame the ACK goes out first; then STX through
	                                // ETX, without the LRC, goes to processPacket.
	                                m_protocol.SendACK(m_nProtocol);
	                                byte[] tmppacket = new byte[(etx-nOffset)+1]; //STX up to and including ETX
	                                System.arraycopy(data,nOffset,tmppacket,0,tmppacket.length);
	                                VFLog.log(m_method,4,"Read: " + Ascii.FormatBinaryData(tmp));													
	                                processPacket(tmppacket);
	                                tmppacket = null;
	                            }
	                            // The offset moves past ETX and LRC; etx is an absolute index.
	                            nOffset = etx + 2;
	                        }


	                        else {
	                            VFLog.log(m_method,5, "ProcessDataReceived - Break on partial packet incomplete.");
	                            bCanProcessPkt = false;
	                        }
	                    }
	                } else { 	//case of <02><04><03> or less
	                    // With fewer than four bytes from STX, parsing waits for more data.
	                    bCanProcessPkt = false;
	                } 
	                break;
	            }

	            case 0x04: // EOT
	                // With framed EOT expected, a bare EOT is treated as an ACK. The EOT byte in
	                // the buffer is then replaced by the four-byte STX EOT ETX LRC frame so the
	                // next loop pass handles it through the STX path.
	                if(m_protocol.m_bFrameEOTFlag == true){
	                    // The EOT counts as the awaited ACK: the flag is set and the protocol
	                    // event thread gets event 100 before the buffer is rebuilt.
	                    VFLog.log(m_method,5, "packet[0] is EOT");
	                    m_protocol.m_AckReceived = true;
	                    m_protocolEventThread.setEvent(100);
	                    // Drops everything up to and including the EOT from the buffer and then
	                    // prepends the synthetic frame, so any bytes that followed the EOT are
	                    // parsed after it.
	                    adjustDataReceived(nOffset + 1);
	                    nOffset = 0;
	                    data = new byte[4];
	                    data[0] = 0x02;
	                    data[1] = 0x04;
	                    data[2] = 0x03;
	                    data[3] = (byte)0x07; //LRC for <2><4><3> is 0x07
	                    addDataReceived(true, data, 0, 4);
	                    // data is read again so the loop continues from offset 0 of the rebuilt
	                    // buffer.
	                    data = getDataReceived();
	                }	
	                else{
	                    byte[] tmppacket;

	                    // A bare EOT without framing becomes a protocol error to all listeners
	                    // after three sent NAKs. With no NAKs sent, it goes as a one-byte 0x04
	                    // event to listeners 2, 1 and 8, and also to 5 when a direct-IO reply is
	                    // pending, which clears that flag. Any other NAK count drops it with no
	                    // event. The rest of the buffer is discarded either way.
	                    if (m_protocol.m_naksSent == 3)
	                    {
	                        VFLog.log(m_method,5, "Received EOT after 3 NAKS.");
	                        RouterMessage msgProtocolError = new RouterMessage();
	                        msgProtocolError.setValue("MSGTYPE", new Integer(110));
	                        msgProtocolError.setValue("NOTIFYREASON", new Integer(-2));
	                        FireEvent(msgProtocolError, 9);
	                    }
	                    else if (0 == m_protocol.m_naksSent)
	                    {							
	                        tmppacket = new byte[1];
	                        tmppacket[0] = 0x04;
	                        RouterMessage msgDeviceEvent = new RouterMessage();
	                        msgDeviceEvent.setValue("MSGTYPE", new Integer(103));
	                        msgDeviceEvent.setValue("BINARYDATA", tmppacket);
	                        FireEvent(msgDeviceEvent, 2);
	                        FireEvent(msgDeviceEvent, 1);
	                        FireEvent(msgDeviceEvent, 8);
	                                                        	                        
	                        if(m_deviceState.getDirectIOFlag()== 1)
	                        {
	                            VFLog.log(m_method,0, " DirectIO Response...");
	                            FireEvent(msgDeviceEvent, 5);
	                            m_deviceState.setDirectIOFlag(0);
	                        }
	                    }
	                    nOffset = data.length;
	                }	
	                break;
	            			
	            case 0x15: { // NAK
	                // Each NAK from the device is counted, and the third raises a protocol error
	                // with reason -1 for every active listener. The NAK flag and event 100 are
	                // then passed to the protocol event thread, and the rest of the buffer is
	                // dropped.
	                m_protocol.m_naksReceived++;
	                if (m_protocol.m_naksReceived == 3)
	                {
	                    RouterMessage msgProtocolError = new RouterMessage();
	                    msgProtocolError.setValue("MSGTYPE", new Integer(110));
	                    msgProtocolError.setValue("NOTIFYREASON", new Integer(-1));
                        FireEvent(msgProtocolError, 9);
	                }
	                VFLog.log(m_method,0, "ProcessDataReceived - m_NakReceived = true");							
	                m_protocol.m_NakReceived = true;
	                m_protocolEventThread.setEvent(100);
	                nOffset = data.length;
	                break;
	            }						

	            case 0x06: { // ACK
	                VFLog.log(m_method,5, "ProcessDataReceived - m_AckReceived = true");
	                // Only this one byte is consumed, so frames that follow the ACK in the same
	                // buffer are still parsed in this call.
	                m_protocol.m_AckReceived = true;
	                m_protocolEventThread.setEvent(100);								
	                nOffset += 1;
	                break;
	            }
	                
	            default:
	                /*
	                    Unexpected leading byte: NAK it and drop the buffered data
	                */
	                VFLog.log(m_method,2, "ProcessDataReceived - Yuk");
	                // bSig is true only when the last STX frame examined in this call was an S02
	                // frame with a numeric length. In that case listeners 3 and 8 get an empty
	                // MSGTYPE 103 event instead of the protocol error broadcast.
	                m_protocol.SendNAK(m_nProtocol);
	                RouterMessage msgProtocolError = new RouterMessage();
	                if(bSig)
	                {
	                    VFLog.log(m_method,4, "ProcessDataReceived - Yuk in signature packet");
	                    msgProtocolError.setValue("MSGTYPE", new Integer(103));
	                    msgProtocolError.setValue("BINARYDATA", "".getBytes());
	                    FireEvent(msgProtocolError, 3);
	                    FireEvent(msgProtocolError,8);
				
	                }else
	                {
	                    msgProtocolError.setValue("MSGTYPE", new Integer(110));
	                    msgProtocolError.setValue("NOTIFYREASON", new Integer(-2));
	                    FireEvent(msgProtocolError, 9);
	                } 
	                nOffset = data.length; //clear this packet and start with the next packet
	                break;
	            } 				
	        }	
	    // nOffset 0 means nothing was consumed. In the framed-EOT path the buffer was already
	    // trimmed and nOffset restarted at 0, so only bytes consumed after that are removed here.
	    if(nOffset != 0){
	        VFLog.log(m_method,0, "ProcessDataReceived(), data: ", data);
	        adjustDataReceived(nOffset);
	    }
	}

	/**
	* 	Splits a framed packet into its command and data parts and
	* 	dispatches it to the listeners.
	* @param data
	*/
	protected void processPacket(byte[] data)
	{
	    // The input is one frame from STX through ETX without the LRC, so len is the ETX index.
	    // The command is split off according to the packet's shape and the rest becomes sub-data.
	    // dispatchResponse then gets the command, the sub-data and the whole body between STX and
	    // ETX. The device event state is 3 while this runs and 2 afterwards, including after the
	    // EOT early return.
	    int nIndex = 0;
	    boolean bSig = false;
	    String strData = new String(data);
	    // Signature-like contents (81., 71., 73., XGCD, XNFCGETDATA followed by FS, 710) only keep
	    // the packet bytes out of the log.
	    if(strData.length()>0 && ((strData.indexOf("81.")) >= 0 || (strData.indexOf("71.")) >= 0 || (strData.indexOf("73.")) >=0 
	    		|| (strData.indexOf("XGCD")) >= 0 || (strData.indexOf("XNFCGETDATA"+(char)0x1C)) >= 0  || (strData.indexOf("710"))>= 0))
	        bSig = true;

	    if (VFLog.logNeeded(m_method, 0)) {
	        String packetString =  "*** Packet: " + new String(Ascii.byteArrayToHexString(data, true));
	        if(bSig == false)
	            VFLog.log(m_method, 0, packetString);
	        else{
	            VFLog.log(m_method, 0, "*** Packet: inside processPacket");
	        }
	    }
	    
	    m_deviceState.setdeviceEventState(3);
	    String s = new String(data);
	    int len = (data.length - 1);
	    String strCmd = "";
	    byte[] btSubCmd = null;
		
	    // The framed EOT is sent as a single 0x04 byte straight to listener connections 2, 1 and 8
	    // through sendToClient. Unlike FireEvent, this does not acquire the device idle state, and
	    // dispatchResponse is not called.
	    if (data[1] == 0x04) {	/*Does the entire packet = <02><04><ETX> */
	        VFLog.log(m_method,4, "EOT in first byte");
	        byte[] tmppacket = new byte[1];
	        tmppacket[0] = 0x04;

	        RouterMessage msgDeviceEvent = new RouterMessage();
	        msgDeviceEvent.setValue("MSGTYPE", new Integer(103));
	        msgDeviceEvent.setValue("BINARYDATA", tmppacket);
	        sendToClient(m_deviceState.getListenerConnection(2), msgDeviceEvent);
	        sendToClient(m_deviceState.getListenerConnection(1), msgDeviceEvent);
	        sendToClient(m_deviceState.getListenerConnection(8), msgDeviceEvent);
	            
	        m_deviceState.setdeviceEventState(2);		
	        return;
	    }
	    else if(s.regionMatches(false,1,"D4",0,"D4".length())) {
	        // D4 has a two-character command; its sub-data runs from index 3 up to ETX.
	        strCmd = new String(data, 1, "D4".length());
	        int loop1 = len-3;
	        btSubCmd = new byte[loop1];
	        try{
	            System.arraycopy(data, 3, btSubCmd, 0, loop1);
	        }catch(IndexOutOfBoundsException ioexp){
	            VFLog.log(m_method,6, "ArrayCopy Failed in ProcessPacket:  ", ioexp); 
	        }catch(Exception ex){
	            VFLog.log(m_method,6, "ProcessPAcket: : ", ex);
	        }

	    }
	    /*For SFL and X commands the command runs up to the first data delimiter (FS)*/
	    else if((s.regionMatches(false,1,"SFL",0,"SFL".length()))||data[1]=='X'){
	    	int len2 = 0;
	        // The command runs up to the first FS. If no FS is present, the command runs up to
	        // ETX and the data is empty.
	        int i = ArrayUtil.find(data, 1, (data.length-1), (byte)0x1C);
	        if (i < 0) i = len;
	        // Example: STX X D A T FS '1' '2' ETX has len 8 and FS at 5, so the command is XDAT
	        // and the sub-data is the two bytes '1' '2'.
	        strCmd = new String(data, 1, (i-1));
	        // len2 counts the bytes between FS and ETX; when there are none, the sub-data becomes
	        // the one-byte 0x04 placeholder.
	        len2 = Math.max(0, len-(i+1));
	        btSubCmd = new byte[len2];
	        if(len2 == 0){
	            btSubCmd = new byte[1];
	            btSubCmd[0] = 0x04;
	        }
	        else{
	            try{   
	                System.arraycopy(data, i+1, btSubCmd, 0, len2);
	            }catch(IndexOutOfBoundsException ioexp){
	                VFLog.log(m_method,6, "StoreFile ArrayCopy Failed:  ", ioexp);
	            }catch(Exception ex){
	                VFLog.log(m_method,6, "StoreFile Failed: ", ex);
	            } 
	        }
	    } else {
	        // The default shape has a three-character command, with sub-data from index 4 up to
	        // ETX. For example, STX 8 1 . ETX has len 4, so loop is 0 and the sub-data becomes one
	        // placeholder byte: 0x05 for commands starting with 7 and 0x04 otherwise.
	        strCmd = new String(data, 1, Math.min(3, len-1));
	        int loop = len-4;
	        // A frame too short for a three-character command sets m_bDirectIORequest, so
	        // dispatchResponse routes this reply as a direct-IO reply with empty sub-data.
	        if(loop < 0) {
	            VFLog.log(m_method,4,"Unexpected packet ", data);
	            m_bDirectIORequest = true;
	        } else {
	            btSubCmd = new byte[loop];
	        }

	        if(loop == 0) {
	            btSubCmd = new byte[1];
	            if(data[1] == '7')
	                btSubCmd[0] = (byte)0x05;
	            else	
	                btSubCmd[0] = 0x04;
	        } else if(loop < 0) {
	            btSubCmd = new byte[0];
	        } else {
	            try{
	                System.arraycopy(data, 4, btSubCmd, 0, loop);
	            }catch(IndexOutOfBoundsException ioexp){
	                VFLog.log(m_method,6, "ArrayCopy Failed After Extracting Command", ioexp);
	            }catch(Exception ex){
	                VFLog.log(m_method,6, "Failed After Extracting Command" ,ex);
	            }
	        }
	    } 

	    byte[] btCmd = null;
	    int temp;
	    // btCmd is the body between STX and ETX, which most listeners receive as BINARYDATA.
	    btCmd = new byte[(temp = len - 1)]; //packet without STX and ETX
	    try{
	        System.arraycopy(data, 1, btCmd, 0, temp);
	    }catch(IndexOutOfBoundsException ioexp){
	        VFLog.log(m_method,6, "ArrayCopy Failed before Dispatching the DataPacket ", ioexp);
	    }catch(Exception ex){
	        VFLog.log(m_method,6, "Before Dispatching the DataPacket : ", ex);
	    }

	    /**
	     * Dispatch event to listeners by command
	     */
	    dispatchResponse(strCmd, btSubCmd,btCmd);

	    m_deviceState.setdeviceEventState(2);
	}

	
	/**
	*      Calculate LRC
 	* @param data
	* @param nLength
	* @return calculated LRC byte
	*/
	private byte CalcLRC(byte[] data, int nLength) {
		// XOR of bytes 1 to nLength-1, leaving out the leading STX. For 02 04 03 with nLength 3 it
		// gives 04 ^ 03 = 0x07, the LRC written for the synthetic EOT frame.
		byte lrc = data[1];
		
		for (int i=2; i < nLength; i++)
			lrc ^= data[i];

		return lrc;
	}


	/**
	* 
	* @param strCmd command
	* @param data command data
	* @param data1 packet without STX and ETX
	*/
	protected void dispatchResponse(String strCmd, byte[] data,byte[] data1) {
	    
		// Routes one parsed reply: data is the sub-data and data1 the body between STX and ETX. In
		// most cases a pending direct-IO reply (device-state flag 1) goes to listener 5 and clears
		// the flag, a pending direct-IO request goes to m_nDirectIOListener, and otherwise the
		// case's usual listeners get it. The same message object is changed between FireEvent
		// calls, which works because sendToClient serializes it before returning.
		RouterMessage msgDeviceEvent = new RouterMessage();
	
		byte[] data1String = new byte[1]; 
		data1String[0] = (byte)0x1C;	//FS, '1C'H
		String sFS = new String(data1String);
		String s = new String(strCmd);

		boolean bDirectIO = false;
		boolean bDirectIORequest = false;
		boolean bDirectIOResp = false;
		boolean bSig = false;
		
		int commandIndex = m_soConsts.GetCmdIndex(strCmd);

        // Index 2 keeps m_bDirectIORequest set for the next reply; any other index uses it up
        // here.
        if(m_bDirectIORequest) {
            VFLog.log(m_method,2,"m_bDirectIORequest is true...");
            bDirectIORequest = true;
            if(commandIndex != 2)
                m_bDirectIORequest = false;
		}
		if(m_deviceState.getDirectIOFlag() == 1)
		{
		    VFLog.log(m_method,0," DirectIO Response...");
		    bDirectIO = true;
        }
		
		// bSig only decides whether the sub-data bytes appear in the log.
		if(strCmd.length()>0 && ((s.indexOf("81.")) >= 0 || (s.indexOf("71.")) >= 0 || (s.indexOf("73.")) >=0 || (s.indexOf("S02")) >=0
				|| (s.indexOf("710")) >=0 || (s.indexOf("XGCD")) >= 0 || (s.indexOf("XNFCGETDATA")) >=0))
			
			bSig = true;

		VFLog.log(m_method, 0, "dispatchResponse(), command: ", strCmd.getBytes());
		if(VFLog.logNeeded(m_method, 0) && (data.length > 0)) {
	        String packetString =  "*** Packet: " + new String(Ascii.byteArrayToHexString(data, true));
	        if(bSig == false)
	            VFLog.log(m_method, 0, packetString);
	        else{
	            VFLog.log(m_method, 0, "*** Packet: inside dispatch Response");
	        }
	    }
		// MSGTYPE is 113 for a reply to a direct-IO request and 103 otherwise; cases 2 and 12 and
		// the form and default branches set their own.
		if(bDirectIORequest)
		    msgDeviceEvent.setValue("MSGTYPE", new Integer(113));
		else
		    msgDeviceEvent.setValue("MSGTYPE", new Integer(103));

		switch(commandIndex) {

            // For indexes 0, 1 and 11 without direct-IO routing, the sub-data goes to listener 1
            // and the full body to listener 8.
            case 0:
            case 1:
            case 11:			
                msgDeviceEvent.setValue("BINARYDATA", data);
                if(bDirectIO) {
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, 5);
                    m_deviceState.setDirectIOFlag(0);
                } else if(bDirectIORequest){
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, m_nDirectIOListener);
                } else {
                    FireEvent(msgDeviceEvent, 1);
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, 8);
            	}
                break;

            // Index 2 ignores direct-IO state: the sub-data goes to listener 0 with MSRRESPCMD 81.
            // and MSGTYPE forced to 103, then the body goes to listener 8.
            case 2:
                msgDeviceEvent.setValue("BINARYDATA", data);
                msgDeviceEvent.setValue("MSGTYPE", new Integer(103));
                msgDeviceEvent.setValue("MSRRESPCMD", "81.");
                FireEvent(msgDeviceEvent, 0);
                msgDeviceEvent.setValue("BINARYDATA", data1);
                FireEvent(msgDeviceEvent, 8);
                break;

            // Index 3 always sends the sub-data to listener 0 with MSRRESPCMD 82., then sends the
            // body to the direct-IO target or to listener 8.
            case 3:
                msgDeviceEvent.setValue("BINARYDATA", data);
                msgDeviceEvent.setValue("MSRRESPCMD", "82.");
                FireEvent(msgDeviceEvent, 0);
                msgDeviceEvent.setValue("BINARYDATA", data1);
                if(bDirectIO) {
                    FireEvent(msgDeviceEvent, 5);
                    m_deviceState.setDirectIOFlag(0);
                } else if(bDirectIORequest) {
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, m_nDirectIOListener);
                } else {
                    FireEvent(msgDeviceEvent, 8);
                }
                break;

            // Indexes 4 to 6 without direct-IO routing go to listener 2 with the sub-data and to
            // listener 8 with the body.
            case 4:			
            case 5:
            case 6:
                msgDeviceEvent.setValue("BINARYDATA", data);				
                if(bDirectIO) {
                    FireEvent(msgDeviceEvent, 5);
                    m_deviceState.setDirectIOFlag(0);
                } else if(bDirectIORequest) {
                    FireEvent(msgDeviceEvent, m_nDirectIOListener);
                } else {
                    FireEvent(msgDeviceEvent, 2);
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, 8);
                }
                break;				
				                
            case 8:
                // The first sub-data byte is the port as an ASCII digit and the rest is payload,
                // so sub-data 3ABC gives PORTNUMBER 3 and payload ABC. Listener 7 makes FireEvent
                // look up the class registered for that port.
                int nPortNumber = data[0]-'0';
                byte[] tmppacket = new byte[data.length-1];
                System.arraycopy(data, 1, tmppacket, 0, data.length-1);					
                msgDeviceEvent.setValue("PORTNUMBER", new Integer(nPortNumber));
                msgDeviceEvent.setValue("BINARYDATA", tmppacket);	
                
                if(bDirectIO) {
                    FireEvent(msgDeviceEvent, 5);
                    m_deviceState.setDirectIOFlag(0);
                } else if (bDirectIORequest){
                    FireEvent(msgDeviceEvent, m_nDirectIOListener);
                } else
                    FireEvent(msgDeviceEvent, 7);
                break;

            // Indexes 9 and 10 carry the signature header or data under their own key plus the
            // body. Without direct-IO routing they go to listener 3 only when it sent the latest
            // command, and to listener 8 otherwise.
            case 9:				
                msgDeviceEvent.setValue("SIGHEADER", data);					
                if(bDirectIO) {
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, 5);
                    m_deviceState.setDirectIOFlag(0);
                } else if (bDirectIORequest) {
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, m_nDirectIOListener);
                } else {
                    if(m_nLatestListenerID != 3){
                        msgDeviceEvent.setValue("BINARYDATA", data1);
                        FireEvent(msgDeviceEvent, 8);
                    } else {
                        msgDeviceEvent.setValue("BINARYDATA", data1);
                        FireEvent(msgDeviceEvent, m_nLatestListenerID);
                    }                                       
                }
                break;

            case 10:
                msgDeviceEvent.setValue("SIGDATA", data);					
                if(bDirectIO) {
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, 5);
                    m_deviceState.setDirectIOFlag(0);
                } else if (bDirectIORequest) {
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, m_nDirectIOListener);
                } else {
                    if(m_nLatestListenerID != 3){
                        msgDeviceEvent.setValue("BINARYDATA", data1);
                        FireEvent(msgDeviceEvent, 8);
                    } else {
                        msgDeviceEvent.setValue("BINARYDATA", data1);
                        FireEvent(msgDeviceEvent, m_nLatestListenerID);
                    }					
                }
                break;
                
		    // Index 12 is answered as MSGTYPE 113 to the listener that DirectIOSend recorded for
		    // an XDAT command, and the record is then cleared. When no listener is recorded,
		    // control falls through into the form-agent group below.
		    case 12:
    		    if (m_nSFLListener != -1)
                {
                    msgDeviceEvent.setValue("MSGTYPE", new Integer(113));
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    FireEvent(msgDeviceEvent, m_nSFLListener); // Sync response of SFL to listener
                    
                    m_nSFLListener = -1;
                    msgDeviceEvent = null;
                    break;
                }
        
		    // Index 41 clears any recorded SFL listener and then joins the group. Index 12 also
		    // falls in here, but only on the path where that value is already -1.
		    case 41:
        		if (commandIndex == 41)
        			m_nSFLListener = -1;
		    case 13:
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
            case 31:
            case 32:
            case 33:
		    case 34:
		    case 35:
		    case 36:
		    case 37:            
		    case 38:
		    case 39:
		    case 40:
		    case 42:
		    case 43:
		    case 44:
		    case 47:
		    case 48:
		    case 49:
		    case 50:
		    case 51:
                {				
                    // The form-agent group sends the body only: to listener 5 or the direct-IO
                    // listener when those apply, otherwise to the latest listener, or to 8 when
                    // none has been recorded.
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    VFLog.log(m_method,2,"dispatchResponse - Form-Agent event/response, index:" + commandIndex);
                    if(bDirectIO) {
                        FireEvent(msgDeviceEvent, 5);
                        m_deviceState.setDirectIOFlag(0);
                        VFLog.log(m_method,2,"dispatchResponse - Form-Agent event/response,bDirectIO is true");
                        
                    } else if(bDirectIORequest) {
                        FireEvent(msgDeviceEvent, m_nDirectIOListener);
                        VFLog.log(m_method,2,"dispatchResponse - Form-Agent event/response,bDirectIORequest is true");	
                    } else {
                        int listenertoNotify = 8;
                        listenertoNotify = (m_nLatestListenerID == -1) ? (8):(m_nLatestListenerID);
                        FireEvent(msgDeviceEvent, listenertoNotify);
                    } 
                    msgDeviceEvent = null;
                    break;
                }              

            case 14:
                {
                    
                    String strABData = new String(data1);
                    byte[] bt = new byte[1];
                    bt[0] = 0x1C;
                    String strFS = new String(bt);
                    StringTokenizer stFormData = new StringTokenizer(strABData, strFS, false);
                    String strFormAgentEvent = null;
                    // The second FS-separated field is the form-agent event code. If the data has
                    // fewer than two fields, strFormAgentEvent stays null.
                    if(stFormData.countTokens() >= 2) {
                        stFormData.nextToken();
                        strFormAgentEvent = stFormData.nextToken();
                    }
                    // Event code 60 routes this and later form events to listener 8 with 103.
                    // Other codes use whatever run() last set for an XSFM, XNFC or XBATCH command.
                    if("60".equals(strFormAgentEvent)){
                        m_nFormEventListenerID = 8;
                        m_nFormEventMsgType = 103;
                    }
        
                    msgDeviceEvent.setValue("BINARYDATA", data1);
                    msgDeviceEvent.setValue("MSGTYPE", new Integer(m_nFormEventMsgType));
                    FireEvent(msgDeviceEvent, m_nFormEventListenerID);
                    break;
                }

            default:
            
                // Unlisted indexes go to the direct-IO listener, which first adopts the latest
                // listener if none was set, and the direct-IO flag is cleared.
                msgDeviceEvent.setValue("BINARYDATA", data1);
                VFLog.log(m_method,2,"dispatchResponse - Form-Agent event/response, index:" + commandIndex + " data:" + 
            		Ascii.FormatBinaryData(data1) + " m_nDirectIOListner=" + m_nDirectIOListener);
                if(m_nDirectIOListener ==-1){
                    m_nDirectIOListener = m_nLatestListenerID;
            	}
                FireEvent(msgDeviceEvent, m_nDirectIOListener);
                m_deviceState.setDirectIOFlag(0);                
                msgDeviceEvent = null;
		}
	}
	
	
	/**
	* 
	* @param msgDeviceEvent
	* @param listenerID
	*/
	public void FireEvent(RouterMessage msgDeviceEvent, int listenerID) {
	    
		// Delivers a message by listener ID: 0 to 6 and 8 are single listener connections, 7 is
		// passthrough and 9 means every active listener. Any other ID, including -1, is ignored.
		// Send failures only reach the log through sendToClient.
		Socket socket = null;
		RouterMessage msg = null;
		
		VFLog.log(m_method,1,"Inside FireEvent()");
		
		switch(listenerID)
		{
		    case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				// The device idle state is acquired only when the listener has a connection;
				// sendToClient then skips a null socket.
				socket = m_deviceState.getListenerConnection(listenerID);
                if (socket != null) {
                    m_deviceState.acquireDeviceIdleState();
                }
                VFLog.log(m_method,2, "FireEvent -- sending event to listener #" + listenerID);
                sendToClient(socket, msgDeviceEvent);
                socket = null;
			    break;
			
			case 7:
			    synchronized(m_passthroughListenerQ) {
			        // Passthrough messages must carry PORTNUMBER, and the map key is its decimal
			        // string, as stored by addPassThroughListener. The lookup runs while holding
			        // the map's lock.
			        Integer IPassPort = (Integer)msgDeviceEvent.getValue("PORTNUMBER");
                    if(m_passthroughListenerQ.containsKey(IPassPort.toString())) {
                   	    String className = (String) m_passthroughListenerQ.get(IPassPort.toString());
                   	if (null == className)
                   	{
                   		VFLog.log(m_method, 5, "Unable to fire data event to pass through listener.");
                   	}
                   	else
                   	{
                   		// The message goes to the device proxy socket, not a listener socket, with
                   		// MSGTYPE 117 and the registered class name as PROTOCOL. A port with no
                   		// entry, or with a null name, sends nothing.
                   		msgDeviceEvent.setValue("MSGTYPE", new Integer(117));
                        msgDeviceEvent.setValue("PROTOCOL", className);
                        socket = m_deviceProxySocket;
						sendToClient(socket, msgDeviceEvent);
				        VFLog.log(m_method,0, "Passthrough Class Name:" + className);
                    	}
                    }
			    }
			    socket = null;
			    break;
			
			case 9:
				// send to every active listener
				int nListenerCount	= m_deviceState.getActiveListenerSize();
				VFLog.log(m_method,4, "FireEvent -- number of active listeners:" + nListenerCount);
				if (nListenerCount > 0)
					m_deviceState.acquireDeviceIdleState();
				for(int i=0; i< nListenerCount; i++) {
					if(m_deviceState.getActiveListener(i) != null) {
						socket = m_deviceState.getListenerConnection(i);
				        VFLog.log(m_method,4, "FireEvent -- sending event to active listener #" + i);
						sendToClient(socket, msgDeviceEvent);
						socket = null;
					}
				}
				break;
			
			default:
				break;
		}
	}

			
	/**
	* Handle incoming packets from Device
	* Observable Object
	* 
	*/
	public void update(Observable o, Object arg) {
	    // Observer entry point for data from the device link; only MSGTYPE 103 messages with
	    // BINARYDATA are handled. A payload of exactly one byte, 0x7C or 0x7D, is a link status
	    // change. Any other payload is appended to the receive buffer and parsed at once, so
	    // ProcessDataReceived runs on the notifying thread.
	    VFLog.log(m_method,5, "In update");
	    
		RouterMessage eventMessage = (RouterMessage) arg;
		Integer msgType = (Integer) eventMessage.getValue("MSGTYPE");
		if (null == msgType) {
		    VFLog.log(m_method,5, "Received NULL param 'MSG_MSGTYPE' from Observable object.");
		    return;
		}

		switch (msgType.intValue()) {
			case 103: {


				byte[] packet = null;
                try{
                    packet = (byte[]) eventMessage.getValue("BINARYDATA");
                }catch(Exception exp){
                   exp.printStackTrace();
                }
                if(null == packet){
                    VFLog.log(m_method,5, "Received NULL param 'MSG_BINARYDATA' from Observable object.");
                    return;
                }
				String strPacket = new String(packet);
				byte[] barray1= {(byte)0x7C};
				byte[] barray2= {(byte)0x7D};
                // Link disconnect: m_bDisconnected becomes 1, which ends run()'s post-connect
                // wait, and LINKDISCONNECT goes to listeners 0 to 5 and 8.
                if(strPacket.equals(new String(barray1))){
					RouterMessage msgPacket = new RouterMessage();
					msgPacket.setValue("MSGTYPE", new Integer(103));
					msgPacket.setValue("BINARYDATA", "LINKDISCONNECT".getBytes());
                	VFLog.log(m_method,4, "DeviceManager Got Link Disconnect Device Response");
                    if(m_bDisconnected < 0)	{
                        VFLog.log(m_method,5, "Setting m_bDisconnected=1 ");
                        m_bDisconnected = 1;
                    }
                    m_bDisconnected = 1;

                    for(int i = 0; i<6; i++)
                    {
                        FireEvent(msgPacket, i);
                    }
                    FireEvent(msgPacket, 8);
                    return;
                }

                else if (strPacket.equals(new String(barray2))){
					// Link reconnect works like disconnect, setting the status to 0 and sending
					// LINKCONNECT.
					RouterMessage msgPacket = new RouterMessage();
					msgPacket.setValue("MSGTYPE", new Integer(103));
					msgPacket.setValue("BINARYDATA", "LINKCONNECT".getBytes());
                	VFLog.log(m_method,4, "DeviceManager Got Link ReConnected Device Response");
                    if(m_bDisconnected < 0)	{
                        VFLog.log(m_method,5, "Setting m_bDisconnected=0 ");
                        m_bDisconnected = 0;
                    }
                    m_bDisconnected = 0;

                    for(int i = 0; i<6; i++)
                    {
                        FireEvent(msgPacket, i);
                    }
                    FireEvent(msgPacket, 8);
                    return;
                }

				// Appending rather than replacing keeps a partial frame from the previous call in
				// front of the new bytes.
				addDataReceived(false, packet, 0, packet.length);
				ProcessDataReceived();

				break;
			}
			
			default:
				break;
		}
	}

	/**
	* 
	* @param data command to send
	* @param nLength length of the command
	* @return
	*/
	protected boolean DirectIOSend(byte[] data, int nLength) {
		// An XDAT command records m_nDirectIOListener as the SFL listener, so the index-12 reply
		// returns to it; commands shorter than four bytes skip that test. DirectIOResp decides
		// whether a reply is expected, and m_bDirectIORequest is set to match before the write, so
		// the flag is in place when the reply is parsed. nLength is passed on, but the write uses
		// the whole array.
		try{
		    VFLog.log(m_method,2,"Inside DirectIOSend(byte[], ...)");
		    byte[] cmd = new byte[4];
		    try{
		        System.arraycopy(data, 0, cmd, 0, 4);
		        if((new String(cmd)).equals("XDAT")){
		            m_nSFLListener = m_nDirectIOListener;
		        }
		    }catch(IndexOutOfBoundsException ioexp){
		        // commands shorter than four bytes are not XDAT
		    }catch(Exception ex){
		    }
		    if(DirectIOResp(data, nLength)){
		        m_bDirectIORequest = true;
		        VFLog.log(m_method,2,"m_bDirectIORequest is set to true");
		    }
		    else{
		        m_bDirectIORequest = false;
		        VFLog.log(m_method,2,"m_bDirectIORequest is set to false");
		    }
		    return m_protocol.Write(data, m_nProtocol, true);
		}catch(IOException ioexp){
		    VFLog.log(m_method,6, "Exception occurred while writing to serial port.", ioexp);
		    return false;
		}
	}

	/**
	* 
	* @param data command to send
	* @param nLength length of the command
	* @return true if the command gets a DirectIO response
	*/
	protected boolean DirectIOResp(byte[] data, int nLength) {
		// Returns false for the command prefixes 72, Q3, S03, S04, XLED, XBEL, XRST, XMBH,
		// XRSTAPP, XSETVOL, XDVER and Z2, and for XDTX when checkXDTX has found an entry with
		// XDTXResp 0; every other command returns true. Prefixes are compared case-sensitively at
		// the start of the data.
		boolean bRetVal = true;
		String strData = new String(data);
		if(strData.regionMatches(false,0,"72",0,"72".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"Q3",0,"Q3".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"S03",0,"S03".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"S04",0,"S04".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XLED",0,"XLED".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XBEL",0,"XBEL".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XRST",0,"XRST".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XMBH",0,"XMBH".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XRSTAPP",0,"XRSTAPP".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XSETVOL",0,"XSETVOL".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XDVER",0,"XDVER".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"Z2",0,"Z2".length())) {
		    bRetVal = false;
		} else if(strData.regionMatches(false,0,"XDTX",0,"XDTX".length())) {
		    checkXDTX();
		    if(respXDTX) {
		        bRetVal = false;
		    }
		}
		return bRetVal;
	}

	/**
	* 
	* @return a copy of the buffered data, or null if there is none
	*/
	protected byte[] getDataReceived() {
		// Returns a copy of the buffer. ProcessDataReceived works on that copy and changes the
		// buffer only through addDataReceived and adjustDataReceived.
		if(m_dataReceived == null) {
		    VFLog.log(m_method,6,"getDataReceived - m_dataReceived==null!");
		    return m_dataReceived;
		}
		byte[] copy = new byte[m_dataReceived.length];
		try{
		    System.arraycopy(m_dataReceived, 0, copy, 0, m_dataReceived.length);
		}catch(IndexOutOfBoundsException ioexp){
		    VFLog.log(m_method,6," Arraycopy Failed getDataReceived", ioexp);
		}
		return copy;
	}

	/**
	* 
	* @param bPrepend true to put the new data in front of the buffered data
	* @param data
	* @param srcPos
	* @param nLength
	* @return false if there was nothing to add
	*/
	protected boolean addDataReceived(boolean bPrepend, byte[] data, int srcPos, int nLength) {
		// Appends nLength bytes of data starting at srcPos, or prepends them when bPrepend is set;
		// for example, buffer AB plus CD gives ABCD, or CDAB when prepending. An empty buffer is
		// filled from index 0 of data, and both callers here pass srcPos 0. Copy errors are only
		// logged, and the method still returns true.
		boolean bRetVal = true;
		VFLog.log(m_method,0,"addDataReceived - srcPos=" + srcPos + " length=" + nLength);
		if(nLength > 0) {
		    try{
		        if(null == m_dataReceived) {
		            m_dataReceived = new byte[nLength];
		            System.arraycopy(data, 0, m_dataReceived, 0, nLength);
		            VFLog.log(m_method,0,"addDataReceived - new packet received: ", data);
		        } else {
		            byte[] newData = new byte[m_dataReceived.length + nLength];
		            if(bPrepend) {
		                System.arraycopy(m_dataReceived, 0, newData, nLength, m_dataReceived.length);
		                System.arraycopy(data, srcPos, newData, 0, nLength);
		            } else {
		                System.arraycopy(m_dataReceived, 0, newData, 0, m_dataReceived.length);
		                System.arraycopy(data, srcPos, newData, m_dataReceived.length, nLength);
		            }
		            m_dataReceived = newData;
		            newData = null;
		            VFLog.log(m_method,0,"addDataReceived - appended data, packet now is:", m_dataReceived);
		        }
		    }catch(IndexOutOfBoundsException ioexp){
		        VFLog.log(m_method,6,"ArrayCopy in AddDataReceived Failed " + ioexp);
		    }catch(Exception ex){
		        VFLog.log(m_method,6," AddDataReceived Failed " + ex);
		    }
		} else {
		    bRetVal = false;
		}
		VFLog.log(m_method,0,"addDataReceived - returning bRetVal=" + bRetVal);
		return bRetVal;
	}

	/**
	* Drops the first nLength bytes of the buffered data.
	* @param nLength
	*/
	protected void adjustDataReceived(int nLength) {
		// Removes the first nLength bytes; dropping as many as are buffered, or more, sets the
		// buffer to null. For example, 10 buffered bytes and nLength 4 leave the last 6. A zero or
		// negative nLength, or a null buffer, changes nothing.
		int newLen = 0;
		VFLog.log(m_method,2,"adjustDataReceived - length=" + nLength);
		if(nLength > 0) {
		    try{
		        if(null != m_dataReceived) {
		            newLen = m_dataReceived.length - nLength;
		            VFLog.log(m_method,5,"adjustDataReceived - newLen=" + newLen);
		            if(newLen <= 0) {
		                m_dataReceived = null;
		            } else {
		                byte[] remaining = new byte[newLen];
		                System.arraycopy(m_dataReceived, nLength, remaining, 0, newLen);
		                m_dataReceived = remaining;
		                remaining = null;
		            }
		        }
		    }catch(IndexOutOfBoundsException ioexp){
		        VFLog.log(m_method,6,"ArrayCopy in AdjustDataReceived Failed " + ioexp);
		    }catch(Exception ex){
		        VFLog.log(m_method,6,"AdjustDataReceived Failed " + ex);
		    }
		}
		VFLog.log(m_method,0,"adjustDataReceived - newLen=" + newLen);
	}

	/**
	* 
	* @param socket
	* @param message
	*/
	protected void sendToClient(Socket socket, RouterMessage message) {
		// Serializes the message with the router composer and writes it to the socket's output
		// stream in one write. A null socket, meaning no listener, is skipped, and write errors
		// are logged rather than thrown, so callers cannot tell whether a send failed.
		VFLog.log(m_method,0,"sendToClient - entered");
		if(null == socket) {
		    VFLog.log(m_method,0,"sendToClient - No listener in the eventlistener queue! Exiting...");
		    return;
		}
		try{
		    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		    byte[] serialized = m_messageComposer.serialize(message);
		    if(VFLog.logNeeded(m_method, 0)) {
		        Integer msgType = (Integer) message.getValue("MSGTYPE");
		        VFLog.log(m_method,0,"sendToClient - messagetype= " + msgType);
		    }
		    out.write(serialized);
		}catch(IOException ioexp){
		    VFLog.log(m_method,6,"Error sending message to Client", ioexp);
		}
	}

	@Override
	public void run() {		
		// Worker loop for queued client requests. It polls m_SOMsgQueue with a 5-second timeout,
		// so m_bKeepRunning is checked again at least that often, and handles one message per pass
		// by its MSGTYPE. Unknown types do nothing, and a message without MSGTYPE is only logged.
		Thread.currentThread().setName("DevMgr-Common");
		
		m_StartupLatch.release(); //tell parent thread it is your turn to continue
		
	     while (m_bKeepRunning == true) {

	         try {
                 RouterMessage soMessage = (RouterMessage) m_SOMsgQueue.poll(5000);
                 if(null != soMessage){
                     VFLog.log(m_method,0,"Processing message from deviceProxy.");
                     
                     Integer iMessageType = (Integer) soMessage.getValue("MSGTYPE");
                     if (null != iMessageType) {
                         switch (iMessageType.intValue()) {
                             
                             case 105:
                                 // Open request: connects through the subclass and remembers the
                                 // entry. On success it waits up to 550 ms for update() to report
                                 // link status in m_bDisconnected and replies with MSGTYPE 102,
                                 // CONNECT 1 and that status, which stays -1 if nothing arrived in
                                 // time. A reported disconnect also disconnects this listener
                                 // before the reply. A failed connect replies with CONNECT 0 and
                                 // LINKDISCONNECT 1.
                                 JposEntry entry = (JposEntry) soMessage.getValue("JPOSENTRY");
                                 if(null == entry) {
                                     VFLog.log(m_method,6,"The JposEntry does not exist.");
                                     break;
                                 }
                                 boolean bConnectStatus =  Connect(entry);
                                 jp = entry;
                                 Socket socket = (Socket)soMessage.getValue("SOCKET");
                                 Integer iListenerID = (Integer)soMessage.getValue("LISTENERID");
                                 long startTime1 = System.currentTimeMillis();
                                 long elTime1 = startTime1;     
                                 if(bConnectStatus==true) {
                                     VFLog.log(m_method,5, "Goes into waiting state till DIsconnect Detected");
                                     // The loop reads the clock again without sleeping until 550
                                     // ms pass or the status changes. m_bDisconnected is volatile,
                                     // so the write from the update() thread becomes visible here.
                                     while((elTime1 - startTime1)<550 && m_bDisconnected == -1) {
                                         elTime1 = System.currentTimeMillis(); 
                                     }
                                     VFLog.log(m_method,5, "After Wait DIsconnect Detected"+m_bDisconnected);
                                     RouterMessage msgData = new RouterMessage();
                                     msgData.setValue("MSGTYPE", new Integer(102));
                                     msgData.setValue("LISTENERID", iListenerID);                                 
                                     msgData.setValue("CONNECT", new Integer(bConnectStatus==false ? 0:1));
                                     msgData.setValue("LINKDISCONNECT", new Integer(m_bDisconnected));
                                     if(m_bDisconnected == 1) {
                                         Disconnect(iListenerID.intValue(), socket);
                                     }
                                 sendToClient(socket, msgData);
                                 } else { 
                                     VFLog.log(m_method,0,"After Wait DIsconnect Detected"+m_bDisconnected);
                                     RouterMessage msgData = new RouterMessage();
                                     msgData.setValue("MSGTYPE", new Integer(102));
                                     msgData.setValue("LISTENERID", iListenerID);                                 
                                     msgData.setValue("CONNECT", new Integer(bConnectStatus==false ? 0:1));
                                     msgData.setValue("LINKDISCONNECT", new Integer(1));
                                 sendToClient(socket, msgData);
                                 }
                                                                
                                 break;
                                 
                         	case 52:
                                 VFLog.log("m_method", 0, "Inside Reconnect");

                                 entry = (JposEntry) soMessage.getValue("JPOSENTRY");
                                 // Reconnect calls tempConnect on the RS232 subclass only; other
                                 // comm types do nothing here, and failures are only logged.
                                 if(this instanceof PP201DeviceManager) {
                                     try {
                                         ((PP201DeviceManager)this).tempConnect();
                                     } catch(Exception e) {
                                         VFLog.log(m_method,0,"Failed to tempConnect ", e);
                                     }
                                 }
                                 
                                 
                                 break;
                             case 104:
                                 // Close request: disconnects when both socket and listener ID are
                                 // present, then answers with MSGTYPE 121, which sendToClient
                                 // skips when the socket is null.
                                 socket = (Socket) soMessage.getValue("SOCKET");
                                 iListenerID = (Integer)soMessage.getValue("LISTENERID");
                                 if(null != socket && null != iListenerID) {
                                     Disconnect(iListenerID.intValue(),socket);
                                 }
                                 RouterMessage msgData = new RouterMessage();
                                 msgData.setValue("MSGTYPE", new Integer(121));
                                 sendToClient(socket, msgData);
                                 break;

                             case 100:
                                 // Device command from a listener, as STRINGDATA or, when that is
                                 // absent, BINARYDATA; the binary path applies the same rules to
                                 // its formatted text. The reply, MSGTYPE 123, has ERRORCODE 0
                                 // when the write succeeded and 1 otherwise. LISTENERID must be
                                 // present because it is logged first.
                                 VFLog.log(m_method,4,"Sending Device Cmd");
                                 String str = (String)soMessage.getValue("STRINGDATA");
                                 byte[] binPkt = (byte[]) soMessage.getValue("BINARYDATA");
                                 boolean bRetVal = false;
                                 socket = (Socket) soMessage.getValue("SOCKET");
                                 iListenerID = (Integer)soMessage.getValue("LISTENERID");
                                 VFLog.log(m_method,4,"Listener ID  = "+iListenerID.toString());
								if (null != str) {
									// Commands with the prefixes 72, N72, Q and XCHKHLTH do not
									// become the latest listener, so routing of later replies
									// stays with the previous sender.
									if ((!((str.startsWith("72")) || (str.startsWith("N72")) || (str.startsWith("Q")) || (str.startsWith("XCHKHLTH")))))
									{
										m_nLatestListenerID = iListenerID.intValue();
										VFLog.log(m_method,0,"Setting the listenerID: "+m_nLatestListenerID);										
									}
									else
									{
										VFLog.log(m_method,0,"Latest listener not Set");
									}
									// XSFM and XNFC commands route later form-agent events to this
									// listener as MSGTYPE 103; the binary path also matches
									// XBATCH.
									if(str.startsWith("XSFM") || str.startsWith("XNFC")){
									   m_nFormEventListenerID = m_nLatestListenerID;
									   m_nFormEventMsgType = 103;
						           }
									// When a direct-IO reply is pending and this command gets no
									// reply according to noDirectIOResponse, the flag is cleared;
									// otherwise dispatchResponse would send the next reply to
									// listener 5.
									if(m_deviceState.getDirectIOFlag() == 1)
									{
										if(noDirectIOResponse(str))
										    m_deviceState.setDirectIOFlag(0);											
									}
									bRetVal = send(str);
                                 } else if (null != binPkt) {
									String temp = Ascii.FormatBinaryData(binPkt);
									if (!(temp.startsWith("72") || temp.startsWith("N72") || temp.startsWith("Q") || temp.startsWith("XCHKHLTH")))
									{
										m_nLatestListenerID = iListenerID.intValue();
										VFLog.log(m_method,0,"Setting the listenerID: "+m_nLatestListenerID);										
									}
									else
									{
										VFLog.log(m_method,0,"Latest listener not Set");
									}
									
									if(temp.startsWith("XSFM") || temp.startsWith("XBATCH") || temp.startsWith("XNFC")){
									   m_nFormEventListenerID = m_nLatestListenerID;
									   m_nFormEventMsgType = 103;
                                   }
									if(m_deviceState.getDirectIOFlag() == 1)
									{
										if(noDirectIOResponse(temp))
											m_deviceState.setDirectIOFlag(0);											
									}									
									bRetVal = send(binPkt);
								}
								RouterMessage msgData1 = new RouterMessage();
								msgData1.setValue("MSGTYPE", new Integer(123));
                                msgData1.setValue("LISTENERID", iListenerID);                                
                                msgData1.setValue("ERRORCODE", new Integer(bRetVal==false ? 1:0));
								sendToClient(socket, msgData1);
                                 break;

                         	case 122:
                                 binPkt = (byte[]) soMessage.getValue("BINARYDATA");
								 // Direct-IO command: the sender becomes m_nDirectIOListener, XSFM
								 // and XBATCH route later form events to it as MSGTYPE 113, and
								 // the data goes out through DirectIOSend. No reply message is
								 // sent here, and LISTENERID must be present.
								 m_nDirectIOListener = ((Integer)soMessage.getValue("LISTENERID")).intValue();
								if(null != binPkt) {
            						String temp = Ascii.FormatBinaryData(binPkt);
									if(temp.startsWith("XSFM") || temp.startsWith("XBATCH")) {
										m_nFormEventListenerID = m_nDirectIOListener;
									    m_nFormEventMsgType = 113;
									}
									
									DirectIOSend(binPkt, binPkt.length);
                                } else {
                                VFLog.log(m_method,5,"Null byte message in SEND_DEVICE_DIRECTIO_CMD!");
                            }
                                 break;
                                 
                            case 107:
                                 // Release request: forwarded only when both socket and listener
                                 // ID are present; no reply is sent.
                                 socket = (Socket) soMessage.getValue("SOCKET");
                                 iListenerID = (Integer)soMessage.getValue("LISTENERID");
                                 if(null != socket && null != iListenerID) {
                                    releaseDevice(iListenerID.intValue(),socket);
                                 }
                                 break;

                             case 106:
                                 // Claim request: answers with MSGTYPE 119 and CLAIM 1 or 0; a
                                 // missing socket or ID is only logged and gets no answer.
                                 int count = 0;
                                 socket = (Socket) soMessage.getValue("SOCKET");
                                 iListenerID = (Integer)soMessage.getValue("LISTENERID");
                                 VFLog.log(m_method,4,"Got Claim device");
                                 if(null != socket && null != iListenerID) {
                                     bRetVal = claimDevice(iListenerID.intValue(),socket);
                                     msgData = new RouterMessage();
                                     msgData.setValue("MSGTYPE", new Integer(119));
                                     msgData.setValue("LISTENERID", iListenerID);
                                     msgData.setValue("CLAIM", new Integer(bRetVal==false ? 0:1));
                                     sendToClient(socket, msgData);
                                 } else {
                                     VFLog.log(m_method,6,"NULL param in CLAIM_DEVICE message.");
                                 }

                                 break;
                                 
                             case 115:
                                 // Registers a passthrough port and its class name from the entry.
                                 entry = (JposEntry)soMessage.getValue("JPOSENTRY");
                                 if(null == entry) {
                                     VFLog.log(m_method,5,"The JposEntry does not exist.");
                                     break;
                                 }
                                 addPassThroughListener(entry);
                                 break;
                             case 116:
                                 // Unregisters a passthrough port; this also calls Disconnect for
                                 // listener 7.
                                 Integer iPassPort = (Integer)soMessage.getValue("PORTNUMBER");
                                 if(null == iPassPort) {
                                     VFLog.log(m_method,5,"Proxy message is missing the port parameter.");
                                     break;
                                 }
                                 removePassThroughListener(iPassPort.intValue());
                                 break;
                             case 117:
                                 // Passthrough data from the proxy is split like processPacket but
                                 // without an STX. D4 takes two characters, data of three bytes or
                                 // more takes three, and shorter data leaves the command and
                                 // sub-data empty. btCmd drops only the first byte, and all three
                                 // go to dispatchResponse as if they had been read from the
                                 // device.
                                 byte[] btSubCmd = new byte[0];
                                 byte[] cmdData = (byte[]) soMessage.getValue("BINARYDATA");

                                 if(null != cmdData) {
                                     String strData = new String(cmdData);
                                     String strCmd = "";
                                                                          
                                 	if (strData.regionMatches(false,0,"D4",0,"D4".length()))
                                 	{
                                     	strCmd = new String(cmdData, 0, "D4".length());
										int lenD4 = cmdData.length-2;
                                     	btSubCmd = new byte[lenD4];
                                     	try{
                                         	System.arraycopy(cmdData, 2, btSubCmd, 0, lenD4);
                                     	}catch(IndexOutOfBoundsException ioexp){
                                         	VFLog.log(m_method,6, " PassThru Failed", ioexp);
                                     	}
                                 	}
                                 	else if (3 <= cmdData.length) {
                                     	strCmd = new String(cmdData, 0, 3);
                                     	btSubCmd = new byte[cmdData.length-3];
                                     	try{
                                         	System.arraycopy(cmdData, 3, btSubCmd, 0, cmdData.length-3);
                                     	}catch(IndexOutOfBoundsException ioexp){
                                         	VFLog.log(m_method,6, " PassThru Failed", ioexp);
                                     	}
                                 	} 
                                                                   
                                 	// Empty cmdData gives an empty btCmd.
                                 	byte[] btCmd = new byte[Math.max(0, cmdData.length - 1)];
                                 	try{
                                     	System.arraycopy(cmdData, 1, btCmd, 0, cmdData.length - 1);
                                 	}catch(IndexOutOfBoundsException ioexp){
                                     	VFLog.log(m_method,6, " PassThru Failed", ioexp);
                                 	}
                                     
                                     dispatchResponse(strCmd,btSubCmd,btCmd);
                                                                   
                                    VFLog.log(m_method,0,"Passthrough Command: "+strCmd);
  									VFLog.log(m_method,0,"Passthrough Data: "+btSubCmd);
                              }  
                              break;
                             case 118:
                                 // Passthrough send: STRINGDATA is preferred over BINARYDATA, and
                                 // the write result is not reported back. LISTENERID must be
                                 // present when data is given, since it is unboxed for the ignored
                                 // messageType argument.
                                 iPassPort = (Integer)soMessage.getValue("PORTNUMBER");
                                 String s2  = (String)soMessage.getValue("STRINGDATA");
                                 binPkt = (byte[]) soMessage.getValue("BINARYDATA");
								iListenerID = (Integer)soMessage.getValue("LISTENERID");
								 if(null == iPassPort) {
                                     VFLog.log(m_method,5,"Proxy message is missing the port parameter.");
                                      break;
                                  }
								 	                                 
								 bRetVal =false;
								if (null != s2) {
								   bRetVal = passthroughSend(iPassPort.intValue(), s2.getBytes(), iListenerID.intValue());
                                } else if (null != binPkt) {
								   bRetVal = passthroughSend(iPassPort.intValue(), binPkt, iListenerID.intValue());								
								}
                                 break;
                            default:
                                 break;
                         }
                         VFLog.log(m_method,0,"Done processing message from deviceProxy.");
                     } else {
                         VFLog.log(m_method,5,"GetValue MSGTYPE returned NULL.");
                     }
                 }

	         } catch (InterruptedException iexp) {
	             // An interrupt while polling is logged, and the loop keeps running as long as
	             // m_bKeepRunning is true.
	             VFLog.log(m_method, 6, "InterruptedException", iexp);
	         }
	     }
		
	     VFLog.log(m_method, 0, "DevMgr-Common - run - thread stopping...");

		m_ShutdownLatch.release();
		VFLog.log(m_method, 0, "DevMgr-Common - run - thread stopped");
	}	
	
	/**
	* 
	* @param entry
	* @return Connect Status
	*/
	public boolean Connect(JposEntry entry) {
		// Dispatches to the subclass that matches m_commType; if the constructor's comm type does
		// not match the concrete class, the cast throws ClassCastException. Any other type returns
		// false.
		boolean bConnectStatus = false;
		
		switch(m_commType) {
		    case COMMTYPE_RS232:
		        bConnectStatus = ((PP201DeviceManager)this).Connect(entry);
		        break;
			    
		    case COMMTYPE_USB:
		        bConnectStatus = ((USBDeviceManager)this).Connect(entry);
		        break;
			    
		    case COMMTYPE_TCPIP:
		        bConnectStatus = ((TCPIPDeviceManager)this).Connect(entry);
		        break;
			    
		    default:
		        break;			
		}
		
		return bConnectStatus;
	}
	
	/**
	* 
	* @param nListenerID
	* @param socket
	* @return
	*/
	public boolean Disconnect(int nListenerID, Socket socket) {
		// Same dispatch as Connect; removePassThroughListener uses it with listener 7 and a null
		// socket.
		boolean bRetVal = false;
		
		switch(m_commType) {
	        case COMMTYPE_RS232:
	            bRetVal = ((PP201DeviceManager)this).Disconnect(nListenerID, socket);
	            break;
		    
	        case COMMTYPE_USB:
	            bRetVal = ((USBDeviceManager)this).Disconnect(nListenerID, socket);
	            break;
		    
	        case COMMTYPE_TCPIP:
	            bRetVal  = ((TCPIPDeviceManager)this).Disconnect(nListenerID, socket);
	            break;
		    
	        default:
	            break;			
		}
		
		return bRetVal;
	}
	
    /**
    * 
    * @param nListenerID
    * @param socket
    */
    public void releaseDevice(int nListenerID, Socket socket) {
        // Only listener IDs 0 to 6 and 8 are passed to the device state; 7, 9 and any other ID are
        // ignored, and the socket is not used.
        VFLog.log(m_method, 1, "Inside releaseDevice()");
        switch(nListenerID) {
            case 0:
            case 1:
            case 2:
            case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				m_deviceState.releaseDevice(nListenerID);
				break;
			
            default:
                break;
        }
    }
    
    /**
    * 
    * @param nListenerID
    * @param socket
    * @return
    */
    public boolean claimDevice(int nListenerID, Socket socket) {
        // Claims go to the device state with the listener's socket for IDs 0 to 6 and 8; any other
        // ID returns false.
        boolean bRetVal = false;
        
        VFLog.log(m_method, 1, "Inside claimDevice()");
        switch(nListenerID) {
            case 0:
            case 1:
            case 2:
            case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				bRetVal = m_deviceState.claimDevice(nListenerID, socket);
				break;
			
            default:
                break;
        }
        return bRetVal;
    }
    
    /**
    * 
    * @param entry
    */
    public void addPassThroughListener(JposEntry entry) {
        // Registers a protocol class name for a passthrough port, keyed by the port's decimal
        // string as FireEvent expects. A missing PASSTPORT or a null PROTCLASSNAME adds nothing, a
        // missing PROTCLASSNAME property stores an empty name, and a port already registered keeps
        // its first name. The device link is opened only while m_portAttachments is 0.
        Integer IPassPort;
        VFLog.log(m_method, 1, "Inside addPassThroughListener()");

        IPassPort = null;
        if (entry.hasPropertyWithName("PASSTPORT"))
            IPassPort = (Integer) entry.getPropertyValue("PASSTPORT");
        if (null == IPassPort)
            return;

        String str = "";
        if (entry.hasPropertyWithName("PROTCLASSNAME")) {
            str = (String) entry.getPropertyValue("PROTCLASSNAME");
            VFLog.log(m_method, 3, "Add Passthrough Name:" + str);
        }
        if (null == str)
            return;

        if (m_passthroughListenerQ.containsKey(IPassPort.toString()) == true)
            return;

        m_passthroughListenerQ.put(IPassPort.toString(), str);

        if (m_portAttachments == 0)
        {
            connectToDevice(entry);
        }
    }
    
    /**
    * 
    * @param port
    */
    public void removePassThroughListener(int port) {
        // Removes the port's entry if there is one, then calls Disconnect for listener 7 whether
        // or not the port was registered.
        Integer iPort = new Integer(port);
        String s1 = null;
        VFLog.log(m_method, 1, "Inside removePassThroughListener()");

        if (m_passthroughListenerQ.containsKey(iPort.toString()) == true) {
            m_passthroughListenerQ.remove(iPort.toString());
        }
        Disconnect(7, null);
    }

    /**
    * 
    * @param entry
    * @return
    */
    private boolean connectToDevice(JposEntry entry) {
        // Same subclass dispatch as Connect, used by addPassThroughListener; unknown comm types
        // give false.
        boolean connectStatus = false;
        
        switch(m_commType) {
	        case COMMTYPE_RS232:
	            connectStatus = ((PP201DeviceManager)this).connectToDevice(entry);
	            break;
		    
	        case COMMTYPE_USB:
	            connectStatus = ((USBDeviceManager)this).connectToDevice(entry);
	            break;
		    
	        case COMMTYPE_TCPIP:
	            connectStatus  = ((TCPIPDeviceManager)this).connectToDevice(entry);
	            break;
		    
	        default:
	            break;			
		}
		
		return connectStatus;
    }

	 private boolean noDirectIOResponse(String str) {
		 // Returns true for commands that get no reply, which run() uses to clear a pending
		 // direct-IO flag: prefixes 72, S03, S04, Q3, XMBH, XRST, XRSTAPP, XBEL, XLED, XSETVOL,
		 // Z2, XDVER, XNFC, N72 and Q72, and XDTX once checkXDTX sets respXDTX. XNFC, N72 and Q72
		 // are not in DirectIOResp's list, so those commands still count as expecting a direct-IO
		 // reply there.
		 boolean bretVal =false;
		 
		 if(str.startsWith("72")) {
		     bretVal = true;
		 } else if(str.startsWith("S03")) {
		     bretVal = true;
		 } else if(str.startsWith("S04")) {
		     bretVal = true;
		 } else if(str.startsWith("Q3")) {
		     bretVal = true;
		 } else if(str.startsWith("XMBH")) {
		     bretVal = true;
		 } else if(str.startsWith("XRST")) {
		     bretVal = true;
		 } else if(str.startsWith("XRSTAPP")) {
		     bretVal = true;
		 } else if(str.startsWith("XBEL")) {
		     bretVal = true;
		 } else if(str.startsWith("XLED")) {
		     bretVal = true;
		 } else if(str.startsWith("XSETVOL")) {
		     bretVal = true;
		 } else if(str.startsWith("Z2")) {
		     bretVal = true;
		 } else if(str.startsWith("XDVER")) {
		     bretVal = true;
		 } else if(str.startsWith("XNFC")) {
		     bretVal = true;
		 } else if(str.startsWith("N72")) {
		     bretVal = true;
		 } else if(str.startsWith("Q72")) {
		     bretVal = true;
		 } else if(str.startsWith("XDTX")) {
		     checkXDTX();
		     if(respXDTX == true) {
		         bretVal = true;
		     }
		 }
		 return bretVal;
	 }
	 /**
    * 
    */
    private void shutdownDeviceProxy() {
    	 // Acts only when there are no port attachments: it closes the current DeviceProxy
    	 // instance if one exists and clears m_bKeepRunning, so run() leaves its loop within one
    	 // 5-second poll.
    	 DeviceProxy proxy;
    	 if (m_portAttachments == 0)
    	 {
    		VFLog.log(m_method,2,"shutdownDeviceProxy : shutting down the DeviceProxy thread."); 
       	 	proxy = DeviceProxy.getCurrentInstance();
       	 	if (proxy != null)
       	 	{   		 	
       	 		proxy.closeProxy();
       	 		proxy = null;
       	 	}
       	 	m_bKeepRunning = false;
     	 }
     }
}
