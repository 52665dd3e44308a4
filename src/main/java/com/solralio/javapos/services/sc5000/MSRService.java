/*
 * Implements a JavaPOS magnetic stripe reader service on top of DeviceService, answering most card
 * properties by delegating to an MSRParser that holds the last swipe. Enabling the device sends a
 * swipe-request command packet. handleEvent wraps each device message as a queued data message,
 * and FireDataEvent later parses those bytes and reports either a DataEvent or an ErrorEvent
 * through the control callbacks. AutoDisable decides what happens after each swipe: either another
 * request is sent on a short-lived thread, or the device stays disabled until the application
 * enables it again. The static instance reference is set on construction and open and cleared on
 * close and release. The expected order is open, then optionally setTracksToRead, then
 * setDeviceEnabled(true).
 */
package com.solralio.javapos.services.sc5000;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;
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
import jpos.services.EventCallbacks;
import jpos.services.MSRService111;

public class MSRService extends DeviceService implements MSRService111, DeviceEventHandler
{

    /**
     * Member variables used to maintain MSR device state, and track read result
     */
    private int             m_nTracksToRead = MSRConst.MSR_TR_1_2_3;   //  setTracksToRead
    /**
     * Holds the decoded track data and parsed fields of the last swipe. The card getters return
     * its values, and clearProperties empties it before each new read.
     */
    private MSRParser       m_parser = new MSRParser();
    /**
     * Command packet sent by requestCardSwipe. Every mask accepted by setTracksToRead stores this
     * same value, so it is correct even if that setter is never called.
     */
    private String          m_strCmdPacket = "Q13";
    /**
     * setErrorReportingType accepts only MSR_ERT_CARD or MSR_ERT_TRACK, so this field holds one of
     * those two values.
     */
    private int 			m_nErrorReportingType = MSRConst.MSR_ERT_TRACK;
	private String 			m_strMSRForm = "";
	private String 			m_strMSRError = "";
	/**
	 * Re-read from the MSRERROR entry property on each swipe request. When true, FireDataEvent
	 * delivers a DataEvent even if some requested tracks were not read.
	 */
	private boolean 			m_bFireDataEventForError = false;
    /**
     * Points at the last instance constructed or opened and becomes null after close or release,
     * so callers of getMSRServiceObject must handle null.
     */
    private static MSRService m_othisObject = null;
	/**
	 * Set when parseData throws. FireDataEvent clears it before firing the error, so the next
	 * swipe starts unflagged.
	 */
	private boolean      m_bunabletoParse = false;

    public static MSRService getMSRServiceObject()
	{
		return m_othisObject;
	}

    /**
     * The constructor method.
     */
    public MSRService()
    {
        m_method="MSR_SO";
        m_nListenerID = 0;

        this.m_deviceServiceDescription="com.solralio.javapos.services.sc5000.MSRService";
        this.m_physicalDeviceDescription="SolraLio sc5000";
        this.m_physicalDeviceName = "sc5000";
        // JavaPOS version encoding of major*1000000 + minor*1000 + build, which gives 1.11.000 and
        // matches the MSRService111 interface implemented here.
        this.m_deviceServiceVersion = 1011000;
		// The inherited handler field points at this object, whose handleEvent and Fire methods
		// implement DeviceEventHandler.
		m_eventHandler = this;
		m_bFireDataEventForError = false;

        VFLog.log(m_method, 4, "JavaPOS driver version: " + Version.getVersionString() + " - Opening service object - " + this.m_deviceServiceDescription);
		m_othisObject = this;
    }

    /**
     * Override of BaseControl.open()
     */
    public void open(String logicalDeviceName, EventCallbacks cb)
        throws JposException
    {
		// The property is overwritten when it is absent or holds a non-empty value, so only an
		// existing empty value survives. It is written before super.open so the base open sees it.
		if (!m_jposEntry.hasPropertyWithName("serviceType")
				|| ((String)m_jposEntry.getPropertyValue("serviceType")).length() >= 1)
		{
			m_jposEntry.addProperty("serviceType", PropertiesAdmin.MSRSERVICE);
		}
		super.open(logicalDeviceName, cb);
		// Re-publishes this instance, because close or release may have cleared the static
		// reference since construction.
		m_othisObject = this;
	}


