package com.solralio.javapos.devices;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.router.ListenerConnectionHandler;
import com.solralio.router.MessageComposer;
import com.solralio.router.RouterMessage;
import com.solralio.router.RouterMessageComposer;
import com.solralio.router.RouterMessageProtocol;
import com.solralio.router.SocketListener;
import com.solralio.router.SocketReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This class keeps track of the message queue for the Device Proxy and
 * handles passing messages to the appropriate module. If no module is available
 * to handle the message then it will create a new instance of the appropriate one.
 * This class also acts as the network interface with the client side of the Device
 * Proxy.
 */

public class DeviceProxy extends Thread implements ListenerConnectionHandler {

    private VFLog m_log = new VFLog();
    private static String m_method = "DeviceProxy";
    /**
     * Set only at the end of a constructor, after startup() returns. getCurrentInstance() stays
     * null until then, and it is null again after shutdown() or closeProxy().
     */
    private static DeviceProxy m_instance = null;
    /**
     * Class names of the device managers currently running on the device proxy,
     * index-aligned with m_deviceManagers.
     */
    private Vector m_deviceManagerClassNames = new Vector();
    /**
     * Names and managers are appended as a pair and never removed, so the same index finds a class
     * name and its manager.
     */
    private Vector m_deviceManagers = new Vector();
    public static int m_nDefaultPort = 9800;
    private LinkedQueue m_toFileQ;
    /**
     * run() releases this once the socket listener start has been attempted, whether or not it
     * succeeded, so the constructor never blocks forever.
     */
    private Latch m_StartupLatch = new Latch();
    private Latch m_ShutdownLatch = new Latch();
    /**
     * Cleared by shutdown(), by the 5004 admin command or by closeProxy(). The loop notices within
     * one 5 second poll.
     */
    private boolean m_bKeepRunning = false;
    private LinkedList m_listOfClients = new LinkedList();
    /**
     * The message queue containing messages to be processed
     */
    private LinkedQueue m_SOMsgQueue = new LinkedQueue();
    /**
     * The listener responsible for getting the request from the client
     */
    private SocketListener m_socketListener = null;
    /**
     * Default constructor which will create a new DeviceProxy using the
     * default port number for the proxy.
     */
    public DeviceProxy() {
        VFLog.log(m_method, 2, "Inside default constructor.");
        /*
        * Create the SocketListener on the default port
        */
        m_socketListener = new SocketListener(m_nDefaultPort, this);
        /*
        * Startup the proxy
        */
        startup();
        m_instance = this;
    }

    /**
     * Alternate constructor which allows the use of a different device proxy
     * port number from the default one.
     *
     * @param nPortNumber Port number to use for the device proxy.
     */
    public DeviceProxy(int nPortNumber) {
        VFLog.log(m_method, 2, "Inside '(int nPortNumber)' constructor.");
        /*
        * Create the SocketListener on the port supplied
        */
        m_socketListener = new SocketListener(nPortNumber, this);
        /*
        * Startup the proxy
        */
        startup();
        m_instance = this;
    }

    /**
     * The flag must be set before start(), or run() would skip its loop and exit at once. A
     * repeated call returns true without calling start() again, which would throw on a thread that
     * is already started.
     */
    private boolean startup() {
        boolean result = true;
        /*
        * See if already running
        */
        if (true == this.m_bKeepRunning) {
            return(result);
        }
        try {
            //start processing
            this.m_bKeepRunning = true;
            this.start();
            m_StartupLatch.acquire();
        }
        catch (InterruptedException e) {
            result = false;
            VFLog.log(m_method, 6,
                    "InterruptedException during start up.", e);
        }
        return(result);
    }

