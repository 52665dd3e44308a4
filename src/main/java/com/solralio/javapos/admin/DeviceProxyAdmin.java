package com.solralio.javapos.admin;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.events.EventContainer;
import com.solralio.events.EventThread;
import com.solralio.javapos.devices.DeviceProxy;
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

/**
 *
 * DeviceProxyAdmin:
 *  Used by the JavaPOS Admin Tool to aid in Administering the Device Proxy Server.
 *
 **/
public class DeviceProxyAdmin extends Thread
{
    private static String SERVEROFFLINE = "The Proxy Server is Offline.";
    private static String SERVERONLINE = "The Proxy Server is Online.";

    private MessageComposer     m_messageComposer  = new RouterMessageComposer();
    private LinkedQueue         m_deviceProxyQueue = new LinkedQueue();
    private LinkedList          m_listOfDeviceProxies = new LinkedList();

    // synchronization mechanism for thread startup
    private Latch m_StartupLatch         = new Latch();
    // synchronization mechanism for thread shutdown
    private Latch m_ShutdownLatch        = new Latch();

    // boolean to control thread exit.
    private boolean                     m_bKeepRunning = false;

    // used for sending events to this thread...
    private EventContainer         m_eventContainer   = new EventContainer();
    protected EventThread          m_eventThread      = null;

    // used by this thread for receiving events from the Device Proxy thread...
    private EventContainer         m_eventReceivedEC   = new EventContainer();
    protected EventThread          m_eventReceivedET   = null;
    private SocketListener         m_socketListener = null;

    // used for sending results to the Administrative tool.
    public  RouterMessage               m_adminResultMsg;

    /**
     * constructor for DeviceProxyAdmin class
     * NOTE: this constructor will initialize the necessary event containers/threads...
     **/
    public DeviceProxyAdmin ()
    {
        m_adminResultMsg      = new RouterMessage();

        m_eventContainer.CreateEvent(300, true);  // a thread event
        m_eventContainer.CreateEvent(999, false); // a thread event
        m_eventThread    = new EventThread ( m_eventContainer );

        m_eventReceivedEC.CreateEvent(500, true);
        m_eventReceivedEC.CreateEvent(501, true);
        m_eventReceivedET    = new EventThread ( m_eventReceivedEC );
    }

    /**
     * Assumes the status reply always carries ADMINPROXYSTATUS, which getDeviceProxyStatus sets on
     * every path, so the unboxing here sees a value in each case.
     */
    private int getStatus(String host, int port)
    {
        RouterMessage adminMsg;
        int adminStatus;
        adminMsg = getDeviceProxyStatus(host, port);
        adminStatus = ((Integer)adminMsg.getValue("ADMINPROXYSTATUS")).intValue();

        return adminStatus;
    }