    @Override
    public int getCapPowerReporting()
        throws  JposException
    {
        // does not support POWR_REPORT_STD
        // does not support POWR_REPORT_FULL
        return JposConst.JPOS_PR_NONE;
    }

    @Override
    public int getPowerState()
        throws  JposException
    {
        // power state is not reported
        return JposConst.JPOS_PS_UNKNOWN;
    }


    @Override
    public int getPowerNotify()
        throws  JposException
    {
        // does not support POWR_REPORT_STD
        // does not support POWR_REPORT_FULL
        return JposConst.JPOS_PN_DISABLED;
    }

    /**
     * Power notification cannot be turned on because getCapPowerReporting reports none, so any
     * value is rejected with E_ILLEGAL.
     */
    @Override
    public void setPowerNotify( int nPowerNotify )
        throws  JposException
    {
        String strError = "setPowerNotify is not supported by the " + m_deviceServiceDescription;
        throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );
    }


    @Override
    public boolean getCapISO ()
        throws  JposException
    {
        // supports Track 1, 2 & 3 reads
        return true;
    }

    @Override
    public boolean getCapJISOne ()
        throws  JposException
    {
        // does not support JIS I reads
        return false;
    }

    @Override
    public boolean getCapJISTwo ()
        throws  JposException
    {
        // does not support JIS II reads
        return false;
    }

    @Override
    public boolean getCapTransmitSentinels ()
        throws  JposException
    {
        // doesnt support Transmit Sentinels
        return false;
    }

    @Override
    public boolean getTransmitSentinels ()
        throws  JposException
    {
        // Fixed at false, consistent with getCapTransmitSentinels.
        return false;
    }

    @Override
    public void setTransmitSentinels ( boolean b )
        throws  JposException
    {
        String strError = m_deviceServiceDescription + " does not support setTransmitSentinels().";
        throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );
    }

    @Override
    public boolean getAutoDisable ()
        throws  JposException
    {
        // Inherited flag read by handleEvent after each swipe to choose between requesting another
        // swipe and leaving the device disabled.
        return m_bAutoDisable;
    }

    @Override
    public void setAutoDisable ( boolean b )
        throws  JposException
    {
        m_bAutoDisable = b;
    }


    @Override
    public int getDataCount ()
        throws  JposException
    {
        // Count of queued messages. handleEvent increments it when the queue accepts a message,
        // FireDataEvent and FireDirectIOEvent decrement it, and clearInput resets it to zero.
        return m_nDataCount;
    }


    @Override
    public boolean getDataEventEnabled()
        throws  JposException
    {
        return m_bDataEventEnabled;
    }


    @Override
    public void setDataEventEnabled(boolean b)
        throws JposException
    {
		m_bDataEventEnabled = b;
		// Only enabling signals the event thread. Disabling just clears the flag.
		if (m_bDataEventEnabled)
           m_eventThread.setEvent(401);
		VFLog.log(m_method, 4, "DataEventEnabled is set");
    }

    @Override
    public boolean getDecodeData ()
        throws  JposException
    {
        // The decode flags live in the parser rather than in this class.
        return m_parser.getDecodeData();
    }
    @Override
    public void setDecodeData ( boolean b )
        throws  JposException
    {
        m_parser.setDecodeData(b);
    }

    @Override
    public boolean getParseDecodeData ()
        throws  JposException
    {
        return m_parser.getParseDecodeData();
    }

    @Override
    public void setParseDecodeData ( boolean b )
        throws  JposException
    {
        m_parser.setParseDecodeData(b);
    }


    @Override
    public int getErrorReportingType ()
        throws  JposException
    {
        return m_nErrorReportingType;
    }

    @Override
    public void setErrorReportingType(int v)
        throws JposException
    {
        // Any value other than the two listed throws E_ILLEGAL and leaves the previous setting in
        // place.
        switch(v)
        {
            case MSRConst.MSR_ERT_CARD:
            case MSRConst.MSR_ERT_TRACK:
                m_nErrorReportingType = v;
                break;

            default:
                JposException je = new JposException(JposConst.JPOS_E_ILLEGAL,
                                                     "Unknown property value.");
                throw je;
    	}
    }

    @Override
    public String getAccountNumber ()
        throws  JposException
    {
        // The parsed-field getters return what the last parse stored. They are reset when the
        // device is enabled and by clearInput or clearInputProperties.
        return m_parser.getAccountNumber();
    }

    @Override
    public String getExpirationDate ()
        throws  JposException
    {
        return m_parser.getExpirationDate();
    }

    @Override
    public String getFirstName ()
        throws  JposException
    {
        return m_parser.getFirstName();
    }

    @Override
    public String getMiddleInitial ()
        throws  JposException
    {
        return m_parser.getMiddleInitial();
    }

    @Override
    public String getServiceCode ()
        throws  JposException
    {
        return m_parser.getServiceCode();
    }

    @Override
    public String getSuffix ()
        throws  JposException
    {
        return m_parser.getSuffix();
    }

    @Override
    public String getSurname ()
        throws  JposException
    {
        return m_parser.getSurname();
    }

    @Override
    public String getTitle ()
        throws  JposException
    {
        return m_parser.getTitle();
    }

    @Override
    public byte[] getTrack1Data ()
        throws  JposException
    {
        return m_parser.getTrack1Data();
    }

    @Override
    public byte[] getTrack1DiscretionaryData ()
        throws  JposException
    {
        return m_parser.getTrack1DiscretionaryData();
    }

    @Override
    public byte[] getTrack2Data ()
        throws  JposException
    {
        return m_parser.getTrack2Data();
    }

    @Override
    public byte[] getTrack2DiscretionaryData ()
        throws  JposException
    {
        return m_parser.getTrack2DiscretionaryData();
    }

    @Override
    public byte[] getTrack3Data ()
        throws  JposException
    {
        return m_parser.getTrack3Data();
    }

    @Override
    public byte[] getTrack4Data ()
        throws  JposException
    {
        // Only tracks 1 to 3 are handled, so this getter always throws.
        String strError = m_deviceServiceDescription + " does not support track4 reads.";
        throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );
    }

    @Override
    public int  getTracksToRead ()
        throws  JposException
    {
        return m_nTracksToRead;
    }

    @Override
    public void setTracksToRead ( int nTracksToRead )
        throws  JposException
    {
        // The seven non-empty combinations of tracks 1 to 3 are accepted. MSR_TR_NONE and any mask
        // that includes track 4 fall to the default, throw, and leave both fields unchanged.
        switch ( nTracksToRead )
        {
        case MSRConst.MSR_TR_1:
            m_strCmdPacket="Q13";
            break;
        case MSRConst.MSR_TR_2:
        case MSRConst.MSR_TR_1_2:
            m_strCmdPacket="Q13";
             break;
        case MSRConst.MSR_TR_3:
        case MSRConst.MSR_TR_1_3:
        case MSRConst.MSR_TR_2_3:
        case MSRConst.MSR_TR_1_2_3:
            m_strCmdPacket="Q13";
             break;
        default:
            String strError = m_deviceServiceDescription + " setTracksToRead() does not support this value.";
            throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );
        }
        // Stored only after the switch has validated the value.
        m_nTracksToRead = nTracksToRead;
    }


    /**
     * Set DeviceEnabled property.
     *
     * @param enable    true enables, false disables
     *
     * @throws          JposException under various conditions
     */