    /**
     * Shutdown a module that uses the Device Proxy and all of the threads it created.
     *
     * @return Results of the shutdown procedure.
     */
    private boolean shutdown() {
        boolean result = true;
        VFLog.log(m_method, 2, "Inside shutdown");
        if (false == this.m_bKeepRunning) {
            return(result);
        }
        try {
            //stop processing
            this.m_bKeepRunning = false;
            //wait for run to finish
            m_ShutdownLatch.acquire();
        }
        catch (Exception e) {
            result = false;
            VFLog.log(m_method, 6,
                    "Exception occurred during shut down.", e);
        }
        VFLog.log(m_method, 1, "Exiting shutdown");
        m_instance = null;
        return(result);
    }

    /**
     * Continually process messages on the queue until told to stop.
     */
    public void run() {
        RouterMessage m;
        String strProtocol;
        Thread.currentThread().setName("DeviceProxy");
        try {
            // A failed listener start is only logged. The loop still runs, but no clients can
            // connect.
            m_socketListener.startup();
        }
        catch (Exception e) {
            VFLog.log(m_method, 5,
                    "Exception occured while starting socket listener.", e);
        }
        m_StartupLatch.release();
        VFLog.log(m_method, 2, "run() - DeviceProxy thread ready");
        while (true == this.m_bKeepRunning) {
            try{

                //pop msg
                m = (RouterMessage) m_SOMsgQueue.poll(5000);
                if (null==m)
                    continue;
                else if(null != (Integer)m.getValue("PROXYMSGTYPE")){
                    Integer adminMsgType =(Integer) m.getValue("ADMINMSGTYPE");
                    if(null != adminMsgType){
                        switch(adminMsgType.intValue()){
                            // Replies 9002 with ADMINRESULT 1 while the proxy is running and 0
                            // otherwise. DeviceProxyLoader.getProxyStatus maps 0 to 5002 and any
                            // other value to 5001.
                            case 5003:
                                RouterMessage newMsg = new RouterMessage();
                                Socket socket = (Socket)m.getValue("SOCKET");
                                int result = m_bKeepRunning?1:0;
                                newMsg.setValue("PROXYMSGTYPE",new Integer(9002));
                                newMsg.setValue("ADMINRESULT",new Integer(result));
                                sendToClient(socket, newMsg);
                            break;
                            case 5004:
                                // The flag is cleared before the reply, so the loop ends after
                                // this message. The reply still reports 1.
                                m_bKeepRunning = false;
                                newMsg = new RouterMessage();
                                socket = (Socket)m.getValue("SOCKET");
                                newMsg.setValue("PROXYMSGTYPE",new Integer(9002));
                                newMsg.setValue("ADMINRESULT",new Integer(1));
                                sendToClient(socket, newMsg);
                            break;
                            default:
                                VFLog.log(m_method,6,"Unknown Admin command - "+ adminMsgType.toString());
                        }
                    }
                }else{

                    DeviceManager manager = null;
                    int idx = 0;
                    // PROTOCOL holds the fully qualified class name of the DeviceManager to use.
                    strProtocol = (String)m.getValue("PROTOCOL");
                    if (null != strProtocol) {
                        /*
                        *  This check is added to see if the same device type of service(
                        * (FG service object) is running. If so use the existing one. Otherwise
                        * create a new one and start using it.
                        */
                        if (true == m_deviceManagerClassNames.contains(strProtocol)) {
                            /*
                            * Take the class index from 'Vector(m_deviceManagerClassNames)'
                            * and then use that index to cast the object from 'm_deviceManagers'
                            */
                            idx = m_deviceManagerClassNames.indexOf(strProtocol);
                            manager = (DeviceManager) m_deviceManagers.elementAt(idx);
                        }
                        else {//if true == m_deviceManagerClassNames.contains(strProtocol
                            try {
                                VFLog.log(m_method,4,"Creating instance of class: " + strProtocol);
                                // Passing false defers static initialisation until the type check
                                // passes. That way a class that is not a DeviceManager is never
                                // initialised or constructed.
                                Class managerClass = Class.forName(strProtocol, false, DeviceProxy.class.getClassLoader());
                                if (DeviceManager.class.isAssignableFrom(managerClass)) {
                                    manager = (DeviceManager) managerClass.getConstructor().newInstance();
                                    /*
                                    * Update the collection or ArrayList
                                    * This is to avoid unnecessary reinitialization
                                    */
                                    m_deviceManagerClassNames.addElement(strProtocol);
                                    m_deviceManagers.addElement(manager);
                                }
                                else {
                                    VFLog.log(m_method,6,"Class is not a DeviceManager: " + strProtocol);
                                }

                            }
                            catch (Exception e) {
                                VFLog.log(m_method,6,"Could not create the service instance!", e);
                            }
                        }//if true == m_deviceManagerClassNames.contains(strProtocol

                        // The manager is null when creation failed. In that case the message is
                        // dropped.
                        if (null != manager) {
                            manager.putSOMessage(m);
                        }
                    }
                    else {
                        VFLog.log(m_method,6,"getValue MSG_PROTOCOL returned null.");
                    }
                }
        	}
            catch (InterruptedException e_InterruptedException) {
                VFLog.log(m_method,6,"InterruptedException", e_InterruptedException);
            }
        }//while (true == m_bKeepRunning)
        // The listener is stopped first so no new clients are added while the existing sockets are
        // closed. The latch is released last.
        VFLog.log(m_method,2,"run - calling m_socketListener.shutdown()...");
        m_socketListener.shutdown();
        removeClients();
        m_ShutdownLatch.release();
        VFLog.log(m_method,2,"run() - DeviceProxy thread over");
    }//public void run()