    /**
     * getDeviceProxyStatus:
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Device Proxy Admin tool.
     **/
    synchronized public RouterMessage getDeviceProxyStatus(String host, int port)
    {
        boolean bFoundProxy = false;
        String  adminStatusData = SERVEROFFLINE;
        int     adminStatus = 5002;
        int     nWaitResult = 998;      // the wait result...
        RouterMessage deviceProxyMsg = null;

        Socket outSocket = null;
        DataOutputStream dataOut = null;
        SocketReader socketReader = null;

        // Replaces the shared result object before any wait, so the run thread writes ADMINRESULT
        // into this call's message and not into an earlier caller's.
        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9006));

        try
        {
            outSocket = new Socket(host, port);
            // The reader hands inbound messages to m_deviceProxyQueue and signals m_eventThread.
            // The run loop then turns them into event 500 or 501 on m_eventReceivedET, which is
            // what the loop below waits on.
            socketReader = new SocketReader(outSocket, m_deviceProxyQueue, new RouterMessageComposer(), new RouterMessageProtocol(), m_eventThread);
            socketReader.start();
            dataOut = new DataOutputStream(outSocket.getOutputStream());
            deviceProxyMsg = new RouterMessage();

            deviceProxyMsg.setValue("PROXYMSGTYPE", new Integer(5000));
            deviceProxyMsg.setValue("ADMINMSGTYPE", new Integer(5003));
            // PROXYMSGTYPE 5000 with ADMINMSGTYPE 5003 is the status query. The reply is only seen
            // if startup() has already started the run thread.
            dataOut.write( new RouterMessageComposer().serialize(deviceProxyMsg) );

            // Stops on 500 (a reply arrived), on 501 (an empty queue or a reply without
            // ADMINRESULT) or on 998 (a 5000 ms timeout). Any other wake-up waits again.
            do
            {
                nWaitResult = m_eventReceivedET.WaitForMultipleObjects(5000);

                if ( 500 == nWaitResult )
                {
                    bFoundProxy = true;
                    adminStatus = 5001;
                    adminStatusData = SERVERONLINE;
                    break;
                }
            }while(( 998 != nWaitResult) && ( 501 != nWaitResult ));
        } catch (Exception e){
        }finally{
          try{
            if ( null != dataOut )
            {
              dataOut.close();
            }
            if ( null != outSocket )
            {
              outSocket.close();
            }
          }catch(Exception e){}
        }

        // ADMINRESULT is forced to 0 only on failure. On success it keeps whatever the run thread
        // copied from the proxy's reply.
        if ( bFoundProxy == false )
        {
            m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
        }
        m_adminResultMsg.setValue("ADMINPROXYSTATUS", new Integer(adminStatus));
        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);

        return m_adminResultMsg;
    }

    /**
     * startDeviceProxy:
     * @method to aid the Administrative Tool in Starting a DeviceProxy
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Device Proxy Admin tool.
     **/
    synchronized public RouterMessage startDeviceProxy(int portNumber)
    {
        String localHost = "localhost";
        String  adminStatusData = SERVEROFFLINE;
        int adminStatus = 5002;

        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9007));

        // Checks first so that a second DeviceProxy is not created on a port where one already
        // answers.
        if ( 5001 == getStatus(localHost, portNumber) )
        {
            m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9007));
            m_adminResultMsg.setValue("ADMINPROXYSTATUS", new Integer(5001));
            m_adminResultMsg.setValue("ADMINRESULTDATA", SERVERONLINE);

            return m_adminResultMsg;
        }

        // Every proxy started here stays in m_listOfDeviceProxies. Nothing shown ever removes one.
        DeviceProxy newDeviceProxy = new DeviceProxy(portNumber);
        m_listOfDeviceProxies.add(newDeviceProxy);

        try
        {
            // This socket and its reader are never closed here. Only the second status probe below
            // decides the reported result.
            Socket outSocket = new Socket(localHost, portNumber);
            SocketReader socketReader = new SocketReader(outSocket, m_deviceProxyQueue, new RouterMessageComposer(), new RouterMessageProtocol(), m_eventThread);
            socketReader.start();
        }
        catch (java.io.IOException io)
        {
            io.printStackTrace();
        }

        // A fresh probe after starting. If the new proxy does not answer within the wait, 5002 and
        // the offline text are returned.
        adminStatus = getStatus(localHost, portNumber);
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9007));
        if ( 5001 == adminStatus )
        {
            adminStatusData = SERVERONLINE;
        }
        m_adminResultMsg.setValue("ADMINPROXYSTATUS", new Integer(adminStatus));
        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);

        return m_adminResultMsg;
    }

    /**
     * shutdownDeviceProxy:
     * @method to aid the Administrative Tool in Shutting Down a DeviceProxy
     * @returns a RouterMessage with a status and a message specific to the status.
     * @from Device Proxy Admin tool.
     **/
    synchronized public RouterMessage shutdownDeviceProxy(String host, int port)
    {
        String  adminStatusData = SERVERONLINE;
        int     adminStatus     = 5001;
        int     waitResult = 998;      // the wait result...
        RouterMessage deviceProxyMsg = null;
        SocketReader socketReader = null;
        Socket outSocket = null;
        DataOutputStream dataOut = null;

        m_adminResultMsg  = new RouterMessage();
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9008));

        // Probes first, so shutting down an offline proxy returns 5002 at once without sending
        // anything.
        adminStatus = getStatus(host,port);
        m_adminResultMsg.setValue("ADMINMSGTYPE", new Integer(9008));
        if ( 5002 == adminStatus )
        {
            m_adminResultMsg.setValue("ADMINPROXYSTATUS", new Integer(5002));
            m_adminResultMsg.setValue("ADMINRESULTDATA", SERVEROFFLINE);

            return m_adminResultMsg;
        }

        try
        {
            outSocket = new Socket(host, port);
            socketReader = new SocketReader(outSocket, m_deviceProxyQueue, new RouterMessageComposer(), new RouterMessageProtocol(), m_eventThread);
            socketReader.start();

            dataOut = new DataOutputStream(outSocket.getOutputStream());
            deviceProxyMsg = new RouterMessage();
            deviceProxyMsg.setValue("PROXYMSGTYPE", new Integer(5000));
            // ADMINMSGTYPE 5004 asks the proxy to shut down. A 500 reply is taken as the proxy now
            // being offline.
            deviceProxyMsg.setValue("ADMINMSGTYPE", new Integer(5004));
            dataOut.write( new RouterMessageComposer().serialize(deviceProxyMsg) );

            do
            {
                waitResult = m_eventReceivedET.WaitForMultipleObjects(5000);

                if ( 500 == waitResult )
                {
                    adminStatus = 5002;
                    adminStatusData = SERVEROFFLINE;
                    break;
                }
            } while(( 998 != waitResult) && ( 501 != waitResult ));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if ( null != dataOut )
                {
                    dataOut.close();
                }
                if ( null != outSocket )
                {
                    outSocket.close();
                }
            }
            catch(IOException ioe)
            {
            }
        }

        m_adminResultMsg.setValue("ADMINPROXYSTATUS", new Integer(adminStatus));
        m_adminResultMsg.setValue("ADMINRESULTDATA", adminStatusData);

        return m_adminResultMsg;
    }

    /**
     * startup:
     * entry point method to aid in the starting of this thread.
     **/
    public boolean startup()
    {
        boolean retStatus = true;

        // make sure we aren't currently running!
        if ( true == m_bKeepRunning )
        {
            return retStatus;
        }

        try
        {
            m_bKeepRunning = true;
            // The flag is set before start() so that the run loop sees true on its first check.
            this.start();

            // wait on latch here... for thread to startup and infom us that it has
            m_StartupLatch.acquire();
        }
        catch (java.lang.InterruptedException intExcep)
        {
            retStatus  = false;
            intExcep.printStackTrace();
        }

        return retStatus;
    }

    /**
     * shutdown:
     * entry point method to aid in shutting this thread down
     **/
    public boolean shutdown()
    {
        boolean retStatus = true;

        // make sure we are running before attempting to shutdown.
        if ( false == m_bKeepRunning )
        {
            return retStatus;
        }
        try
        {
            // Cleared before setting event 999, so that when the wake-up reaches the loop the loop
            // condition is false and it exits. Otherwise it exits within one 5000 ms timeout.
            m_bKeepRunning = false;

            // notify/set event within m_eventThread so that thread can return from wait.
            m_eventThread.setEvent(999);

            // wait on latch here... for thread to shutdown and infom us that it has
            m_ShutdownLatch.acquire();
        }
        catch ( Exception e )
        {
            retStatus = false;
            e.printStackTrace();
        }

        return retStatus;
    }

    /**
     * run:
     * implemenatation of Threads run method...
     * This threads main execution entry point.
     **/
    public void run()
    {

        Thread.currentThread().setName("DeviceProxyAdmin");

        RouterMessage          deviceProxyMessage;
        Integer                msgType;
        Integer                msgContents;
        int waitResult     = 998;  // the wait result...

        // tell startup method that we have started...
        m_StartupLatch.release();

        while( true == m_bKeepRunning )
        {
            try
            {

                // wait until something added to the queue or time-out to check for exit
                waitResult = m_eventThread.WaitForMultipleObjects(5000);

                // check for timeout...
                if ( 998 == waitResult )
                {
                    continue;
                }

                // The 25 ms poll covers a wake-up whose message has not been queued yet. When
                // nothing is found, the waiting request is failed with 501 instead of being left
                // to time out.
                deviceProxyMessage = (RouterMessage)m_deviceProxyQueue.poll(25);
                if ( null == deviceProxyMessage )
                {
                    m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
                    m_eventReceivedET.setEvent(501);
                    continue;
                }

                // Messages without an integer PROXYMSGTYPE are dropped, and no event is set, so
                // the waiting request ends only by timeout.
                msgType = (Integer)(deviceProxyMessage.getValue("PROXYMSGTYPE"));
                if ( null == msgType )
                {
                    continue;
                }

                // process the messages received from the Proxy.
                switch (msgType.intValue())
                {
                // 9002 carries the proxy's answer. Its ADMINRESULT is copied into whichever result
                // message the current request created.
                case 9002:
                    msgContents = (Integer)deviceProxyMessage.getValue("ADMINRESULT");
                    if ( null != msgContents )
                    {
                        int nResult = msgContents.intValue();
                        m_adminResultMsg.setValue("ADMINRESULT", new Integer (nResult));
                        m_eventReceivedET.setEvent(500);
                    }
                    else
                    {
                        System.out.println("Received null param: ADMINRESULT, from device proxy.");
                        m_adminResultMsg.setValue("ADMINRESULT", new Integer(0));
                        m_eventReceivedET.setEvent(501);
                    }
                    break;
                default:
                    // Skips unknown types without signalling anyone, so the requester waits out
                    // its 5000 ms.
                    continue; // ignore unknown message types.
                }
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
        }

        // notify that thread is shutting down.
        m_ShutdownLatch.release();
    }
}
