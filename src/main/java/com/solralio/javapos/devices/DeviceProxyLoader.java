/*
 * Decides whether to start a DeviceProxy in this process by first asking whatever listens on the
 * target host and port for its status. getProxyStatus opens a socket, sends one admin status
 * request and waits for a single reply on a queue fed by a SocketReader. Each constructor creates
 * a DeviceProxy only when that check returns 5002, which covers no listener, no reply, or a reply
 * whose ADMINRESULT is 0 or missing. The JposEntry path also requires PROXYSTARTUP to equal
 * "local".
 */
package com.solralio.javapos.devices;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import jpos.config.JposEntry;

/**
 * Starts a local Device Proxy when none is answering on the configured port.
 */

public class DeviceProxyLoader {
    /**
     * Stays null when a proxy was already answering or when the entry did not ask for local
     * startup.
     */
    private DeviceProxy m_deviceProxy = null;
    public String m_strIPAddress = "localhost";
    public int m_nPort = 9800;

    /**
     * Constructor. First accessor to set up the Device Proxy.
     */
    public DeviceProxyLoader() {
        // Probes with the field defaults, localhost and 9800, which match DeviceProxy's default
        // port.
        if (5002 == getProxyStatus(m_strIPAddress, m_nPort)) {
            m_deviceProxy = new DeviceProxy();
        }
    }

    /**
     * Secondary constructor.
     *
     * @param nPortNumber The port to be used for the Device Proxy.
     */
    public DeviceProxyLoader(int nPortNumber) {
        if (5002 == getProxyStatus(m_strIPAddress, nPortNumber)) {
            m_deviceProxy = new DeviceProxy(nPortNumber);
        }
    }

    public DeviceProxyLoader(JposEntry entry){
        Connect(entry);
    }

    private void Connect(JposEntry entry) {
        try{
            if(entry.hasPropertyWithName("PROXYIPADDRESS"))
                m_strIPAddress = (String)entry.getPropertyValue("PROXYIPADDRESS");
            // The cast requires an Integer value; any other type throws, is caught below, and no
            // proxy starts, although the address may already have been overwritten.
            if(entry.hasPropertyWithName("PROXYPORTNUMBER"))
                m_nPort = ((Integer)entry.getPropertyValue("PROXYPORTNUMBER")).intValue();
            //Check if local proxy is set to startup in dynamic mode or not
            if(entry.hasPropertyWithName("PROXYSTARTUP")){
                if((0==((String)entry.getPropertyValue("PROXYSTARTUP")).compareTo("local")) && (5002 == getProxyStatus(m_strIPAddress, m_nPort)))
                {
                    m_deviceProxy = new DeviceProxy(m_nPort);
                }

            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static int getProxyStatus(String ipAddress, int port) {
        // Starts at 5002 so that a refused connection, a timeout or any exception all report that
        // no proxy is answering.
        int retVal = 5002;
        SocketReader oReader = null;
        Socket oSock = null;
        DataOutputStream oOS = null;
        LinkedQueue Q = null;
        try {
            VFLog.log("DeviceProxyLoader", 4, "Attempting to open proxy port " + port + " on " + ipAddress);
            oSock = new Socket(ipAddress, port);
            Q = new LinkedQueue();
            oReader = new SocketReader(oSock, Q, new RouterMessageComposer(),
                   new RouterMessageProtocol());
            oReader.start();
            oOS = new DataOutputStream(oSock.getOutputStream());
            //send admin command to proxy
            RouterMessage msg =  new RouterMessage();
            // This message shape matches DeviceProxy.run: a non-null PROXYMSGTYPE routes it to the
            // admin branch, and ADMINMSGTYPE 5003 makes the proxy reply with ADMINRESULT 1 while
            // it is running.
            msg.setValue("PROXYMSGTYPE",new Integer(5000));
            msg.setValue("ADMINMSGTYPE",new Integer(5003));
            byte[] byteMsg = new RouterMessageComposer().serialize(msg);
            oOS.write(byteMsg);
            msg = null;
            // Waits at most 5000 ms; a null result leaves retVal at 5002.
            msg = (RouterMessage)Q.poll(5000);
            if(null!=msg){
                Integer reValue = (Integer)msg.getValue("ADMINRESULT");

                if (null != reValue){
                    // Example: a running proxy replies with ADMINRESULT 1, giving 5001, so no
                    // second proxy is created.
                    retVal = reValue.intValue()==0?5002:5001;
                }
            }

        }
        catch (Exception e) {
            // The finally block still runs before this value is returned, so the socket is closed
            // on failure too.
            return retVal;
        }
        finally {
            try {
                if (null != oOS){
                    oOS.close();
                    oOS = null;
                }
                if (null != oSock){
                    oSock.close();
                    oSock = null;
                }
            }
            catch (IOException ex) {
                VFLog.log("DeviceProxyLoader", 0, "CAUGHT EXCEPTION",ex);
            }
            oReader = null;
            Q = null;
        }
        return(retVal);
    }
}