    /**
     * Each accepted connection gets its own SocketReader, and all readers feed the single
     * m_SOMsgQueue drained by run(). The socket is kept so removeClients() can close it. A
     * non-Socket argument throws ClassCastException.
     */
    public void addClient(Object cClient) {
        Socket oSock;
        oSock = (Socket) cClient;
        m_listOfClients.add(oSock);
        //create a reader for this client
        SocketReader oProxyReader = new SocketReader(oSock, m_SOMsgQueue,
                new RouterMessageComposer(), new RouterMessageProtocol());
        oProxyReader.start();
    }

    /**
     * A failure to close one socket is logged and the remaining sockets are still closed. The list
     * itself is not cleared.
     */
    private void removeClients() {
        for (int i = 0; i < this.m_listOfClients.size(); i++) {
            try {
                Socket oSock = (Socket) m_listOfClients.get(i);
                if (null != oSock) {
                    oSock.close();
                }
            }
            catch (IOException e_CloseSocket) {
                VFLog.log(m_method, 6,
                        "Exception closing device proxy client",
                        e_CloseSocket);
            }
        }
    }//private void removeClients()

    /**
     * The stream is not closed, because closing it would close the client socket. On IOException
     * the reply is lost and only logged.
     */
    private void sendToClient(Socket oClient, RouterMessage oMsg) {
        try {
            DataOutputStream oOS;
            MessageComposer oComposer = new RouterMessageComposer();
            oOS = new DataOutputStream(oClient.getOutputStream());
            oOS.write(oComposer.serialize(oMsg));
        }
        catch (IOException e) {
            VFLog.log(m_method, 6,
                    "Error sending message to Client");
        }
    }

    public static void main(String[] args) {
        System.out.println("Starting DeviceProxy");
        // The constructor starts the non-daemon proxy thread, which keeps the JVM alive after main
        // returns.
        DeviceProxy oProxy = new DeviceProxy();
    }

    public static DeviceProxy getCurrentInstance() {
        return m_instance;
    }

    /**
     * Stops the listener at once. run() then leaves its loop within one 5 second poll, shuts the
     * listener down again and closes the client sockets.
     */
    public void closeProxy() {
        try {
            m_socketListener.shutdown();
            VFLog.CloseLogServer();
            m_bKeepRunning = false;
            m_instance = null;
        }
        catch (Exception ex) {
            this.m_bKeepRunning = false;
        }
    }

}
