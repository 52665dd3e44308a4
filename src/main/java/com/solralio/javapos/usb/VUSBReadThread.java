/*
 * Polls a USB port's input stream on its own thread. Each chunk of received bytes becomes a type
 * 103 RouterMessage holding the bytes under BINARYDATA, put on the device event queue supplied by
 * the caller. startup and shutdown coordinate with the thread through latches: startup returns
 * once run has begun, and shutdown clears the run flag, posts a type 120 message on the thread's
 * private queue and waits until run exits. Between read bursts the loop waits up to 200 ms on that
 * private queue, which is how the shutdown message wakes it.
 */
package com.solralio.javapos.usb;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.router.RouterMessage;

import java.io.IOException;

public class VUSBReadThread extends Thread {
	private final String  m_method            = "VUSBReadThread";
	/**
	 * Private queue that only run reads. shutdown posts to it, and run also puts each data message
	 * here, where the next poll picks it up.
	 */
	private LinkedQueue   m_threadEventQueue  = new LinkedQueue(); 
	private LinkedQueue   m_deviceEventQueue  = null;
	/**
	 * Both latches are released by run, at start and at exit; startup and shutdown block on
	 * acquire until then.
	 */
	private Latch         m_StartupLatch      = new Latch();
	private Latch         m_ShutdownLatch     = new Latch();

	private static VUSBPort m_vUSBPort           = null;

	private boolean       m_bKeepRunning      = false;

	public VUSBReadThread(VUSBPort p_vUSBPort, LinkedQueue deviceEventQueue)
	{
		m_vUSBPort = p_vUSBPort;
		m_deviceEventQueue = deviceEventQueue;
	}

	public boolean startup()
	{
		VFLog.log(m_method, 0, "Inside startup()");
		boolean bStartupSuccess = true;

		// A second startup while the flag is set returns true without starting the thread again.
		if (true == m_bKeepRunning) {
			return (bStartupSuccess);
		}

		try {
			m_bKeepRunning = true;
			start();
			m_StartupLatch.acquire();
		} catch (InterruptedException e) {
			bStartupSuccess = false;
			VFLog.log(m_method, 6, "Exception occurred during start up: ", e);
		}
		return (bStartupSuccess);
	}

	public boolean shutdown() {
		VFLog.log(m_method, 0, "Inside shutdown()");

		boolean bShutdownSuccess = true;

		if (false == m_bKeepRunning) {
			return (bShutdownSuccess);
		}

		try {
			m_bKeepRunning = false;

			RouterMessage eventMsg = new RouterMessage();
			eventMsg.setValue("MSGTYPE", new Integer(120));
			m_threadEventQueue.put(eventMsg);

			m_ShutdownLatch.acquire();

		} catch (Exception e) {
			bShutdownSuccess = false;
			VFLog.log(m_method, 6, "Exception occurred during shut down: ", e);
		}
		return (bShutdownSuccess);
	}

	public void run() {
		Thread.currentThread().setName("VUSBReadThread");
		VFLog.log(m_method, 1, "Starting USB-mode read thread.");

		m_StartupLatch.release();

		int BytesRead     = 0;
		int TotalBytesRead= 0;
		// Get the device InputBuffer size.
		int InputBufferSize = m_vUSBPort.getInputBufferSize();
		// The buffer is sized once from the port. Each read fills it from BytesRead onward, asking
		// only for the space that is left.
		final byte[] InputBuffer     = new byte[InputBufferSize];

		while (m_bKeepRunning)
			try {
			    int dataAvailable = 0;
			    // The inner loop keeps reading while the stream returns a positive count. A result
			    // of 0 or less ends the burst and falls through to the queue poll.
			    while( ( dataAvailable = m_vUSBPort.m_inputStream.read(
					InputBuffer, 
					BytesRead, 
					InputBufferSize - BytesRead) ) > 0) {
				// Checks the running total against the buffer size. If the total would overflow,
				// the burst is abandoned without queuing those bytes.
				if(BytesRead + dataAvailable <= InputBufferSize) {
				    BytesRead += dataAvailable; 
				    VFLog.log(m_method, 2, "#bytes read=" + BytesRead);
				}
				else {
				    VFLog.log(m_method, 5, "Got more bytes than we can handle, InputBufferSize=" 
					    + InputBufferSize  + ", BytesRead=" + dataAvailable + ", TotalBytesRead="+BytesRead);
				    break;
				}
				try {
				    RouterMessage eventMsg = new RouterMessage();
				    // Each message gets its own copy sized to the bytes read, so InputBuffer can
				    // be reused. BytesRead then returns to 0, so the next read starts at index 0.
				    byte[] data = new byte[BytesRead];
				    System.arraycopy(InputBuffer, 0, data, 0, BytesRead);
				    eventMsg.setValue("MSGTYPE", new Integer(103));
				    eventMsg.setValue("BINARYDATA", data);
                    m_deviceEventQueue.put(eventMsg);

				    m_threadEventQueue.put(eventMsg);
				    VFLog.log(m_method, 2, "Put data into queue");
				    BytesRead = 0;
				    TotalBytesRead = 0;
				} catch (InterruptedException e) {
				    VFLog.log(m_method, 6, 
					    "Exception occurred while putting device message into queue.", e);
				}
				// Pauses 100 ms between successive reads within a burst.
				Thread.sleep(100);
			    }
			    // poll returns null after 200 ms if nothing is queued. Any message, including the
			    // type 120 sent by shutdown, resets the counters and loops back to recheck
			    // m_bKeepRunning.
			    RouterMessage msg = (RouterMessage)m_threadEventQueue.poll(200);
			    if(msg != null){
				VFLog.log(m_method, 1, "Processing eventThread message.");
				BytesRead = 0;
				TotalBytesRead = 0;
				continue;
			    }
			} catch(InterruptedException e) {
			    // An interrupt or a read failure is logged and the loop continues while the flag
			    // is set.
			    VFLog.log(m_method, 6, "InterruptedException occurred while attempting to sleep.", e);
			} catch(IOException e) {
			    VFLog.log(m_method, 6, "IOException occurred while reading from USB port.", e);
			}
		VFLog.log(m_method, 1, "Ending main thread.");
		// Releasing this latch lets the waiting shutdown caller return.
		m_ShutdownLatch.release();
	}
}
