/*
 * Implements a JavaPOS magnetic stripe reader service on top of DeviceService, with MSRParser
 * holding the parsed card fields that the getters return. setTracksToRead must run first, because
 * it chooses the command packet that setDeviceEnabled writes to the device; enabling also clears
 * old parsed data and marks this service as the active listener. handleEvent takes raw device
 * data, wraps it as a binary message of type 111, queues it and counts it. FireDataEvent parses a
 * queued message and fires a DataEvent or routes an error through FireErrorEvent. Depending on the
 * error response, FireErrorEvent either keeps input pending or resets everything through
 * clearInput.
 */
package com.solralio.javapos.services.pp201;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.IntegerParam;
import com.solralio.util.MSRParser;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.MSRConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.MSRService16;

public class MSRService extends DeviceService implements MSRService16, DeviceEventHandler {

    /**
     * setTracksToRead accepts only 1, 2 or 3, so zero here means the property was never set.
     */
    private int m_nTracksToRead = 0; // Must be non-zero before the device can be enabled
    /**
     * Holds the properties of the last parsed card; setDeviceEnabled(true) and clearInput reset
     * it, so a new read never shows fields from an earlier card.
     */
    private MSRParser m_parser;

    /**
     * Stays empty until setTracksToRead stores a packet, and each accepted track count stores the
     * same one.
     */
    private String m_strCmdPacket = ""; // Command packet sent when the device is enabled
    private int m_nErrorReportingType = MSRConst.MSR_ERT_TRACK;
    /**
     * Set only when parseData throws, and cleared again in FireDataEvent just before the error
     * event is fired, so it never carries over to the next message.
     */
    private boolean m_bunabletoParse = false;

    public MSRService() {
        super();
        m_method = "MSRService";
        m_deviceServiceVersion = 1006000; // the MSRService16 interface it implements
        m_eventHandler = this;
        m_parser = new MSRParser();
    }

    /**
     * Power reporting is not offered: the capability is 0, the state is always unknown, and
     * setting the notify property throws.
     */
    public int getCapPowerReporting() throws JposException {
        return 0;
    }

    public int getPowerState() throws JposException {
        return JposConst.JPOS_PS_UNKNOWN;
    }

    public int getPowerNotify() throws JposException {
        return 0;
    }

