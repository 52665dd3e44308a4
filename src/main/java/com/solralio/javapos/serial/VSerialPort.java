/*
 * Wraps one javax.comm serial port for a device. The Set* methods only store the port name, baud
 * rate, data bits, stop bits and parity, and Open uses them to find, open and configure the
 * matching port. Open then starts a VSerialReadThread that reads the public input stream and puts
 * received data on the device event queue given to the constructor. Close and tempClose stop that
 * thread before closing the streams and the port. The port list and the last identifier examined
 * are static, so every instance shares them.
 */
package com.solralio.javapos.serial;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class VSerialPort
{
    private final String m_method = "VSerialPort";

    private VSerialReadThread m_receiveThread = null;
    public SerialPort m_serialPort;
    private OutputStream m_outputStream = null;
    public InputStream m_inputStream = null;

    /**
     * Queue received data is posted to; it is handed on to the read thread each time Open starts
     * one.
     */
    private LinkedQueue m_deviceEventQueue = null;

    private static Enumeration m_portList;
    private static CommPortIdentifier m_portId;

    private int m_nDataBits = 0;
    private int m_nParity = 0;
    private int m_nStopBits = 0;
    private int m_nBaudRate = 0;
    private String m_strPortName = "";

    private boolean m_bPortOpened = false;

    /**
     * Read by VSerialReadThread.startup and shutdown: when true and the OS name contains neither
     * "uni" nor "lin", a carrier-detect poll thread is started and waited for.
     */
    private boolean carrierThreadCreate = true;
    /**
     * When true, the read thread handles each data-available event with a single read through
     * os4690Read instead of draining the stream.
     */
    private boolean tailgate = false;
    /**
     * Chooses, in Open, between a fresh driver reload through enumerateComPorts and the identifier
     * list javax.comm already holds.
     */
    private boolean refreshPortList=true;
    
	public void setRefreshPortList(boolean refreshPortList) {
		this.refreshPortList = refreshPortList;
	}

    public VSerialPort( LinkedQueue deviceEventQueue )
    {
        m_deviceEventQueue = deviceEventQueue;
    }
  
    

    public SerialPort getSeralPort()
    {
        return m_serialPort;
    }

    public OutputStream getOutputStream()
    {
        return m_outputStream;
    }

    // Clears the cached port list and reloads the driver so the ports are enumerated afresh
    public static Enumeration enumerateComPorts()
    {

		// Setting the private static masterIdList to null through reflection drops the cached
		// identifiers, and calling the private loadDriver with java.home/lib/javax.comm.properties
		// registers the ports again. Any failure is only logged, and the identifiers javax.comm
		// then reports are returned.
		try
    	{
    		VFLog.log("SERIALPORT",0,"Enumerating Comm ports");
    		
			Field f = CommPortIdentifier.class.getDeclaredField("masterIdList");
			f.setAccessible(true);
			f.set(null,null);
			
			String strProps = System.getProperty("java.home")
					+ File.separator + "lib" + File.separator
					+ "javax.comm.properties";
			
			Method m = CommPortIdentifier.class.getDeclaredMethod("loadDriver", new Class[]{String.class});
			m.setAccessible(true);
			m.invoke(null, new Object[]{strProps});
    		
    	}
    	catch(Exception ex)
    	{
    		VFLog.log("VSerialPort",5,"getPortIdentifiers()",ex);
    	}
    	

    	return CommPortIdentifier.getPortIdentifiers();

    }
    public boolean Open()
    {
        VFLog.log("VSerialPort", 4,   "Opening serial port.");
        boolean bRet = false;

        // With refreshPortList false, ports attached since the driver first loaded are not seen.
        if(!refreshPortList)
        {
        	m_portList = CommPortIdentifier.getPortIdentifiers();
        }
        else
        {
        	m_portList = VSerialPort.enumerateComPorts();
        }
        
		if(!m_portList.hasMoreElements())
        {
        	VFLog.log(m_method, 5,
                      "getPortIdentifiers() returned 0 identifiers."  );
        }
        while (m_portList.hasMoreElements())
        {
        // Every identifier is examined; only a serial port whose name equals m_strPortName is
        // opened.
        m_portId = (CommPortIdentifier) m_portList.nextElement(); 
        if ((m_portId.getPortType() == CommPortIdentifier.PORT_SERIAL)  
            && ( m_portId.getName().equals (m_strPortName) ))
             {
                 try
                 {
                     // The owner name is "VSerialPort" and the open waits up to 2000 ms for
                     // another owner to release the port.
                     m_serialPort = (SerialPort) m_portId.open("VSerialPort", 2000);
                 }
                 catch (PortInUseException e)
                 {
                     VFLog.log(m_method, 5,
                               "Exception caught while attempting to open serial port.", e);
                     // A port in use stops the search, so bRet stays false and no read thread is
                     // started.
                     break;
                 }

                 try
                 {
                     m_outputStream = m_serialPort.getOutputStream();
                     m_inputStream = m_serialPort.getInputStream();
                 }
                 catch (IOException e)
                 {
                     VFLog.log(m_method, 5,
                               "IOException caught.", e);
                 }

                 try
                 {
                     // Argument order follows SerialPort.setSerialPortParams: baud, data bits,
                     // stop bits, parity. Only success here marks the open as done; rejected
                     // values close the port again.
                     m_serialPort.setSerialPortParams(m_nBaudRate, m_nDataBits, m_nStopBits, m_nParity);
                     bRet = true;
                 }
                 catch (UnsupportedCommOperationException e)
                 {
                     VFLog.log(m_method, 5,
                               "UnsupportedCommOperationException caught.", e);
                     m_serialPort.close();
                 }
             }
         }
        
        if (bRet)
        {
            // The read thread constructor reads the baud rate from m_serialPort, so the port must
            // be open and configured first. For 9600 baud it pauses 9600 / 1000 = 9 ms between
            // reads.
            m_receiveThread = new VSerialReadThread(this, m_deviceEventQueue);
            if (null == m_receiveThread)
            {
                bRet = false;
            }
            else if (false == m_receiveThread.startup())
            {
                VFLog.log(m_method, 0,
                          "Error starting Serial port receive thread.");
                m_receiveThread = null;
                bRet = false;
                // A read thread that does not start leaves the port closed and not marked open.
                m_serialPort.close();
                m_bPortOpened = false;
            }
            else
            {
                m_bPortOpened = true;
            }
        }

        return bRet;
    }

    public boolean isTailgate()
    {
        return tailgate;
    }

    public void setTailgate(boolean tailgate)
    {
        this.tailgate = tailgate;
    }
    
	public boolean Close()
	{
		VFLog.log(m_method, 4, "Closing serial port.");
		boolean ok = true;

        // Stop the read thread, then close the streams and the port
        if (false == m_receiveThread.shutdown())
        {
            VFLog.log(m_method, 0,
                      "Error shutting down Serial port receive thread.");
            ok = false;
        }
        m_receiveThread = null;

        try
        {
            m_outputStream.close();
        }
        catch (IOException e)
        {
            // don't care
        }

		try
        {
			m_inputStream.close();
		}
        catch (IOException e)
        {
			// don't care
		}

		m_serialPort.close();
		m_bPortOpened = false;
		VFLog.log(m_method, 4, "Done closing serial port.");

		return ok;

	}

    public boolean isPortOpened()
    {
        return m_bPortOpened;
    }

    private void PurgeBuffers(boolean input, boolean output)
    {
        if (input)
        {
            int nRead = 0;
            try
            {
				// Skips whatever is buffered, repeating until available reports 0, because data
				// can arrive while skipping.
				while (0 < (nRead = m_inputStream.available()))
                {
					m_inputStream.skip(nRead);
				}
			}
			catch (IOException e)
			{
				// don't care
            }
        }

		if (output)
        {
			try
            {
				m_outputStream.flush();
			}
            catch (IOException e)
            {
				// don't care
			}
		}
	}	// PurgeBuffers


    public void Write(byte ch) throws IOException
    {
        byte [] data = new byte[1];
        data[0] = ch;

        m_outputStream.write(ch);
    }


	public void Write(byte [] data) throws IOException
    {
        m_outputStream.write(data);
    }


	public void enableReading(boolean bEnable)
    {
        m_serialPort.notifyOnDataAvailable(bEnable);
	}

	// Sets DTR and reports whether DSR follows it
	public boolean SetDTRLine(boolean dtrValue)
    {
        boolean isDSR = false;

        m_serialPort.setDTR(dtrValue);
        isDSR = m_serialPort.isDSR();

		return isDSR == dtrValue;
	}


	public void SetPortName(String strPortName)
    {
		m_strPortName = strPortName;
	}

	public void SetDataBits(int nDataBits)
    {
		m_nDataBits = nDataBits;
	}

	public void SetParity(int parity)
    {
		m_nParity= parity;
	}

	public void SetStopBits(int nStopBits)
    {
		m_nStopBits = nStopBits;
	}

	public void SetBaudRate(int nBaudRate)
    {
		m_nBaudRate = nBaudRate;
	}

	/**
	 * The setters only take effect on the next Open, so an open port is closed and reopened with
	 * the stored values. A closed port is left alone and true is returned.
	 */
	public boolean SetCommParams()
    {
		boolean bRet = true;

		if (m_bPortOpened)
        {
			// Close and re-open the com port
			if (false == Close())
            {
				bRet = false;
			}
            else
            {
				bRet = Open();
			}
		}
        
		return bRet;
	}

	/**
	 * Same steps as Close, but the shutdown result is only logged, not returned.
	 */
	public void tempClose()	{
		VFLog.log(m_method, 4, "Temp Closing serial port.");
		boolean ok = true;

        // Stop the read thread, then close the streams and the port
        if (false == m_receiveThread.shutdown()) {
            VFLog.log(m_method, 0,
            "Error shutting down Serial port receive thread.");
            ok = false;
        }
        m_receiveThread = null;

        try {
            m_outputStream.close();
        }
        catch (IOException e) {
            // don't care
        }

		try {
			m_inputStream.close();
		}
		catch (IOException e) {
			// don't care
		}

		m_serialPort.close();
		m_bPortOpened = false;
		VFLog.log(m_method, 4, "Done closing serial port.");
	}

	public void setCarrierThreadCreate(boolean carrierThreadCreate)
    {
		this.carrierThreadCreate = carrierThreadCreate;
	}

	public boolean isCarrierThreadCreate() 
    {
		return carrierThreadCreate;
	}

	public String getPortName()
	{
		return m_strPortName;
	}
}
