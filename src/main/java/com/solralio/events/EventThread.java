package com.solralio.events;

import EDU.oswego.cs.dl.util.concurrent.Latch;
import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;

/**
 * This class will generate and monitor informational interThread communications
 */
public class EventThread implements Runnable {

    private final String m_method = "EventThread";        //default method name
    private EventContainer m_eventContainer;

    public LinkedQueue m_notificationQ = new LinkedQueue();
    private Latch m_StartupLatch = null;
    private Latch m_ShutdownLatch = null;
    private Thread m_thread = null;

    public final int m_nExceptionEvent = -1;
    private final Integer TIMEOUT = new Integer(998);
    private final Integer SHUTDOWN = new Integer(999);

    private int m_waitInterval = 0;
    private int m_waitObject = 0;
    private boolean m_bKeepRunning = false;

    /**
     * Constructor
     * @param eventContainer reference to the container of events
     */
    public EventThread(EventContainer eventContainer) {
        m_eventContainer = eventContainer;
    } //End Constructor()

    /**
     * Implementation of the Runnable interface
     */
    public void run() {
        Thread.currentThread().setName(m_method);
        Integer currentEventNumber = null;
        // This lets startup() return once the thread is actually running.
        m_StartupLatch.release();
        int sleepTime = 25;
        int eventsTimedOut = 0;
        try {
            while (true == m_bKeepRunning) {

                // Elapsed time counts only the 25 ms sleeps. For example, with an interval of 100
                // the timeout is queued after five empty polls, when 125 exceeds 100.
                if (eventsTimedOut > m_waitInterval) {
                    try {
                        m_notificationQ.put(TIMEOUT);
                    } catch (Exception e) {
                        m_waitObject = TIMEOUT.intValue();
                        m_bKeepRunning = false;
                        continue;
                    }
                }

                // Only the head of the queue is examined, so one entry ends the loop and anything
                // behind it waits for a later pass.
                currentEventNumber = (java.lang.Integer) m_notificationQ.peek();
                if (null != currentEventNumber) {
                    m_bKeepRunning = false;
                    m_waitObject = currentEventNumber.intValue();
                    switch (m_waitObject) {
                        case 998: //TIMEOUT:
                            m_notificationQ.take();
                            break;
                        case 999: //SHUTDOWN:
                            m_notificationQ.take();
                            break;
                        default:
                            // An event whose auto-reset is off stays at the head of the queue, so
                            // every later wait returns it again at once until something else
                            // removes it.
                            if (m_eventContainer.GetEventAutoReset(m_waitObject)) {
                                VFLog.log(m_method, 0, "Taking event from channel - " + m_waitObject);
                                m_notificationQ.take();
                            }
                    }
                } else {
                    Thread.sleep(sleepTime);
                    eventsTimedOut += sleepTime;
                }
            } //endwhile
        } catch (java.lang.InterruptedException ie) {
            m_waitObject = m_nExceptionEvent;
            m_bKeepRunning = false;
            VFLog.log(m_method, 6, "InterruptedException in ", ie);
        }
        // Released on every exit path so that shutdown() can stop waiting for this thread.
        m_ShutdownLatch.release();
        return;
    } //End run()

    /**
     * Place an associated ItoN integer value in the event queue for signaling other threads
     * @param iEventKey number of the associated event to signal
     * @return true if the event was placed in the queue, otherwise false
     */
    synchronized public boolean setEvent(int iEventKey) {
        boolean isDone = true;
        Integer iEventNbr = new Integer(iEventKey);

        // Keys rejected by the container are never queued, so a waiter can only see validated keys
        // or the two marker codes.
        if (!m_eventContainer.ValidateEventKey(iEventKey)) {
            return false;
        }
		
        try {
            m_notificationQ.put(iEventNbr);
        } catch (Exception e) {
            isDone = false;
        }
        return isDone;
    } //End setEvent()