    public void setPowerNotify( int i ) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setPowerNotify is not supported by the " + m_deviceServiceDescription);
    }

    public boolean getCapISO() throws JposException {
        return true;
    }

    public boolean getCapJISOne() throws JposException {
        return false;
    }

    public boolean getCapJISTwo() throws JposException {
        return false;
    }

    public boolean getCapTransmitSentinels() throws JposException {
        return false;
    }

    public boolean getTransmitSentinels() throws JposException {
        return false;
    }

    public void setTransmitSentinels( boolean b ) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription+" does not support setTransmitSentinels().");
    }

    /**
     * The base class handles the enable flag first; a disable returns right after it, with no
     * device command.
     */
    public void setDeviceEnabled( boolean bEnable ) throws JposException {
        super.setDeviceEnabled(bEnable);
        if( !m_bDeviceEnabled ) {
            return;
        }
        this.okToProceed(DeviceService.CHKLVL_ENABLED);

        if( 0 == m_nTracksToRead ) {
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The 'tracksToRead' property has not been initialized, it must be set before calling setDeviceEnabled(true).");
        }

        // Dropping the previous card's fields means the getters return nothing stale once reads
        // start again.
        m_parser.clearProperties();

        // The packet is written before the listener is made active, and a failure in either step
        // is raised as JPOS_E_FAILURE with the cause attached.
        try {
            sendDeviceCommand( m_strCmdPacket );
            m_deviceState.setActiveListener( m_nListenerID );
        }catch( Exception je ) {
            throw new JposException(JposConst.JPOS_E_FAILURE,"Could not Write to Device.",je);
        }
    }

    public boolean getAutoDisable() throws JposException {
        return m_bAutoDisable;
    }

    public void setAutoDisable( boolean b ) throws JposException {
        m_bAutoDisable = b;
    }

    public int getDataCount() throws JposException {
        return m_nDataCount;
    }

    public boolean getDataEventEnabled() throws JposException {
        return m_bDataEventEnabled;
    }

    public void setDataEventEnabled( boolean b ) throws JposException {
        m_bDataEventEnabled = b;
        // Only the change to true signals the event thread; setting false just clears the flag.
        if( m_bDataEventEnabled ){
            m_eventThread.setEvent( 401 );
        }
        VFLog.log(m_method, 4, "DataEventEnabled is set");
    }

    public boolean getDecodeData() throws JposException {
        return m_parser.getDecodeData();
    }

    public void setDecodeData( boolean b ) throws JposException {
        m_parser.setDecodeData( b );
    }

    public boolean getParseDecodeData() throws JposException {
        return m_parser.getParseDecodeData();
    }

    public void setParseDecodeData( boolean b ) throws JposException {
        m_parser.setParseDecodeData( b );
    }

    public int getErrorReportingType() throws JposException {
        return m_nErrorReportingType;
    }

    public void setErrorReportingType( int i ) throws JposException {
        // Only card-level or track-level reporting is accepted; any other value throws and leaves
        // the current setting as it was.
        switch(i) {
            case MSRConst.MSR_ERT_CARD:
            case MSRConst.MSR_ERT_TRACK:
                m_nErrorReportingType = i;
            break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Unknown property value.");
        }
    }

    public String getAccountNumber() throws JposException {
        return m_parser.getAccountNumber();
    }

    public String getExpirationDate() throws JposException {
        return m_parser.getExpirationDate();
    }

    public String getFirstName() throws JposException {
        return m_parser.getFirstName();
    }

    public String getMiddleInitial() throws JposException {
        return m_parser.getMiddleInitial();
    }

    public String getServiceCode() throws JposException {
        return m_parser.getServiceCode();
    }

    public String getSuffix() throws JposException {
        return m_parser.getSuffix();
    }

    public String getSurname() throws JposException {
        return m_parser.getSurname();
    }

    public String getTitle() throws JposException {
        return m_parser.getTitle();
    }

    public byte[] getTrack1Data() throws JposException {
        return m_parser.getTrack1Data();
    }

    public byte[] getTrack1DiscretionaryData() throws JposException {
        return m_parser.getTrack1DiscretionaryData();
    }

    public byte[] getTrack2Data() throws JposException {
        return m_parser.getTrack2Data();
    }

    public byte[] getTrack2DiscretionaryData() throws JposException {
        return m_parser.getTrack2DiscretionaryData();
    }

    public byte[] getTrack3Data() throws JposException {
        return m_parser.getTrack3Data();
    }

    public byte[] getTrack4Data() throws JposException {
        // Track 4 reads always throw, because only ISO tracks 1 to 3 are offered.
        throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription+" does not support track4 reads.");
    }

    public int getTracksToRead() throws JposException {
        return m_nTracksToRead;
    }

    /**
     * For example, setTracksToRead(2) stores 2 and the packet "Q13", while 0 or 4 throws and keeps
     * both previous values.
     */
    public void setTracksToRead( int i ) throws JposException {
        switch( i ) {
            case 1:
            case 2:
            case 3:
                m_strCmdPacket = "Q13";
                m_nTracksToRead = i;
                break;
            default:
                throw new JposException(JposConst.JPOS_E_ILLEGAL, m_deviceServiceDescription+" setTracksToRead() does not support this value.");
        }
    }

    /**
     * Accepts any command but does nothing, so the data array and object come back unchanged.
     */
    public void directIO(int command, int[] data, Object object ) throws JposException {
    }

    /*--------------------------------------------------------------------------
     ** JPOSX METHODS
     -------------------------------------------------------------------------*/

    /**
     * Clears pending input, then closes the device.
     */
    public void close() throws JposException {
        // Clearing first drops queued card data and gives up the active listener before the base
        // class closes the device.
        this.clearInput();
        super.close();
    }

    /**
     * Clears pending input, then releases the device.
     *
     * @exception jpos.JposException Details about the exception
     * is reported in the Jpos Exception
     */
    public void release() throws JposException {
        this.clearInput();
        super.release();
    }

    /*--------------------------------------------------------------------------
     ** NON JPOS Methods
     *-------------------------------------------------------------------------*/

    /**
     * Clears the Input from the events received from the device and resets
     * them to their default Value.
     */
    public void clearInput() {
        VFLog.log(m_method, 1, "Inside clearInput()");
        // Resets the parsed fields, the pending count and the continue-input flag, then reads the
        // current state back from the shared device state.
        m_parser.clearProperties();
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;
        m_nState = m_deviceState.getDeviceState();
        m_deviceState.releaseActiveListener( m_nListenerID );

        // Drains every queued message. If a take is interrupted, the queue is replaced by a new
        // empty one, which also ends the loop.
        while (!m_eventDataQueue.isEmpty()) {
            try {
                m_eventDataQueue.take();
            } catch (InterruptedException e) {
                // Create a new instance, and let the old one be garbage collected
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }

    /**
     * Gives up the active listener first, because data has arrived and the read it was waiting for
     * is over.
     */
    public void handleEvent(RouterMessage msg) {
        byte[] buf = null;
        RouterMessage msgDataEvent = null;

        // make sure we release the active service listener..  we are no longer waiting
        m_deviceState.releaseActiveListener( m_nListenerID );

        // Have the event data. Pass it on.
        String strBuf = (String)msg.getValue( "STRINGDATA" );

        // String data takes priority and is turned into bytes with the platform default charset;
        // binary data is used only when no string is present, and a message with neither is logged
        // and dropped.
        if( null != strBuf ) {
            buf = strBuf.getBytes();
        }else{
            buf = (byte[])msg.getValue( "BINARYDATA" );
            if( null == buf ){
                // no data
                VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
                return;
            }
        }

        msg = null;
        // The data is rewrapped in a new message of type 111 holding only the bytes, which is the
        // form FireDataEvent reads back.
        msgDataEvent = new RouterMessage();
        msgDataEvent.setValue("MSGTYPE", new Integer(111) );
        msgDataEvent.setValue("BINARYDATA", buf );

        // The pending count goes up only when the base class reports the message was queued,
        // keeping DataCount in line with the queue.
        if( true == updateEventQueue(msgDataEvent) ) {
            m_nDataCount++;
        }

        msgDataEvent = null;
    }

    public void FireDataEvent( RouterMessage msg ) {
        // parse data.. fire data event if OK, otherwise error event.
        int nQual = 0;
        int trk1len = 0;
        int trk2len = 0;
        int trk3len = 0;
        byte[] data = null;

        // The count is lowered before the null check, so even a message with no data uses up one
        // pending entry.
        m_nDataCount--;

        data = (byte[])msg.getValue( "BINARYDATA" );

        if( null == data ) {
            VFLog.log(m_method, 5, m_deviceServiceDescription+" received a FireDataEvent with null data.");
            return;
        }

        try {
        	// parseData returns a quality count that is checked against TracksToRead below; if it
        	// throws, nQual keeps its starting value of 0.
        	nQual = m_parser.parseData(data, m_nTracksToRead);
        } catch(JposException e) {
        	System.out.println("Error Event Set");
        	VFLog.log(m_method, 5, "Coouldnot Parse the Card ");
        	m_bunabletoParse = true;
        }

        // After a parse exception nQual is always 0, so this branch always reports JPOS_EL_INPUT,
        // and FireErrorEvent then answers with a clear response.
        if(m_bunabletoParse) {
        	m_nState = JposConst.JPOS_S_ERROR;
        	int nReadErrorCodeEx = m_parser.getExtendedErrorCode();
	            int nReadErrorLocus = (0 == nQual ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA);

	            RouterMessage rmsg = new RouterMessage();
	            rmsg.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE) );
	            rmsg.setValue("ERRORCODEEX", new Integer(nReadErrorCodeEx) );
	            rmsg.setValue("ERRORLOCUS", new Integer(nReadErrorLocus) );

	            m_bunabletoParse = false;
	            FireErrorEvent( rmsg );
	            return;
        }

        // A read succeeds only when the quality is non-zero and at least TracksToRead. For
        // example, with TracksToRead 2, a result of 2 fires a DataEvent, while a result of 1 gives
        // an error at locus JPOS_EL_INPUT_DATA.
        if( 0 != nQual && nQual >= m_nTracksToRead ) {
            DataEvent dataEvt = null;
            nQual = 0;
            trk1len = 0;
            trk2len = 0;
            trk3len = 0;
            trk1len = m_parser.getTrack1Length();
            trk2len = m_parser.getTrack2Length();
            trk3len = m_parser.getTrack3Length();

            // nQual was reset to 0 above, so the packed status carries zeros followed by the
            // lengths of tracks 3, 2 and 1, each cast to char.
            nQual = IntegerParam.makeParam( 0, (char) nQual, (char) trk3len, (char) trk2len, (char) trk1len );
            dataEvt = new DataEvent( m_coCallback.getEventSource(), nQual );
            m_coCallback.fireDataEvent( dataEvt );

        }else{
        	// A partial read (non-zero quality) reports JPOS_EL_INPUT_DATA and may continue input;
        	// a zero quality reports JPOS_EL_INPUT and clears it.
        	m_nState = JposConst.JPOS_S_ERROR;
            int nReadErrorCodeEx = m_parser.getExtendedErrorCode();
            int nReadErrorLocus = (0 == nQual ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA);

            RouterMessage rmsg = new RouterMessage();
            rmsg.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE) );
            rmsg.setValue("ERRORCODEEX", new Integer(nReadErrorCodeEx) );
            rmsg.setValue("ERRORLOCUS", new Integer(nReadErrorLocus) );

            FireErrorEvent( rmsg );
        }

    }

    /**
     * Any key missing from the message falls back to JPOS_E_FAILURE, extended code 114 and locus
     * JPOS_EL_INPUT.
     */
    public void FireErrorEvent( RouterMessage msg ) {
        BaseControl controlObj = m_coCallback.getEventSource();
        int nErrCode = JposConst.JPOS_E_FAILURE;
        int nErrCodeEx = 114;
        int nErrLocus = JposConst.JPOS_EL_INPUT;
        int nErrResp;
        Integer intTmp = null;
        ErrorEvent errEvt = null;

        intTmp = (Integer)msg.getValue( "ERRORCODE" );
        if( null != intTmp ) {
            nErrCode = intTmp.intValue();
        }

        intTmp = (Integer)msg.getValue( "ERRORCODEEX" );
        if( null != intTmp ) {
            nErrCodeEx = intTmp.intValue();
        }

        intTmp = (Integer)msg.getValue( "ERRORLOCUS" );
        if( null != intTmp ) {
            nErrLocus = intTmp.intValue();
        }

        // The proposed response is a clear for whole-input errors and continue-input for data
        // errors.
        nErrResp = ( JposConst.JPOS_EL_INPUT == nErrLocus ? JposConst.JPOS_ER_CLEAR : JposConst.JPOS_ER_CONTINUEINPUT );

        errEvt = new ErrorEvent( controlObj, nErrCode, nErrCodeEx, nErrLocus, nErrResp );
        m_coCallback.fireErrorEvent(errEvt);

        // The response is read back after firing, so the application's handler decides the
        // outcome. Continuing a data error keeps the queued input; any other result sets the state
        // to idle and runs clearInput, which empties the queue and resets the parsed fields.
        if( JposConst.JPOS_EL_INPUT_DATA == nErrLocus && JposConst.JPOS_ER_CONTINUEINPUT == errEvt.getErrorResponse() ) {
            m_bJposErrContinueInput = true;
        }else{
            m_nState = JposConst.JPOS_S_IDLE;
            this.clearInput();
        }
    }

    /**
     * The DirectIO, OutputComplete and StatusUpdate events below are built with an empty-string
     * source and zero codes, and their message argument is not read.
     */
    public void FireDirectIOEvent( RouterMessage msg ) {
        DirectIOEvent ioEvt = new DirectIOEvent( "", 0, 0, "" );
        m_coCallback.fireDirectIOEvent(ioEvt);
    }

    public void FireOutputCompleteEvent( RouterMessage msg ) {
        OutputCompleteEvent outputEvt = new OutputCompleteEvent( "", 0 );
        m_coCallback.fireOutputCompleteEvent(outputEvt);
    }

    public void FireStatusUpdateEvent( RouterMessage msg ) {
        StatusUpdateEvent statusEvt = new StatusUpdateEvent( "", 0 );
        m_coCallback.fireStatusUpdateEvent(statusEvt);
    }
}
