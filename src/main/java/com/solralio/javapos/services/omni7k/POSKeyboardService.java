package com.solralio.javapos.services.omni7k;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.KeyMapTable;

import java.text.DecimalFormat;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.POSKeyboardService16;

/**
 * <P>
 * This class defines methods which provide direct access to the keyboard
 * attached to the Omni70xx device.
 */

public class POSKeyboardService extends DeviceService implements
        POSKeyboardService16, DeviceEventHandler
{

    // PRIVATE VARIABLES

    private int m_nLogicalKey = 0;

    private int m_nKeyRegion = 2;

    private int m_nInputLine = 1;

    private int m_nTimeout = 999;

    private int m_nMaxChars = 16;

    private int m_nInputType = 1;

    private int m_nInputJustification = 1;

    private KeyMapTable m_keymapTable = new KeyMapTable();

    /**
     * Constructor of the Keyboard Service. Sets the (abstract) Service class
     * member attributes needed for any device service implementation.
     */
    public POSKeyboardService()
    {
        // REFERENCE (Service) SPECIFIC CLASS ATTRIBUTES HERE:
        m_method = "POSKB_SO";
        // The listener ID identifies this service when it claims or releases the active listener
        // on the shared device state.
        m_nListenerID = 2;
        m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.POSKeyboardService";
        m_physicalDeviceDescription = "SolraLio OMNI7xxx multipayment device.";
        m_physicalDeviceName = "OMNI7K";
        // Version 1006000 reports JavaPOS 1.6, matching POSKeyboardService16.
        m_deviceServiceVersion = 1006000;
        // The service handles its own device events through handleEvent.
        m_eventHandler = this;
        String versionInfo = 
            "JavaPOS driver version: "
                + Version.getVersionString()
                + " - Opening service object - "
                + m_deviceServiceDescription;
        VFLog.log(m_method, 4, versionInfo);
    }

    /**
     * The Open method is a Service implementation of the basic open method in
     * the service class
     * 
     * @param logicalName
     *            (String) the logical name of the service (from the JCL)
     * @param eventCB
     *            (EventCallbacks) instance
     * @exception JposException
     *                if the open of the Service fails
     */
    public void open(String logicalName, EventCallbacks eventCB)
            throws JposException
    {
        // The property is added when missing or non-empty, so a non-empty value is replaced by the
        // keyboard service type.
        if ( !m_jposEntry.hasPropertyWithName("serviceType")
                || ((String) m_jposEntry
                        .getPropertyValue("serviceType")).length() >= 1) 
        {
            m_jposEntry.addProperty("serviceType",
                    PropertiesAdmin.KEYBOARDSERVICE);
        }

        // The base open must run first because it prepares the entry and device state used below.
        super.open(logicalName, eventCB);
        String destination = null;
        if (this.m_jposEntry.hasPropertyWithName("KEYMAPPROPS")) {
            destination = (String) m_jposEntry
                    .getPropertyValue("KEYMAPPROPS");
            // The key map is loaded only when KEYMAPPROPS is configured. Otherwise the table stays
            // as constructed.
            m_keymapTable.load(destination);
        }

    }

    /**
     * Power reporting is not supported, returns JPOS_PR_NONE always.
     */
    public int getCapPowerReporting() throws JposException
    {
        // 0 is JPOS_PR_NONE.
        return 0;
    }

    /**
     * The getPowerState method returns the device power state.
     * 
     * @exception JposException
     * @return power state of the device (always 2000).
     */
    public int getPowerState() throws JposException
    {
        // 2000 is JPOS_PS_UNKNOWN, returned regardless of the device.
        return 2000;
    }

    /**
     * Returns JPOS_PN_DISABLED always.
     */
    public int getPowerNotify() throws JposException
    {
        return 0;
    }

    /**
     * Not supported, always throws.
     */
    public void setPowerNotify(int optIn) throws JposException
    {
        // 106 is JPOS_E_ILLEGAL.
        throw new JposException(106,
                "setPowerNotify is not supported by the "
                        + m_deviceServiceDescription);
    }

    /**
     * Returns False, key up events are not supported.
     */
    public boolean getCapKeyUp() throws JposException
    {
        return false;
    }

    /**
     * Returns a bitmask of event types that are supported; always 1.
     */
    public int getEventTypes() throws JposException
    {
        // 1 is the key-down event type only, matching getCapKeyUp returning false.
        return 1;
    }

    /**
     * Not supported. Sets the event types that will be queued when they
     * occur.
     */
    public void setEventTypes(int et) throws JposException
    {
        throw new JposException(106,
                "setEventTypes is not supported by "
                        + m_deviceServiceDescription);
    }

    /**
     * Returns the event type of the last key event; always 1 (key down).
     */
    public int getPOSKeyEventType() throws JposException
    {
        return 1;
    }

    /**
     * Enables or Disables the keyboard device. When enabled, a keyboard input
     * request is sent to the device.
     * 
     * @param enabled
     *            boolean value to set the state of the Device
     */
    public void setDeviceEnabled(boolean enabled) throws JposException
    {
        super.setDeviceEnabled(enabled);
        // Disabling only updates the base state; no command goes to the device.
        if (!m_bDeviceEnabled)
        {
            return;
        }

        // Checks that the device is actually enabled before a request is sent.
        okToProceed(CHKLVL_ENABLED);
        requestKeyboardInput();
    }

    /**
     * Get AutoDisable Property.
     * 
     * @return
     * @throws jpos.JposException
     */
    public boolean getAutoDisable() throws JposException
    {
        return this.m_bAutoDisable;
    }

    /**
     * Set AutoDisable Property.
     * 
     * @param autoDisable
     * @throws jpos.JposException
     */
    public void setAutoDisable(boolean autoDisable) throws JposException
    {
        this.m_bAutoDisable = autoDisable;
    }

    /**
     * <P>
     * Returns the number of data events that have been queued by the Device
     * Service and not yet fired. The count is decremented by one each time
     * the DataEvent is fired.
     * 
     * @return data count property of this Service
     */
    public int getDataCount() throws JposException
    {
        return m_nDataCount;
    }

    /**
     * <P>
     * This default implementation returns the current value of this property.
     * 
     * @return data event enabled property of this Device Service
     */
    public boolean getDataEventEnabled() throws JposException
    {
        return this.m_bDataEventEnabled;
    }

    /**
     * Enables/disables data events of the device service
     * 
     * @param dataEventEnabled
     *            sets data event state to the value passed in
     * @throws jpos.JposException
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
    {
        this.m_bDataEventEnabled = dataEventEnabled;
        if (this.m_bDataEventEnabled)
        {
            // Enabling data events wakes the event thread so events already queued can be
            // delivered.
            this.m_eventThread.setEvent(401);
        }
        VFLog.log(m_method, 4, "DataEventEnabled is set");
    }

    /**
     * The POSKeyData property is the logical key code of the last data event
     * that has been fired by this Service.
     * 
     * @return logical key received
     */
    public int getPOSKeyData() throws JposException
    {
        return m_nLogicalKey;
    }

    /**
     * This is a Service class method, used to send keyboard requests to the
     * device
     * 
     * @exception jpos.JposException
     */
    private void requestKeyboardInput() throws JposException
    {
        String commandStr = "";
        // Region 1 builds "Z50" + type + 3-digit timeout + 2-digit max chars. The defaults (type
        // 1, timeout 999, 16 chars) give "Z50199916". A 1-char maximum pads to "01".
        if (this.m_nKeyRegion == 1)
        {
            String commandMode = "Z50";
            Integer cmdInputType = new Integer(this.m_nInputType);
            commandMode += cmdInputType.toString();
            DecimalFormat defImpl = new DecimalFormat("000");
            commandMode += defImpl.format(this.m_nTimeout);
            defImpl.applyPattern("00");
            commandStr = commandMode + defImpl.format(this.m_nMaxChars);
        }
        else if (this.m_nKeyRegion == 0)
        {
            // Region 0 sends only "Z42" plus a 3-digit timeout, e.g. "Z42999" with the default
            // timeout or "Z42030" for 30.
            String commandMode = "Z42";
            DecimalFormat defImpl = new DecimalFormat("000");
            commandStr = commandMode + defImpl.format(this.m_nTimeout);
        }

        // key region 2 sends no request
        if (this.m_nKeyRegion != 2)
        {
            try
            {
                // The listener is marked active only after the command is sent, so a failed send
                // leaves it unset.
                sendDeviceCommand(commandStr);
                //Setting as the active listener
                m_deviceState.setActiveListener(m_nListenerID);
            }
            catch (JposException jpe)
            {
                // A JposException is rethrown unchanged so its own code reaches the caller. Any
                // other failure is wrapped with code 111.
                throw jpe;
            }
            catch (Exception e)
            {
                throw new JposException(111,
                        "An exception occured while attempting to "
                                + "communicate with device.", e);
            }
        }
    }

    /**
     * Sets the attributes of the keyboard data input. The command selects
     * the attribute, data[0] holds its new value; out of range values are
     * ignored.
     * 
     * @param command
     *            (int) the command to issue
     * @param data
     *            (int[]) array containing command specific data
     * @param o
     *            (Object) not used by this service
     * @exception JposException if the operation fails or is invalid
     */
    public void directIO(int command, int[] data, Object o) throws JposException
    {
        switch (command)
        {
            // The code selects the kb input type
            case 1:
            {
                // Every case reads data[0], so data must hold at least one element. Values outside
                // a case's range leave the setting unchanged without an error.
                if ((data[0] >= 0)
                        && (data[0] <= 3))
                    m_nInputType = data[0];

                break;
            }

            // sets the key region
            case 2:
            {
                // A new region is used from the next request, i.e. the next time the device is
                // enabled, and by handleEvent for replies after that.
                if ((data[0] >= 0) && (data[0] <= 2)) m_nKeyRegion = data[0];

                break;
            }

            // Sets the maximum character count for an keyboard data entry
            // input
            case 3:
            {
                if ((data[0] >= 1) && (data[0] <= 32)) m_nMaxChars = data[0];

                break;
            }

            // sets the input timeout
            case 4:
            {
                // Timeouts set here stay within 0..255. The default 999 is outside that range but
                // still fits the 3-digit field.
                if ((data[0] >= 0) && (data[0] <= 255)) m_nTimeout = data[0];

                break;
            }

            // Unknown commands are accepted silently.
            default:
            {
                break;
            }
        }
    }

    /**
     * Overrides the DeviceService close() method for this class. Clears out
     * (disables and empties) the keyboard data queue, and then invokes close on
     * the Service.
     */
    public void close() throws JposException
    {
        // Input is cleared first so the active listener is released and queued keys are dropped
        // before the base class closes.
        this.clearInput();
        super.close();

    }

    /**
     * Overrides the DeviceService release() method for this class. Clears out
     * (disables and empties) the keyboard data queue, and then invokes release
     * on the Service.
     */
    public void release() throws JposException
    {
        // Same order as close(): drop pending input before releasing the device.
        this.clearInput();
        super.release();
    }

    /**
     * The Clear Input method resets the data count, releases the active
     * listener and empties the event data queue.
     */
    public void clearInput()
    {
        VFLog.log(m_method, 1, "Inside clearInput()");
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;
        // The state is taken from the shared device state rather than set here.
        m_nState = m_deviceState.getDeviceState();
        //Clearing as the active listener
        m_deviceState.releaseActiveListener(m_nListenerID);
        while (!m_eventDataQueue.isEmpty())
        {

            // Empties the queue one item at a time. If a take is interrupted, a fresh empty queue
            // replaces the old one and the loop ends.
            try
            {
                m_eventDataQueue.take();
            }
            catch (InterruptedException e)
            {
                // the whole buffer is to be cleared.
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }

    /**
     * This is a DeviceEventHandler method, utilized by the inner event thread
     * to handle events specific to a Router Message that is a device event.
     * This method responds to device events sent by the Router with
     * pertinence/relevance to POSKeyboardService.
     * 
     * @param message
     *            (RouterMessage) a message object containing event data
     */
    public void handleEvent(RouterMessage message)
    {
        String stringData = null;
        byte[] byteData = null;
        //Removing as the active listener
        m_deviceState.releaseActiveListener(m_nListenerID);
        stringData = (String) message.getValue("STRINGDATA");
        if (null != stringData)
        {
            // Uses the platform default charset to turn the string reply into key bytes.
            byteData = stringData.getBytes();
        }
        else
        {
            byteData = (byte[]) message.getValue("BINARYDATA");
            if (null == byteData)
            {
                VFLog.log(m_method, 5,
                        "handleEvent called, however, there is no event data.");
                return;
            }
        }
        int nLength = byteData.length;
        if (nLength == 0)
        {
            VFLog.log(m_method, 5,
                    "handleEvent called, however, event data length is zero.");
            return;
        }

        // In key region 1, unless the data starts with 0x04, an extra 0x03
        // key is queued after the data
        int nSize = nLength;
        if ((this.m_nKeyRegion == 1)
                && (0x04 != byteData[0]))
        {
            nSize++;
        }

        RouterMessage message2 = null;
        int nPos = 0;

        // In key region 1, input "12" (not starting 0x04) gives nSize 3: events for '1' and '2',
        // then a 0x03 key. Data starting 0x04 in region 1, or data in any other region, yields
        // exactly one event per byte.
        for (int index = 0 ; index < nSize ; index++)
        {

            message2 = new RouterMessage();
            message2.setValue("MSGTYPE", new Integer(111));

            // index equals nLength only on the extra pass added above, so this branch always reads
            // a real byte and nPos never runs past the data.
            if (index != nLength)
            {
                // Using keymap
                int mapVal = m_keymapTable.mapKey(byteData[nPos]);
                if (-1 != mapVal)
                {
                    // The mapped value is narrowed to one byte, so values above 127 become
                    // negative in POSKeyData.
                    message2.setValue("BINARYDATA", new byte[] { (byte) mapVal });
                }
                else
                    // unmapped keys are passed through unchanged
                    message2.setValue("BINARYDATA", new byte[] { byteData[nPos] });
                nPos++;
            }
            else
            {
                message2.setValue("BINARYDATA",
                        new byte[] { 3 });
            }
            // The data count rises only for messages the queue accepted, keeping it in step with
            // the decrement in FireDataEvent.
            if (true == updateEventQueue(message2))
            {
                m_nDataCount++;
            }
        }
    }

    /**
     * Fires a data event.
     * 
     * @param m
     *            (RouterMessage) Contains the data necessary to construct a
     *            data event
     */
    public void FireDataEvent(RouterMessage m)
    {
        // Decremented before the null check, so a message with no data still lowers the count.
        m_nDataCount--;
        byte[] byteData = null;
        byteData = (byte[]) m.getValue("BINARYDATA");
        if (null == byteData)
        {
            VFLog.log(m_method, 5, "" + m_deviceServiceDescription
                    + " received a " + "FireDataEvent with null data.");
            return;
        }
        // POSKeyData is set before the event fires, so a listener reading it during the event sees
        // this key.
        this.m_nLogicalKey = byteData[0] & 0xFF;
        BaseControl superCB = m_coCallback.getEventSource();
        // The event's status is 0; the key itself is read through getPOSKeyData.
        DataEvent jposDataEvent = new DataEvent(superCB, 0); // Event contains
                                                             // no data now
        m_coCallback.fireDataEvent(jposDataEvent);
    }

    /**
     * This is an EventThread method, utilized by the inner event thread to
     * handle events specific to a Router Message that is classified as a device
     * error. This method responds to device errors sent by the Router with
     * pertinence/relevance to POSKeyboardService.
     * 
     * @param m
     *            (RouterMessage) the device error event to be processed
     */
    public void FireErrorEvent(RouterMessage m)
    {
        BaseControl superCB = m_coCallback.getEventSource();

        // Missing fields default to 111 (failure), 114 (extended) and locus 2 (input).
        Integer iErrorCode = (Integer) m.getValue("ERRORCODE");
        int errorCode = iErrorCode != null ? iErrorCode.intValue()
                : 111;
        Integer iErrorCodeExtended = (Integer) m.getValue("ERRORCODEEX");
        int errorCodeExtended = iErrorCodeExtended != null ? iErrorCodeExtended
                .intValue() : 114;
        Integer iErrorLocus = (Integer) m.getValue("ERRORLOCUS");
        int errorLocus = iErrorLocus != null ? iErrorLocus.intValue()
                : 2;
        // error locus 2 defaults to response 12, any other locus to 13
        int errorResponse = (errorLocus == 2) ? 12
                : 13;
        ErrorEvent jposErrorEvent = new ErrorEvent(superCB, errorCode,
                errorCodeExtended, errorLocus, errorResponse);
        m_coCallback.fireErrorEvent(jposErrorEvent);

        // Input continues only for locus 3 (input data) when the listener left or chose response
        // 13. Every other outcome sets state 2 and discards queued input.
        if ((3 == errorLocus)
                && (13 == jposErrorEvent
                        .getErrorResponse()))
        {
            // the client chose to continue input
            this.m_bJposErrContinueInput = true;
        }
        else
        {
            m_nState = 2;
            this.clearInput();
        }
    }

    /**
     * This is an EventThread method, utilized by the inner event thread to
     * handle events specific to a Router Message
     * 
     * @param m
     *            (RouterMessage) containing DirectIO event data
     */
    public void FireDirectIOEvent(RouterMessage m)
    {
        DirectIOEvent jposEvent = new DirectIOEvent(
                "",
                0,
                0,
                "");
        m_coCallback.fireDirectIOEvent(jposEvent);
    }

    /**
     * This is an EventThread method, utilized by the inner event thread to
     * handle events specific to a Router Message
     * 
     * @param m
     *            (RouterMessage) containing output complete event data
     */
    public void FireOutputCompleteEvent(RouterMessage m)
    {
        OutputCompleteEvent jposOCEvent = new OutputCompleteEvent(
                "",
                0);
        m_coCallback.fireOutputCompleteEvent(jposOCEvent);
    }

    /**
     * This is an EventThread method, utilized by the inner event thread to
     * handle events specific to a Router Message
     * 
     * @param m
     *            (RouterMessage) containing status update event data
     */
    public void FireStatusUpdateEvent(RouterMessage m)
    {
        StatusUpdateEvent jposSUEvent = new StatusUpdateEvent(
                "",
                0);
        m_coCallback.fireStatusUpdateEvent(jposSUEvent);
    }    
} // POSKeyboardService