    /**
     * Wait for a multiple of events to be signaled
     * @param timeOut time to wait for a specified event
     * @return return either the event that was signaled, the timeout code or -1 on interruption
     */
    public int WaitForMultipleObjects(int timeOut) {
        // This is in milliseconds and compared against accumulated sleep time, so a value of zero
        // still allows one 25 ms poll before the timeout is queued.
        m_waitInterval = timeOut;
        m_waitObject = -1;
        Integer currentEventNumber = null;
        int sleepTime = 25;
        int eventsTimedOut = 0;

        // Set Keeprunning so that it can be used as a timer
        m_bKeepRunning = true;

        while (true == m_bKeepRunning) {

            // The timeout is delivered through the queue rather than returned directly. If another
            // entry is already at the head, that entry is returned first and the timeout stays
            // queued.
            if (eventsTimedOut > m_waitInterval) {
                try {
                    m_notificationQ.put(TIMEOUT);
                } catch (Exception e) {
                    m_waitObject = TIMEOUT.intValue();
                    m_bKeepRunning = false;
                    continue;
                }
            }

            try {
                currentEventNumber = (java.lang.Integer) m_notificationQ.peek();
                if (null != currentEventNumber) {
                    // One entry of any kind ends this wait, so each call returns a single event,
                    // the timeout code or -1.
                    m_bKeepRunning = false;
                    m_waitObject = currentEventNumber.intValue();
                    switch (m_waitObject) {
                        // These literals must match the TIMEOUT and SHUTDOWN constants. They are
                        // always removed because they are internal markers, not events.
                        case 998: //TIMEOUT:
                            m_notificationQ.take();
                            break;
                        case 999: //SHUTDOWN:
                            m_notificationQ.take();
                            break;
                        default:
                            if (m_eventContainer.GetEventAutoReset(m_waitObject)) {
                                VFLog.log(m_method, 0, "Taking event from channel - " + m_waitObject);
                                m_notificationQ.take();
                            }
                    }
                } else {
                    Thread.sleep(sleepTime);
                    eventsTimedOut += sleepTime;
                }
            } catch (java.lang.InterruptedException ie) {
                // An interrupted wait returns -1 and does not queue a timeout.
                m_waitObject = m_nExceptionEvent;
                m_bKeepRunning = false;
                VFLog.log(m_method, 6, "InterruptedException in ", ie);
            }

        } //end while

        return m_waitObject;

    } //End WaitForMultipleObjects()

    /**
     * Threads startup
     * @return success or failure of thread startup
     */
    private boolean startup() {
        boolean bReturn = true;

        // A second startup while the flag is set reuses the existing thread and latches.
        if (true == m_bKeepRunning) {
            return bReturn;
        }

        // allocate a thread
        m_thread = new Thread(this);

        // allocate a start-up latch
        m_StartupLatch = new Latch();

        // allocate a shutdown latch
        m_ShutdownLatch = new Latch();

        // set the run flag to true
        try {
            m_bKeepRunning = true;

            // start the thread
            m_thread.start();

            // Blocks until run() releases the latch, so a true result means the thread has begun.
            m_StartupLatch.acquire();
        } catch (InterruptedException ie) {
            bReturn = false;
            VFLog.log(m_method, 6, "Exception occurred during startup.", ie);
        }
        return bReturn;
    } //End startup()

    /**
     * Shutdown this thread
     * @return status of whether shutdown was successful or not
     */
    public boolean shutdown() {
        boolean bReturn = true;

        if (false == m_bKeepRunning) {
            return bReturn;
        }

        try {
            // The flag is cleared before the marker is queued, so the loop exits even if it does
            // not see the marker first.
            m_bKeepRunning = false;
            if (null == m_ShutdownLatch) {
                return bReturn;
            }
            m_notificationQ.put(SHUTDOWN);
            // Waits for run() to finish. It would block if the thread had never been started.
            m_ShutdownLatch.acquire();
        } catch (Exception e) {
            bReturn = false;
            VFLog.log(m_method, 6, "Exception occurred during shutdown.", e);
        }
        return bReturn;
    } //End shutdown()

} //End class EventThread()
