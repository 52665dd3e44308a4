/*
 * Holds shared device-access state as a lazily created single instance: which client socket has
 * claimed each listener filter level, which levels are marked active, and the device and event
 * states. Both listener tables are fixed at nine slots, indexed 0 to 8, and each is locked on the
 * vector itself; claim and setActive fill only an empty slot, while release clears it. Setting the
 * device state to 3 creates a Latch that acquireDeviceIdleState blocks on until state 2 releases
 * it, which lets callers wait for a busy operation to finish.
 */
package com.solralio.javapos.devices;

import EDU.oswego.cs.dl.util.concurrent.Latch;

import com.solralio.eventlog.VFLog;

import java.net.Socket;
import java.util.Vector;

/**
 * State and status of the device and related listeners are maintained here.
 *
 */
public class DeviceState {
    private static DeviceState m_instance  =null;
    private String m_method = "DeviceState";
    private Vector m_subscribedListeners = new Vector();
    private Vector m_activeListeners = new Vector();
    /**
     * Starts at 2, the value logged as idle.
     */
    private int m_nDeviceState = 2;
    private int m_nEventState = 2;
    /**
     * Null until the first busy transition, so acquireDeviceIdleState returns at once before the
     * device has ever been busy.
     */
    private Latch m_deviceBusyLatch = null;
   	protected int m_bDirectIOFlag = 0;

    /**
     * The slots must exist up front because elementAt and set throw for any index at or beyond the
     * size; nothing here adds further elements, so the size stays 9.
     */
    private DeviceState(){
        //one empty slot per listener filter level, 0 to 8
    	m_subscribedListeners.add(0,null);
        m_subscribedListeners.add(1,null);
        m_subscribedListeners.add(2,null);
        m_subscribedListeners.add(3,null);
        m_subscribedListeners.add(4,null);
        m_subscribedListeners.add(5,null);
        m_subscribedListeners.add(6,null);
		m_subscribedListeners.add(7,null);
        m_subscribedListeners.add(8,null);
        m_activeListeners.add(0,null);
        m_activeListeners.add(1,null);
        m_activeListeners.add(2,null);
        m_activeListeners.add(3,null);
        m_activeListeners.add(4,null);
        m_activeListeners.add(5,null);
        m_activeListeners.add(6,null);
		m_activeListeners.add(7,null);
        m_activeListeners.add(8,null);
    }

    public static DeviceState getInstance(){
        if(null ==m_instance){
            m_instance = new DeviceState();
        }
        return m_instance;
    }
    /*****************************************************************
    Method          claimDevice

    Function        This method saves the listener that it claimed
                    to the vector of 'm_subscribedListeners'
    *****************************************************************/
    public boolean claimDevice(int filterLevel, Socket clientsocket){
        boolean result = false;
        synchronized(this.m_subscribedListeners){
            // The first claimer of a level wins and later claims return false until it is
            // released; a level outside 0 to 8 throws ArrayIndexOutOfBoundsException.
            if(null ==(Socket) m_subscribedListeners.elementAt(filterLevel)){
                m_subscribedListeners.set(filterLevel,clientsocket);
                result = true;
            }
        }
        return result;
    }

    /**
     * Hands out the live vector, so callers that iterate it should lock on it as the methods here
     * do.
     */
    public Vector getM_subscribedListeners(){
        return m_subscribedListeners;
    }

    public void releaseDevice(int filterLevel){
        synchronized(this.m_subscribedListeners){
            // Clears the slot whichever socket holds it; the caller is not checked against the
            // claimer.
            m_subscribedListeners.set(filterLevel,null);
        }
    }

    public Socket getListenerConnection(int idx){
        Socket result = null;
        // An index at or past the size yields null instead of throwing; the check can sit outside
        // the lock because the size never changes.
        if(idx<this.m_subscribedListeners.size()){
            synchronized(this.m_subscribedListeners){
                result = (Socket)m_subscribedListeners.elementAt(idx);
            }
        }
        return result;
    }