/*
 * setting device enabled for MSR is based on AutoDisable.
 * (1) If AutoDisable true, then after each swipe DeviceEnabled is set to false
 * 		and no further swipe is requested.
 *
 * (2) If AutoDisable is false then a new card swipe is requested after each
 * 		swipe is received.
 */
    @Override
    public void setDeviceEnabled (boolean enable)
        throws JposException
    {
        /* If the device is to be disabled, call the parent's setDeviceEnabled
         * then we are done.  If the device is to be enabled, we need to check
         * for proper state and also initiate the read on the device
         */
        if(!enable)
        {
        	// The pending swipe request is cleared before the base class disables the device.
        	clearMSRRequest();
        	super.setDeviceEnabled(enable);
	    }
        else
        {
	        // The base class enables first. okToProceed then checks state at the enabled level and
	        // throws if the device is not ready.
	        super.setDeviceEnabled(enable);
	        /* Make sure that the Device has been set up properly before we request
	         * the read from the MSR.
	         */
	        this.okToProceed(DeviceService.CHKLVL_ENABLED);

	        // TracksToRead must be set before the device can be enabled
	        if( 0==  m_nTracksToRead )
	        {
	            // The field defaults to all three tracks and the setter rejects MSR_TR_NONE, so
	            // this guard only catches a zero mask.
	            throw new JposException( JposConst.JPOS_E_ILLEGAL,
	                                 "The 'tracksToRead' property has not been initialized," +
	                                 " it must be set before calling setDeviceEnabled(true)." );
	        }

	        // reset any track data retained from a previous read
        	m_parser.clearProperties();

			// read the MSR input buffer
            try
            {
                // use the device manager to send the apropriate command
                requestCardSwipe();

                // set active listener
                m_deviceState.setActiveListener(m_nListenerID);
            }
            catch ( JposException je )
            {
                // JposExceptions from the request pass through unchanged. Any other exception is
                // wrapped as E_FAILURE.
                throw je;
            }
            catch ( Exception e )
            {
                String strError = "Could not Write to Device.";
                throw new JposException( JposConst.JPOS_E_FAILURE, strError, e );
            }
        }
    }


    @Override
    public void directIO (int nRequest, int [] nDirectIOData, Object Posting)
        throws JposException
    {
        // check for null parameter
        if ((String)Posting == null)
        {
            // The message includes nDirectIOData[0], so the data array must have at least one
            // element when Posting is null.
            StringBuffer sb = new StringBuffer();
            sb.append("directIO: invalid parameter(s): command=[");
            sb.append(nRequest);
            sb.append("], data[0]=[");
            sb.append(nDirectIOData[0]);
            sb.append("], object =[");
            sb.append(Posting);
            sb.append("]");
            throw new JposException(JposConst.JPOS_E_FAILURE, sb.toString());
        }
        super.directIO(nRequest,nDirectIOData,Posting);
	}


    @Override
    public void close()
        throws JposException
    {
        // Input is cleared before the base close, and the static reference is dropped last.
        clearInput();
        super.close();
        m_othisObject = null;
    }


    @Override
    public void release()
        throws JposException
    {
	    clearInput();
        super.release();
        m_othisObject = null;
    }


    /**
     * Clears device input properties
     * Clears the parsed card data, releases the active listener
     * and empties the event queue.
     */
    @Override
    public void clearInput()
    {
 		VFLog.log(m_method, 1, "Inside clearInput()");
        m_parser.clearProperties();
        // Zeroed together with draining the queue below, so the count matches the empty queue.
        m_nDataCount = 0;
        m_bJposErrContinueInput = false;

        // access device state layer to set the device state
        m_nState = m_deviceState.getDeviceState();
        m_deviceState.releaseActiveListener(m_nListenerID);
        // Restores the base name, which FireDataEvent extends with the card data source.
        this.m_physicalDeviceName = "sc5000";


        // Drains the queued messages. If take is interrupted, the queue is replaced with a new
        // empty one, so the next isEmpty check ends the loop.
        while(!m_eventDataQueue.isEmpty())
        {
            try
            {
                m_eventDataQueue.take();
            }
            catch(InterruptedException ie)
            {
                m_eventDataQueue = new LinkedQueue();
            }
        }
    }


    /**
     * Method supplied by DeviceEventHandler Interface
     * Inherits DeviceEventHandler from super class.
     *
     */
    @Override
    public void handleEvent(RouterMessage msgEvent)
    {
        byte[] barrEventData = null;
        RouterMessage msgPostedEvent = null;

        // get the event text
        Object objEventText = msgEvent.getValue("STRINGDATA");
        if (null != objEventText)
        {
            // Text data takes priority and is converted with the platform default charset.
            // BINARYDATA is used only when STRINGDATA is absent.
            barrEventData = ((String)objEventText).getBytes();
        }
        else
        {
            barrEventData = (byte[])msgEvent.getValue("BINARYDATA"); // status data is binaary

            if(null == barrEventData )
            {
                VFLog.log(m_method, 5, "handleEvent called, however, there is no event data.");
                // With neither key present, nothing is queued and no new swipe is requested, even
                // when AutoDisable is false.
                return;
            }
        }

		Ascii.FormatBinaryData(barrEventData);
        // queue the card data as a data event
        msgPostedEvent = new RouterMessage();
        // The bytes are stored under BINARYDATA, the key that FireDataEvent and FireDirectIOEvent
        // read back.
        msgPostedEvent.setValue( "MSGTYPE", new Integer( 111 ) );
        msgPostedEvent.setValue("BINARYDATA", barrEventData);

        // add to the event queue
        if(true== this.updateEventQueue(msgPostedEvent))
        {
            // Counted only when the queue accepted the message.
            m_nDataCount++;
        }

        // only send the read request if autodisable is false
		if (!m_bAutoDisable)
			new MSRWriteThread(this).start();
        else
	        // leave the device disabled until the application enables it again
	        m_bDeviceEnabled = false;

		barrEventData = null;
    }


    @Override
    public void FireDataEvent(RouterMessage msgDataEvent)
    {
		int nValue = MSRConst.MSR_TR_NONE;
        // Decremented before the null check, so a message without data still reduces the count.
        m_nDataCount--;

        byte[] barrSwipeData = (byte[])msgDataEvent.getValue("BINARYDATA");
        if(null == barrSwipeData)
        {
            VFLog.log(m_method, 5, m_deviceServiceDescription + " received a FireDataEvent with null data.");
            return;
        }
		try
		{
	        // Returns the mask of tracks actually read. If it throws, nValue stays MSR_TR_NONE and
	        // the flag routes control to the error branch.
	        nValue = m_parser.parseData(barrSwipeData, m_nTracksToRead);
		}
		catch (JposException ex)
		{
			System.out.println("Error Event Set");
			VFLog.log(m_method, 5, "Coouldnot Parse the Card ");
			m_bunabletoParse = true;
		}
		String strPhysicalDevicename = m_parser.getCardDataSource();
		if(strPhysicalDevicename != null)
			this.m_physicalDeviceName = "sc5000 -" + strPhysicalDevicename;
		else
			this.m_physicalDeviceName = "sc5000-";
			
		VFLog.log(m_method, 5, "Card Data source = " + strPhysicalDevicename);

 		if ( true == m_bunabletoParse )
 		{
 			// Fire Error Event
	 		m_nState = JposConst.JPOS_S_ERROR ;
 			int nErrorEx = m_parser.getExtendedErrorCode();
			// After a parse exception nValue is still MSR_TR_NONE, so this branch always reports
			// JPOS_EL_INPUT. FireErrorEvent then defaults to clear and resets the input.
			int nErrorLocus = (MSRConst.MSR_TR_NONE == nValue ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA );

			RouterMessage msgErrorEvent = new RouterMessage();
	        msgErrorEvent.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE) );
	        msgErrorEvent.setValue("ERRORCODEEX", new Integer(nErrorEx));
	        msgErrorEvent.setValue("ERRORLOCUS", new Integer(nErrorLocus));

			m_bunabletoParse = false;
			FireErrorEvent(msgErrorEvent);

			return;
 		}

       // compare against configured tracks
		if ( ( MSRConst.MSR_TR_NONE != nValue &&
             (  ( nValue & m_nTracksToRead ) == m_nTracksToRead  ) ) || // all tracks that were requested were read
			( true == m_bFireDataEventForError)) // configured to report errors as data events
        {
            BaseControl control = m_coCallback.getEventSource();

            int nStatus = 0;

			int nTrackData = 0;
	
			// The parser's track lengths are cast to char, keeping the low 16 bits. They are then
			// combined by IntegerParam.makeParam, with track 4 set to zero, into the DataEvent
			// status.
			char cTrack1Data = (char)m_parser.getTrack1Length();
            char cTrack2Data = (char)m_parser.getTrack2Length();
			char cTrack3Data = (char)m_parser.getTrack3Length();
			char cTrack4Data = 0;

			int nData = IntegerParam.makeParam(nTrackData, cTrack4Data, cTrack3Data, cTrack2Data, cTrack1Data);

			DataEvent evt = new DataEvent(control, nData);
            m_coCallback.fireDataEvent(evt);
            return;
        }
        else // some tracks that were requested were not read
        {
			int nErrorEx = m_parser.getExtendedErrorCode();
			// A partial read gives JPOS_EL_INPUT_DATA, and no tracks at all gives JPOS_EL_INPUT.
			// Example: mask 3 with only track 1 read yields INPUT_DATA, so the default response
			// becomes continue-input.
			int nErrorLocus = (MSRConst.MSR_TR_NONE == nValue ? JposConst.JPOS_EL_INPUT : JposConst.JPOS_EL_INPUT_DATA );

			RouterMessage msgErrorEvent = new RouterMessage();
	        msgErrorEvent.setValue("ERRORCODE", new Integer(JposConst.JPOS_E_FAILURE) );
	        msgErrorEvent.setValue("ERRORCODEEX", new Integer(nErrorEx));
	        msgErrorEvent.setValue("ERRORLOCUS", new Integer(nErrorLocus));

			FireErrorEvent(msgErrorEvent);
        }
        return;

    }

	@Override
	public void FireErrorEvent(RouterMessage msgErrorEvent)
	{
		System.out.println("FireErrorEvent");
		VFLog.log(m_method, 2, "Firing Error Event From MSR");
        BaseControl control = m_coCallback.getEventSource();

		Integer objVal = (Integer) msgErrorEvent.getValue("ERRORCODE");
		// A missing key falls back to E_FAILURE, E_EXTENDED or EL_INPUT respectively.
		int nArg1 = ( null != objVal ? objVal.intValue() : JposConst.JPOS_E_FAILURE);
		objVal = (Integer) msgErrorEvent.getValue("ERRORCODEEX");
		int nArg2 = ( null != objVal ? objVal.intValue() : JposConst.JPOS_E_EXTENDED);
		objVal = (Integer) msgErrorEvent.getValue("ERRORLOCUS");
		int nArg3 = ( null != objVal ? objVal.intValue() : JposConst.JPOS_EL_INPUT);
		int nArg4 = 0; // error response returned from app.

		// default response: clear for input errors, continue input for input data errors
		nArg4 = (nArg3 == JposConst.JPOS_EL_INPUT ? JposConst.JPOS_ER_CLEAR :
			   JposConst.JPOS_ER_CONTINUEINPUT) ;

		ErrorEvent msrErrorEvent = new ErrorEvent(control, nArg1, nArg2, nArg3, nArg4);
		// The application's listener may change the error response, so it is read back from the
		// event after firing.
		m_coCallback.fireErrorEvent(msrErrorEvent);

		// Only an input-data error answered with continue-input keeps the parsed data and the
		// queue. Every other combination returns to idle and runs clearInput.
		if (( JposConst.JPOS_EL_INPUT_DATA == nArg3) && (JposConst.JPOS_ER_CONTINUEINPUT == msrErrorEvent.getErrorResponse() ))
		{
			// app responded w/ jpos_er_continueinput - keep the input state
			;
		}
		else
		{
			// in all other cases, clear the state for the next input
			m_nState = JposConst.JPOS_S_IDLE;
			clearInput();
		}
		control = null;
		msrErrorEvent = null;
		return;
	}

	public void FireDirectIOEvent(RouterMessage msgEvent )
	{
		BaseControl control = m_coCallback.getEventSource();

		VFLog.log(m_method, 2, "FireDirectIOEvent() - entered, datacount=" + m_nDataCount);
		// Counts against the same queue as data events. The event carries the BINARYDATA bytes,
		// which may be null, as its object.
		m_nDataCount--;

        byte[] barrEventData = (byte[])msgEvent.getValue("BINARYDATA");

        DirectIOEvent evt = new DirectIOEvent(control, 1 /*TYPE*/, 0 /* DATA */, barrEventData);

        VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent");
        m_coCallback.fireDirectIOEvent(evt);

		control  = null;
		evt = null;
     	return;
	}


    @Override
	public void FireOutputCompleteEvent(RouterMessage msgEvent)
	{
		BaseControl control = m_coCallback.getEventSource();

        // Always reports output ID 0, because this service defines no output operations of its
        // own.
        OutputCompleteEvent evt = new OutputCompleteEvent(control, 0 /* DATA */);
        m_coCallback.fireOutputCompleteEvent(evt);

		control = null;
		evt = null;
     	return;
	}

	public void FireStatusUpdateEvent(RouterMessage msgStatus)
	{
		BaseControl control = m_coCallback.getEventSource();

		// Carries status 0 regardless of the contents of the incoming message.
		StatusUpdateEvent evt = new StatusUpdateEvent(control, 0 /* DATA */);
		m_coCallback.fireStatusUpdateEvent(evt);
		return;
	}

   @Override
   public void    clearInputProperties()
        throws  JposException
	{
		// Unlike clearInput, this clears only the parser, leaving the count, queue and listener as
		// they are.
		m_parser.clearProperties();
        return;
	}

    // writing tracks is not supported
    @Override
    public int     		getCapWritableTracks()
        throws  JposException
	{
        // No track is writable, so the write-related members below either report limits or throw
        // E_ILLEGAL.
        return MSRConst.MSR_TR_NONE;
    }

    @Override
    public int     		getEncodingMaxLength()
        throws  JposException
	{
        return 106;
	}

    @Override
    public int     		getTracksToWrite()
        throws  JposException
	{
        String strError = m_deviceServiceDescription + " does not support getTracksToWrite.";
        throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );
	}

    @Override
    public void    		setTracksToWrite(int v)
        throws  JposException
	{
        String strError = m_deviceServiceDescription + " does not support setTracksToWrite(int).";
        throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );
	}


        /**
     * Requests the read of the MSR.
     *
     * @exception   JposException
     */
    private void requestCardSwipe()
        throws JposException
    {
 		VFLog.log(m_method, 4, "Inside requestCardSwipe()");

		try
		{
			if (m_jposEntry != null)
			{
				// Only the exact value DATAEVENT turns the flag on. If the property is absent, the
				// flag keeps its previous value. Any exception while reading it, such as a
				// non-String value, turns it off.
				if(true == m_jposEntry.hasPropertyWithName("MSRERROR"))
				{
					String strValue = (String)m_jposEntry.getPropertyValue("MSRERROR");
					VFLog.log(m_method, 4, strValue);
					if (strValue.equals("DATAEVENT"))
					{
						VFLog.log(m_method, 4, "Setting m_bFireDataEventForError to true");
						m_bFireDataEventForError = true;
					}
					else
					{
						VFLog.log(m_method, 4, "setting m_bFireDataEventForError to false ");
						m_bFireDataEventForError = false;
					}
				}
			}
			else
				m_bFireDataEventForError = false;
		}
		catch (Exception ex)
		{
			m_bFireDataEventForError = false;

		}

        try
        {

			VFLog.log(m_method, 1, "Sending Qxx command");
 			// Sends the packet chosen by setTracksToRead. If setTracksToRead was never called, the
 			// field still holds the packet for the default track mask.
 			sendDeviceCommand(m_strCmdPacket);

        }
        catch ( JposException jps )
        {
            throw jps;
        }
        catch ( Exception e )
        {
            // Non-JPOS failures are wrapped as E_FAILURE with the cause attached.
            String strError = "An exception occured while attempting to communicate with device.";
            throw new JposException( JposConst.JPOS_E_FAILURE, strError, e );
        }
        return;
    }


	//
    //  Requests a new card swipe after an error, unless AutoDisable is set.
    //
    public void reEnableDevice()
            throws          JposException
    {
		// With AutoDisable set, nothing is requested, and the application must enable the device
		// again.
		if (!m_bAutoDisable)
	        this.requestCardSwipe();
    }

    @Override
    public void writeTracks( byte[][] data, int v )
            throws          JposException
    {
        String strError = m_deviceServiceDescription + " does not support writeTracks";
        throw new JposException( JposConst.JPOS_E_ILLEGAL, strError );

    }

	@Override
	public void checkHealth(int level)
		throws 			JposException
	{
		// The requested level is ignored. The base check always receives the same fixed arguments.
		super.checkHealth("72", false);
		return;
	}

 
	/**
	 * One-shot thread started by handleEvent to request the next swipe. It can call the private
	 * requestCardSwipe because it is nested in this class, and exceptions are printed rather than
	 * passed to the application.
	 */
	private static class MSRWriteThread extends Thread {
		private final MSRService msrService;
		private MSRWriteThread(MSRService service) {
			this.msrService = service;
		}
		public void run() {
	    	try {
				VFLog.log(msrService.m_method, 4, "Sending Qxx command from the MSR thread");
	            msrService.requestCardSwipe();
			} catch (JposException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
    }

}
