package com.solralio.javapos.protocol;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventThread;
import com.solralio.util.ArrayUtil;
import com.solralio.util.Ascii;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class pertains to the Visa2 class of communication protocols
 * CASE 2 - <STX> payload <ETX> LRC
 * and CASE 1 - <ACK> or <NAK>
 *
 */

public class Visa2Protocol extends Protocol
{

    private int transmitPacketSize = 1024;	// Maximum bytes per socket write
    public boolean m_bFrameEOTFlag = false;

    /**
     * Constructor
     * @param deviceEventQueue queue of device events
     * @param protocolEventThread protocol thread event object
     * @param os socket output stream
     */
	 public Visa2Protocol(  LinkedQueue deviceEventQueue,
                            EventThread protocolEventThread,
                            OutputStream os)
    {
		super(deviceEventQueue, protocolEventThread, os);
		m_method = "V2Protocol";
    }
    
    public void setTransmitPacketSize(int transmitPacketSize) {
    	this.transmitPacketSize = transmitPacketSize;
    }

	 /**
	  * Data Output Method
	  * @param outputData Data buffer to be sent to device
	  * @param controlType protocol 'type'
	  * @param bDirectIO DirectIO request flag
	  * @return True if the device acknowledged the data
	  */
	 public boolean Write(byte[] outputData, int controlType, boolean bDirectIO) throws IOException
	 {
	 	boolean bResult = false;
	 	byte[] outData = null;

	 	// Counters are reset per call, so they describe only the current send.
	 	m_naksReceived = 0;
	 	m_naksSent = 0;

	 	// Alert Protocol and Connection bDirectIO has been requested
	 	m_bDirectIO = bDirectIO;
	 	// Add CONTROL DATA
	 	outData = addControlData(outputData, outputData.length, controlType);
	 	if (null == outData)
	 	{
	 		VFLog.log(m_method, 5, "AddControlData() returned null.");
	 		return bResult;
	 	}
	 	try
	 	{
	 		byte[][] split = null;

	 		synchronized(writeMutex){
	 			// Large frames go out in transmitPacketSize pieces with a 40 ms pause each; the
	 			// mutex is held throughout so ACK/NAK writes cannot land between pieces.
	 			if(outData.length>transmitPacketSize){
					//Loop over the send
					split = splitArray(outData, transmitPacketSize);
					for(int j1=0; j1<split.length; j1++) {
							m_dos.write(split[j1]);
							try{Thread.sleep(40);}catch(Exception ex){}
					}
				}
				else m_dos.write(outData);
			}

			String str = new String(outData);
			if (str.indexOf("Z60") > 0 || str.indexOf("Z62") > 0 || str.indexOf("Z68") > 0)
			{
				VFLog.log(m_method, 4, "PIN request sent");
			} else
			{
			 VFLog.log(m_method, 4, "Written: ", outData);
			}

			boolean mContinue = true;
			int nSendCount = 1;
			while (mContinue == true)
			{
				// Each wait uses m_nSendTimeout (2000 ms by default); a timeout arrives as event
				// 998.
				int nEvent = m_protocolEventThread.WaitForMultipleObjects(m_nSendTimeout);
				switch(nEvent)
				{
					// ACK/NAK received
					case 100:
					{
						/////////////////////////////////////
						VFLog.log(m_method, 2, "ACK event.");
						/////////////////////////////////////
						if(m_AckReceived)
						{
							bResult = true;
							mContinue = false;
							m_AckReceived = false;
						}
						else if(m_NakReceived)
						{
							/////////////////////////////////////
							VFLog.log(m_method, 2, "NAK event.");
							/////////////////////////////////////
							if(nSendCount >= m_nRetryLimit)
								mContinue = false;
							else
								m_protocolEventThread.setEvent(103);
							m_NakReceived = false;
						}
						else
						{
							VFLog.log(m_method, 5, "Event error - No ACK or NAK.");
							// An event 100 with neither flag set is treated as success.
							bResult = true;
							mContinue = false;
						}
					}
					break;

					// Resend
					case 103:
					{
						// Resend repeats the framed bytes already built, so the LRC and length
						// prefix are not recomputed.
						split = null;
						synchronized(writeMutex){
							if(outData.length>transmitPacketSize){
								split = splitArray(outData, transmitPacketSize);
								for(int i2=0; i2<split.length; i2++) {
										m_dos.write(split[i2]);
										try{Thread.sleep(40);}catch(Exception ex){}
								}
							} else m_dos.write(outData);
						}
						nSendCount++;
						VFLog.log(m_method, 4, "Written AGAIN: ");
					}
					break;
					// Timed out
					case 998:
					{
						/////////////////////////////////////
						VFLog.log(m_method, 4, "Timeout event.");
						/////////////////////////////////////
						// If resent too many times, droppack quietly
						if(nSendCount >= m_nRetryLimit)
							mContinue = false;
						else
							m_protocolEventThread.setEvent(103);
					}
					break;
					default:
					VFLog.log(m_method, 5, "Unknown Event: " + nEvent );
					mContinue = false;
					break;
				}
			}
		}

		catch (IOException ex)
		{
			VFLog.log(m_method, 6, "IOException occurred while writing to socket.", ex);
			throw ex;
		}

		return (bResult);
	}


			/**
			* SetFrameEOTFlag Method
			* @param bFlag frame EOT flag
			*/
			public void SetFrameEOTFlag(boolean bFlag)
			{
				m_bFrameEOTFlag = bFlag;
			}

			/**
			* DirectIO Processing Method
			* @param data received data; ACK or NAK is signalled to the protocol thread
			*/
			public void processDirectIO(byte[] data)
			{
				// ACK
				if (6 == data[0])
				{
					VFLog.log(m_method, 0, "processDirectIO - ACK received");
					m_AckReceived = true;
					m_protocolEventThread.setEvent(100);
				}
				// NAK
				else if (21 == data[0])
				{
					VFLog.log(m_method, 0, "processDirectIO - NAK received");
					m_NakReceived = true;
					m_protocolEventThread.setEvent(100);
				}
			}
		public static boolean validPacket(byte[] bb, int n1, int n2)
		{
			// EOT, ACK and NAK are complete on their own
			if (4 == bb[n1] || 6 == bb[n1] || 21 == bb[n1])
				return true;
			if (2 != bb[n1])
				return false;

			//CASE 2 - <STX> payload <ETX> LRC
			// Search for <ETX>
			int nETX = ArrayUtil.rFind(bb,n1,n2,(byte) 3);
			// If the last byte in range is ETX, the search steps back one, so an LRC that equals
			// 0x03 is not taken for the ETX.
			if((nETX - n1 )+1 == n2)
				nETX--;
			// Frame must end with <ETX> followed by the LRC
			if (nETX != -1 && n2 == ((nETX - n1)+1)+1)
			{
				byte bLRC = bb[nETX + 1];
				// CalcLRC skips the STX, so the check covers payload through ETX, matching how
				// AddControlData builds the LRC.
				if (Protocol.CalcLRC(bb, n1, (nETX - n1)+1) == bLRC)
				{
					VFLog.log("V2Protocol", 0, "Received GOOD packet");
					if(VFLog.logNeeded("V2Protocol", 0))
					{
						// The string is built but discarded, so nothing is logged here.
						new StringBuffer().append("*** Packet: ")
								.append(new String(Ascii.byteArrayToHexString(bb, true))).toString();
					}
					return true;
				}
				VFLog.log("V2Protocol", 0, "LRC mismatch");
				return false;
			}
			VFLog.log("V2Protocol", 0, "Not a complete packet");
			return false;

		}
	}