    public int getSubscribedListenerSize(){
        int result = 0;
        synchronized(this.m_subscribedListeners){
            result = this.m_subscribedListeners.size();
        }
        return result;
    }
    /*****************************************************************
        Method          setActiveListener

        Function        This method sets the active filter level

    *****************************************************************/
    public boolean setActiveListener(int filterLevel){
        boolean result = false;
        synchronized(this.m_activeListeners){
            if(null ==m_activeListeners.elementAt(filterLevel)){
                // Only null versus non-null matters; the string is a marker.
                m_activeListeners.set(filterLevel,"LISTENING");
                result = true;
            }
        }
        return result;
    }

    public void releaseActiveListener(int filterLevel){
        synchronized(this.m_activeListeners){
            m_activeListeners.set(filterLevel,null);
        }
    }

    public Object getActiveListener(int filterLevel){
        String result = null;
        if(filterLevel<this.m_activeListeners.size()){
            synchronized(this.m_activeListeners){
                result = (String)m_activeListeners.elementAt(filterLevel);
            }
        }
        return result;
    }

    public int getActiveListenerSize(){
        int result = 0;
        synchronized(this.m_activeListeners){
            result = this.m_activeListeners.size();
        }
        return result;
    }

    public void setDeviceState(int state) {
        // A repeated busy call is ignored so the current latch is kept; replacing it would strand
        // threads already waiting on the old one.
        if ((3 == this.getDeviceState()) && (3 == state)) {
            return;
        }
        switch(state) {
            case 2 :
                this.m_nDeviceState = state;
                VFLog.log(m_method,0,"setDeviceState - DeviceState set to JPOS_S_IDLE (" + m_nDeviceState + ")");
                if (null != m_deviceBusyLatch) {
                    // A released Latch stays open, so every later acquire passes immediately until
                    // the next busy state creates a fresh one.
                    m_deviceBusyLatch.release();
                }
                break;
            case 3 :
                this.m_nDeviceState = state;
                VFLog.log(m_method,0,"setDeviceState - DeviceState set to JPOS_S_BUSY (" + m_nDeviceState + ")");
                m_deviceBusyLatch = new Latch();
                break;
            default :
                VFLog.log(m_method,5,"Unsupported device state: " + state);
                break;
        }
    }

    public int getDeviceState() {
        return( this.m_nDeviceState );
    }

    /**
     * Only 2 and 3 are stored; other values are logged and ignored, and the event state never
     * touches the busy latch.
     */
    public void setdeviceEventState(int state){
        switch(state){
            case 3 :
            case 2 : //always initialized to idle
                m_nEventState = state;
                if(m_nEventState ==3){
                    VFLog.log(m_method,0,"setdeviceEventState - EventState set to JPOS_S_BUSY (" + m_nEventState + ")");
                }else{
                    VFLog.log(m_method,0,"setdeviceEventState - EventState set to JPOS_S_IDLE (" + m_nEventState + ")");
                }
            break;
            default :
                VFLog.log(m_method,5,"Unsupported proxy state: " + state);
            break;
        }
    }

    public void acquireDeviceIdleState(){
        VFLog.log(m_method,4,"Inside acquireDeviceIdleState()");
        try{
            if(null !=m_deviceBusyLatch){
                VFLog.log(m_method,4,"Acquiring device idle state...");
                // Blocks with no timeout; an interrupt is logged and the method returns even
                // though the device may still be busy.
                m_deviceBusyLatch.acquire();
            }
        }catch(InterruptedException ex){
            VFLog.log(m_method,5,"Interrupted Exception caught: ",ex);
        }
        VFLog.log(m_method,4,"Leaving acquireDeviceIdleState() - DeviceState=(" + m_nDeviceState + "), EventState=(" + m_nEventState + ")");
    }

    /**
     * Plain field access with no locking, unlike the listener tables.
     */
    public int getDirectIOFlag() {
			return( this.m_bDirectIOFlag );
	}

    public void setDirectIOFlag(int flag) {
		this.m_bDirectIOFlag = flag;
	}

}
