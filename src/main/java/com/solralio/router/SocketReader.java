/*
 * Reads one client socket on its own thread. Each chunk of received bytes goes to a
 * MessageProtocol that assembles complete messages; each message is deserialized with the
 * MessageComposer, tagged with the source socket under SOCKET and put on the shared queue. When
 * the peer closes the connection and the reader is marked as connected to a device, it queues a
 * one-byte type 103 message, except where the OS name contains "uni" or "lin". The loop ends on
 * end of stream, any Throwable or shutdown, and the socket is then closed.
 */
package com.solralio.router;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.events.EventThread;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

public class SocketReader extends Thread {
	DataInputStream m_dis;
	Socket m_socket;

	LinkedQueue m_toFileQ;
	boolean m_bKeepRunning = false;
	MessageProtocol m_messageProtocol;
	MessageComposer m_messageComposer;
	EventThread m_event=null;
	protected String m_method = "SocketReader";
	private boolean connectedToDevice = false;
	private boolean isUnix=false;
	
	public boolean isConnectedToDevice() {
		return connectedToDevice;
	}
	/**
	 * The OS check runs only in this setter, so isUnix stays false unless the setter is called.
	 */
	public void setConnectedToDevice(boolean connectedToDevice) {
		this.connectedToDevice = connectedToDevice;
		String osname = System.getProperty("os.name");
		osname = osname.toLowerCase();
		// Matches lower-cased OS names containing "uni" or "lin", such as "linux". Names like "mac
		// os x" and "windows 10" do not match.
		if (  osname.indexOf("uni") >= 0 || osname.indexOf("lin") >= 0 )   {
			isUnix = true;
		}
	}
	public SocketReader(Socket p_socket, 
			LinkedQueue p_toFileQ, 
			MessageComposer p_messageComposer,
			MessageProtocol p_messageProtocol,
			EventThread event){
		m_event = event;
		init(p_socket, p_toFileQ, p_messageComposer,p_messageProtocol);
	}

	public SocketReader(Socket p_socket, 
			LinkedQueue p_toFileQ, 
			MessageComposer p_messageComposer,
			MessageProtocol p_messageProtocol){
		init(p_socket, p_toFileQ, p_messageComposer,p_messageProtocol);
	}

	private void init(Socket p_socket, 
			LinkedQueue p_toFileQ, 
			MessageComposer p_messageComposer,
			MessageProtocol p_messageProtocol) {
		m_toFileQ = p_toFileQ;
		// Set true before the stream is opened. If getting the input stream fails, the flag is
		// cleared and run exits at once without reading.
		m_bKeepRunning   = true;
		m_socket           = p_socket;
		m_messageComposer  = p_messageComposer;
		m_messageProtocol  = p_messageProtocol;

		VFLog.log( m_method, 1, "init - socket = " + 
				m_socket.getInetAddress() + ":" + m_socket.getPort() + " <=> " + m_socket.getLocalAddress() + ":" + m_socket.getLocalPort() );

		try {
			m_dis = new DataInputStream(
					m_socket.getInputStream());
		} catch (java.io.IOException ex) {
			m_bKeepRunning = false;
			ex.printStackTrace();
		} catch (Exception ex) {
			m_bKeepRunning = false;
			VFLog.log( m_method, 6, "init() - exception occurred during SocketReader startup.", ex);
			ex.printStackTrace();
		}
	}

	public void run() {
		byte[] buffer = new byte[1024];
		int bytesRead = 0;                   // value returned by read
		byte[] inTransitBytes = null;   // next complete message, or null

		VFLog.log( m_method, 1, Thread.currentThread().getName() + " - run - starting SocketReader thread." );

		while(m_bKeepRunning){
			try {
				// Blocks until at least one byte arrives, then returns up to 1024 bytes, or -1 at
				// end of stream.
				bytesRead = m_dis.read(buffer);

				if (bytesRead == -1) {
					m_bKeepRunning = false;
					if(connectedToDevice){
						System.out.println(" Server Disconneted  ");
						// The marker message carries the single byte 0x7C as BINARYDATA plus the
						// socket, in the same type 103 form as device data.
						byte[] inTransitBytes1 = new byte[1];
						inTransitBytes1[0]= 0x7C;
						Message msg = new RouterMessage();
						msg.setValue("MSGTYPE", new Integer(103));
						msg.setValue("BINARYDATA",inTransitBytes1);
						msg.setValue("SOCKET",m_socket);
						// the disconnect marker is not queued on Unix
						if(!isUnix){
						m_toFileQ.put(msg);
						} 
					}
				} else{
					// A right-sized copy goes to the protocol, and buffer is reused by the next
					// read.
					byte[] readbuffer = new byte[bytesRead];
					System.arraycopy(buffer,0, readbuffer, 0, bytesRead); 

					// messageAvailable returns the next complete message or null. Calling it again
					// with an empty array drains frames already buffered, so one read holding two
					// frames yields two queued messages.
					inTransitBytes = m_messageProtocol.messageAvailable(readbuffer);
					while (null != inTransitBytes) {
						Message msg = 
							(Message) m_messageComposer.deserialize(inTransitBytes);

						msg.setValue("SOCKET", m_socket);
						m_toFileQ.put(msg);

						inTransitBytes = m_messageProtocol.messageAvailable(new byte[0]);
						if(m_event!=null){
							// Each queued message also signals the optional event thread with code
							// 300.
							m_event.setEvent(300);
						}	
					}
				}
			} catch (Throwable t) {
				// Any Throwable, such as a deserialize failure or an interrupted put, ends the
				// loop without logging.
				m_bKeepRunning = false;
				
			}
		}
		try {
			// The socket is closed however the loop ended, and errors from close are ignored.
			m_socket.close();
		} catch (Throwable ex) {
		}
	}
	
	public void shutdown() {
		// Only clears the flag. A thread blocked in read stays there until data, end of stream or
		// an error arrives.
		m_bKeepRunning = false;
	}
}//end SocketReader
