/*
 * Implements a JavaPOS device control for a form terminal. It binds to a service found through the
 * JavaPOS service loader and forwards almost every call to it. Calls go through one of two
 * references. service1 is always set by open and serves the base methods. service111 is set only
 * when the service reports a version of at least 1011000, and it serves the extended form, card,
 * NFC, file and terminal methods. Most wrappers turn any non-JposException failure, including a
 * null reference before open or after close, into a JposException with code JPOS_E_CLOSED. The
 * inner VFFormCallbacks class is handed to the service during open and pushes its data, directIO,
 * error and status events to the listener vectors kept here.
 */
package com.solralio.javapos.services;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import jpos.BaseControl;
import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/** This class <code>VFForm</code> implements the form device control. It delegates to the form device service {@link VFFormService1}
  * and, for newer services, {@link VFFormService111}.
  */

public class VFForm extends BaseJposControl
     implements VFFormControl111, JposConst
{
	
	
    /**
     * Returned by getDeviceControlDescription without touching the service, so the value is
     * available even while the control is closed.
     */
    protected static final String deviceControlDescription =
        "JavaPOS SolraLio Form Device Control";
    /**
     * Returned unchanged by getDeviceControlVersion; nothing in this class compares it against the
     * service version.
     */
    protected static final int deviceControlVersion = 1000000;
    /**
     * Threshold used by setDeviceService: when the cached serviceVersion is at or above this
     * value, the given service is cast to the base interface and stored in service1.
     */
    protected static final int deviceVersion1 = 1000000;

    /**
     * Set by open from JposServiceLoader and connected there; close calls disconnect on it. It is
     * not cleared afterwards, so it keeps the last connection object after close.
     */
    protected JposServiceConnection serviceConnection = null;
    /**
     * Read once from the service during open and never refreshed. It decides whether service111 is
     * bound, and setDeviceService tests this field rather than its own version argument.
     */
    protected int serviceVersion;

    /**
     * Null means the control is not open: open refuses to run unless it is null, and close resets
     * it. Each base wrapper calls through it. While it is null, a call raises
     * NullPointerException, which most wrappers report as JPOS_E_CLOSED.
     */
    protected VFFormService1 service1 = null;
    /**
     * Stays null unless the service version is at least 1011000. Extended calls therefore fail
     * with JPOS_E_CLOSED "Service not opened" even on an open control whose service reports an
     * older version. Only the failure paths of open clear it; close does not.
     */
    protected VFFormService111 service111 = null;
  
    /**
     * Each listener vector also serves as its own lock, in the add and remove methods and in the
     * matching fire method of VFFormCallbacks. Registration and dispatch for one event type are
     * therefore serialized.
     */
    protected Vector dataListeners = new Vector();
    protected Vector directIOListeners = new Vector();
    protected Vector errorListeners = new Vector();
    protected Vector statusUpdateListeners = new Vector();
   
   

    /** Checks whether the named form is loaded */

	public void isFormLoaded(String r_strFormName)
				throws JposException
	{
		// The two catch clauses used throughout this class give a fixed mapping. A JposException
		// raised by the service keeps its own error code, and anything else becomes JPOS_E_CLOSED
		// with the original kept as the cause.
		try {
				
					// The result of the service call is not passed back; the caller learns the
					// outcome only through whether an exception is thrown.
					service1.isFormLoaded(r_strFormName);
			
		} catch (JposException e) {
			// Rethrowing the same object keeps the service's own error code and extended code
			// intact for the caller.
			throw (e);
		} catch (Exception e) {
			// For example, calling this before open finds service1 null. The resulting
			// NullPointerException lands here and the caller sees JPOS_E_CLOSED with the message
			// "Control not opened".
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
   
		

	/** Takes a property number as a parameter as returns the value of that property */
	public String getProperty(int propid) throws JposException {
		try {
			// The property number goes to the service unchanged; this control does not check its
			// range or know what any number means.
			return service1.getProperty(propid);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}		
	}
	
	/** Set a property value on the form passing the property number and its value as parameters */
	public boolean setProperty(int propid,String val) throws JposException {
		try {
			// The boolean comes straight from the service; no validation of propid or val happens
			// here.
			return service1.setProperty(propid,val);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}		
	}
	 
	public String getCheckHealthText() throws JposException
    {
		try {
			// Usually read after checkHealth; the text comes from the service, and this control
			// keeps no copy.
			return service1.getCheckHealthText();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	
	/** Returns true if this JavaPOS device is claimed by this instance of an application, otherwise it returns false */
	public boolean getClaimed() throws JposException
    {
		try {
			// Claim state lives in the service; this control stores no flag of its own, so the
			// answer always reflects the service.
			return service1.getClaimed();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}


	/** Returns whether the form is currently loaded or not **/
	
	public boolean getFormLoaded() throws JposException
    {
		try {
			// The three form-state getters below each read live state from service1 and cache
			// nothing, so two calls in a row can disagree if the service changes state between
			// them.
			return service1.getFormLoaded();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	
	/** Returns whether the form is initialized or not */
	public boolean getFormInit() throws JposException
    {
		try {
			return service1.getFormInit();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	
	/** Returns whether the form is being shown or not */
	public boolean getFormShown() throws JposException
    {
		try {
			return service1.getFormShown();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	
	

    /** Returns description of this device control */
    public String getDeviceControlDescription() {
        // Needs no service, so unlike almost every other getter here it never throws.
        return deviceControlDescription;
    }
	
	

    /** Returns version of this device control */
    public int getDeviceControlVersion() {
        return  deviceControlVersion;
    }

   /** Returns whether the device is enabled for use by the application **/
	public boolean getDeviceEnabled() throws JposException
    {
		try {
			// Enabled state is held in the service; claim usually has to succeed first, and any
			// refusal from the service arrives as its own JposException.
			return service1.getDeviceEnabled();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}

	/** Setting this property to true enables the device for use by the application and setting to false disables it **/
	public void setDeviceEnabled(boolean fEnabled) throws JposException
    {
		try {
			// The flag is forwarded as given; a refusal by the service comes back through the
			// JposException branch with the service's error code.
			service1.setDeviceEnabled(fEnabled);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}					



	/** Returns the description of this device service**/
	public String getDeviceServiceDescription() throws JposException
    {
		try {
			// Read from the live service on each call, not cached at open.
			return service1.getDeviceServiceDescription();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	
	/** Returns version of this device service**/
	public int getDeviceServiceVersion() throws JposException
    {
		try {
			
			// Asks the live service again rather than returning the serviceVersion field cached in
			// open, so the two can differ only if the service changes its answer.
			return service1.getDeviceServiceVersion();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	

	/** Returns whether events are frozen */
	public boolean getFreezeEvents() throws JposException
    {
		try {
			// Freeze state is stored in the service; while events are frozen, the callbacks in
			// VFFormCallbacks are the ones the service withholds.
			return service1.getFreezeEvents();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}

   /** Sets whether events are frozen */
	public void setFreezeEvents(boolean fFreeze) throws JposException
    {
		try {
			// The value is forwarded unchanged; whether queued events are released when it becomes
			// false depends on the service.
			service1.setFreezeEvents(fFreeze);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
	
	
	/** Description of this physical device **/
	public String getPhysicalDeviceDescription() throws JposException
    {
		try {
			// Both physical-device getters read the service directly and share the standard
			// mapping of failures to JPOS_E_CLOSED.
			return service1.getPhysicalDeviceDescription();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}
		/** Name of the physical device **/
	public String getPhysicalDeviceName() throws JposException
    {
		try {
			return service1.getPhysicalDeviceName();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}

	
	/** Returns the current state of this device; JPOS_S_CLOSED if the service is not available */
	public int getState()
    {
		try {
			// Declared without throws, so every failure maps to a state. Before open, service1 is
			// null, the NullPointerException is caught, and JPOS_S_CLOSED is returned. A
			// JposException from an open service is also reduced to JPOS_S_CLOSED, and its code is
			// lost.
			return service1.getState();
		} catch (Exception e) {
			return JPOS_S_CLOSED;
		}
	}
	
	/** Returns the encrypted PIN that the customer entered */

	public String getEncryptedPIN() throws JposException
    {
		try {
			// PIN data comes from the base service1 interface, so this works even when service111
			// was never bound.
			return service1.getEncryptedPIN();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}



	public String getAdditionalSecurityInformation() throws JposException
	{
		try {
			// Read from service1; this control adds no processing of its own.
			return service1.getAdditionalSecurityInformation();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	
	public byte[] getTrack1Data() throws JposException
	{
		try {
			// The four plain track getters read from service1, so they work with services of any
			// version. The encrypted track getters below need service111 instead.
			return service1.getTrack1Data();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}



	public byte[] getTrack2Data() throws JposException
	{
		try {
			return service1.getTrack2Data();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public byte[] getTrack3Data() throws JposException
	{
		try {
			return service1.getTrack3Data();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public byte[] getTrack4Data() throws JposException
	{
		try {
			return service1.getTrack4Data();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}

  	 public byte[] getEntcyptedTrack1() throws JposException	{
		try {
			// Reads the same service111 getter as getEncryptedTrack1 and getTrack1EncryptedData;
			// all three names return the same track 1 data. The first two wrap failures, while
			// getTrack1EncryptedData does not.
			return service111.getTrack1EncryptedData();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public byte[] getEntcyptedTrack2() throws JposException	{
		try {
			// Same data as getEncryptedTrack2 and getTrack2EncryptedData, reached through
			// service111.
			return service111.getTrack2EncryptedData();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public int getEntcyptedTrack1DataLength() throws JposException	{
		try {
			// Same value as getEncryptedTrack1DataLength and getTrack1EncryptedDataLength; all
			// three read one service111 getter.
			return service111.getTrack1EncryptedDataLength();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public int getEntcyptedTrack2DataLength() throws JposException	{
		try {
			// Same value as getEncryptedTrack2DataLength; it fails with JPOS_E_CLOSED when
			// service111 was not bound at open.
			return service111.getTrack2EncryptedDataLength();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public byte[] getEncryptedTrack1() throws JposException	{
		try {
			// With a service below version 1011000, service111 is null. This call then fails with
			// JPOS_E_CLOSED "Control not opened" even though the control is open.
			return service111.getTrack1EncryptedData();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public byte[] getEncryptedTrack2() throws JposException	{
		try {
			// Same source as getEntcyptedTrack2 and getTrack2EncryptedData.
			return service111.getTrack2EncryptedData();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public int getEncryptedTrack1DataLength() throws JposException	{
		try {
			// The length getters are separate calls from the data getters, so a caller reading
			// both gets two independent answers from the service.
			return service111.getTrack1EncryptedDataLength()	;
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public int getEncryptedTrack2DataLength() throws JposException	{
		try {
			// Reads the same service111 value as getEntcyptedTrack2DataLength.
			return service111.getTrack2EncryptedDataLength();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public byte[] getEncryptedTrack3() throws JposException	{
		try {
			// Track 3 has encrypted data and length getters with wrapping here and in
			// getTrack3EncryptedData further down; those later ones do not wrap.
			return service111.getTrack3EncryptedData();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public int getEncryptedTrack3DataLength() throws JposException	{
		try {
			// Same service111 source as getTrack3EncryptedDataLength.
			return service111.getTrack3EncryptedDataLength();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
		}



	public byte[] getCardAuthenticationData() throws JposException	{
		try {
			// Needs service111; the matching length comes from a separate call,
			// getCardAuthenticationDataLength.
			return service111.getCardAuthenticationData()	;
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public int getCardAuthenticationDataLength() throws JposException	{
		try {
			// Forwarded from service111 with the standard exception mapping.
			return service111.getCardAuthenticationDataLength();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	public String getCardDataSource() throws JposException	{
		try {
			// Unlike the encrypted card getters around it, this one goes through service1, so it
			// is available on every service version.
			return service1.getCardDataSource();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}



	/** Requests card data using the given card form */
	public void getCardData(String strCardForm) throws JposException
    {
		try {
					// The form name is passed unchanged; nothing is returned here, and any card
					// data has to be read afterwards through the getters.
					service1.getCardData(strCardForm);
			} catch (JposException e) {
				throw (e);
			} catch (Exception e) {
				throw new JposException(JPOS_E_CLOSED,
					"Control not opened", e);
			}
		
		
	}
	
	/** Requests PIN entry using the given PIN form and entry mode **/
		public void getPINData(String strPINForm,String strPINEntryMode) throws JposException
    {
		try {
			// Both strings go to the service unchanged; this control does not check the entry mode
			// value.
			service1.getPINData(strPINForm,strPINEntryMode);
			} catch (JposException e) {
				throw (e);
			} catch (Exception e) {
				throw new JposException(JPOS_E_CLOSED,
					"Control not opened", e);
			}
	}
	
	

	/** Clears the device **/
	
	public void clearDevice() throws JposException    
    {
		try {
					// Forwarded to service1; what gets cleared is decided by the service.
					service1.clearDevice();
			} catch (JposException e) {
				throw (e);
			} catch (Exception e) {
				throw new JposException(JPOS_E_CLOSED,
					"Control not opened", e);
			}
		
	}
	
	
	public int getMaximumX() throws JposException
    {
		// Only one catch clause here, and JposException is itself an Exception. A service
		// JposException is therefore wrapped as a new JPOS_E_CLOSED, and its original code
		// survives only as the cause. The same holds for getMaximumY, getRawData,
		// getSignaturePointCount, resetSignaturePointCount and beginSignatureCapture.
		try {
			return service1.getMaximumX();
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	
	
	public int getMaximumY() throws JposException
    {
		// Like getMaximumX, every failure, including a JposException from the service, becomes
		// JPOS_E_CLOSED.
		try {
			return service1.getMaximumY();
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	
		
	
	public Point[] getPointArray() throws JposException
	{
		try {
			// The array comes straight from the service and is returned without copying, so any
			// change the caller makes acts on whatever object the service handed back.
			return service1.getPointArray();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}	
	}


	public byte[] getRawData() throws JposException
    {
		try {
			// A service JposException is wrapped here as JPOS_E_CLOSED rather than passed through.
			return service1.getRawData();
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	
	
	public int getSignaturePointCount() throws JposException
    {
		try {
			// Single catch clause: the service's own error code is visible only through the cause
			// of the JPOS_E_CLOSED exception.
			return service1.getSignaturePointCount();
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	
	
	public void resetSignaturePointCount() throws JposException
    {
		try {
			// Failures, including JposException, surface as JPOS_E_CLOSED with the original as
			// cause.
			service1.resetSignaturePointCount();
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	
	
	
	
	public void beginSignatureCapture() throws JposException
    {
		try {
			// Starts capture in the service; a refusal from it still reaches the caller as
			// JPOS_E_CLOSED.
			service1.beginSignatureCapture();
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	
	
	public boolean getDataEventEnabled() throws JposException
	{
		try {
			// Data event enablement is held by the service. Events it then fires reach this
			// control through VFFormCallbacks.fireDataEvent.
			return service1.getDataEventEnabled();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}


	public void setDataEventEnabled(boolean fEnabled) throws JposException
	{
		try {
			// The flag is forwarded unchanged and uses the two-branch exception mapping.
			service1.setDataEventEnabled(fEnabled);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}	

	
	public void loadForm(String formfilename)  throws JposException	{
		try {
			// The form-management wrappers keep the usual mapping. Only the message of the wrapped
			// exception changes, here "Cannot load form", while the code stays JPOS_E_CLOSED.
			service1.loadForm(formfilename);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Cannot load form", e);
		}
	}



	public void removeForm(String formfilename) throws JposException	{
			try {
				// A non-JposException failure, such as a null service1, gives JPOS_E_CLOSED with
				// "Cannot delete form".
				service1.removeForm(formfilename);
			} catch (JposException e) {
				throw (e);
			} catch (Exception e) {
				throw new JposException(JPOS_E_CLOSED,
					"Cannot delete form", e);
			}
	}



	public void loadFile(String filename) throws JposException	{
			try {
				// File name forwarded unchanged; a wrapped failure still carries JPOS_E_CLOSED.
				service1.loadFile(filename);
			} catch (JposException e) {
				throw (e);
			} catch (Exception e) {
				throw new JposException(JPOS_E_CLOSED,
					"Cannot load fil", e);
			}
	}



	public void removeFile(String filename) throws JposException	{
		try {
			// Forwarded to service1; only the message text differs from the other wrappers.
			service1.removeFile(filename);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Cannot delete file", e);
		}	
	}

	


	public void initForm(String formName) throws JposException	{
		try {
			// Initializes the named form in the service; whether it must be loaded first is left
			// to the service.
			service1.initForm(formName);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Cannot initialize form", e);
		}
	}



	public void showForm(String formName) throws JposException	{
		try {
			// Forwarded to service1; non-Jpos failures become JPOS_E_CLOSED with "Cannot Display
			// form".
			service1.showForm(formName);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Cannot Display form", e);
		}
	}



	public void clearScreen()throws JposException	{
		try {
			// Forwarded to service1 with the same two-branch mapping.
			service1.clearScreen();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Cannot Clear Form Display", e);
		}	
	}
	
	
	
    /** Requests exclusive access to the device, waiting at most the given timeout */
	public void claim(int timeout) throws JposException
    {
		try {
			// The timeout goes to the service unchanged; this control applies no waiting or
			// default of its own.
			service1.claim(timeout);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}

    /** Closes the service and frees the service connection */
	public synchronized void close() throws JposException
    {
		try {
			// The service is closed before the connection is dropped. If this step throws, the
			// method leaves at once, so service1 keeps its reference and the connection stays
			// connected.
			service1.close();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Service not open", e);
		}
		
		try {
			// A failure while disconnecting is reported as JPOS_E_NOSERVICE rather than
			// JPOS_E_CLOSED, because the service itself already closed.
			serviceConnection.disconnect();
		} catch (Exception e) {
			throw new JposException(JPOS_E_NOSERVICE,
				"Unable to free service connection", e);
		}
		finally {
			// Runs whether disconnect succeeded or not. Clearing service1 here is what lets a
			// later open pass its already-open check, since that check tests only service1.
			service1 = null;
		}
	}

    /** Perform a health check of the physical device at the given level */
	public void checkHealth(int nLevel) throws JposException
    {
		try {
			// The level is forwarded unchanged; the resulting text is read afterwards with
			// getCheckHealthText.
			service1.checkHealth(nLevel);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}

    /** Passes a device specific command to the service */
	public void directIO(int nCommand, int nData[], Object oData) throws JposException
    {
		try {
			// Java passes arrays by reference, so any values the service writes into nData are
			// visible to the caller after return.
			service1.directIO(nCommand, nData,oData);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}




    /** Open this JavaPOS device and bind it to the service configured for the logical device name */
	public synchronized void open(String strLogicalDeviceName)
							  throws JposException
	{
		// Make sure device is not already open
		if (service1 != null)
			throw new JposException(JPOS_E_ILLEGAL, "Device control already open");

		// Find service that matches logical device name
		try {
			// Looks up the service bound to the logical name in the JposServiceLoader
			// configuration and connects to it. A JposException from either step keeps its own
			// code.
			serviceConnection = JposServiceLoader.findService(strLogicalDeviceName);
			serviceConnection.connect();
		}
		catch (JposException e) {
			throw e;
		}
		catch (Exception e) {
			// Any other failure during lookup or connect, for example an unchecked exception, is
			// reported as JPOS_E_NOSERVICE.
			throw new JposException(JPOS_E_NOSERVICE, "Could not connect to service", e);
		}

		// Acquire service instance
		try {
			// A service object that does not implement VFFormService1 raises ClassCastException
			// here, which becomes JPOS_E_NOSERVICE. service1 stays null in that case.
			service1 = (VFFormService1)serviceConnection.getService();
		} catch (Exception e) {
			throw new JposException(JPOS_E_NOSERVICE,
				"Could not get service instance", e);
		}

		// Check the service version and acquire the extended interface if supported
try {
	// The version is read before the service is opened. On failure service1 is reset to null so
	// that a later open is not blocked by its already-open check.
	serviceVersion = service1.getDeviceServiceVersion();
} catch (Exception e) {
	service1 = null;
	throw new JposException(JPOS_E_NOSERVICE,
			"Could not get service version information", e);
}
// Example: a service reporting 1010000 leaves service111 null, so only the base methods work. One
// reporting 1011000 or more must also implement VFFormService111, or open fails at the next step.
if (serviceVersion >= 1011000) {
try {
	// Fetches the same service object a second time and casts it to the extended interface, so
	// service1 and service111 normally refer to one object.
	service111 = (VFFormService111)serviceConnection.getService();
} catch (Exception e) {
	// Only service1 is cleared on this path, which is enough to let a later open pass its check.
	service1 = null;
	throw new JposException(JPOS_E_NOSERVICE,
		"Could not get service instance", e);
}
}
		// Call service open method
		EventCallbacks eventCallbacks = new VFFormCallbacks();
		// Has no catch clause, so a JposException from the service's open reaches the caller
		// unchanged. The finally block still rolls back both references.
		boolean opened = false;
		try {
			// The callbacks object is what lets the service deliver events into this control's
			// listener vectors; it is built directly rather than through createEventCallbacks.
			service1.open(strLogicalDeviceName, eventCallbacks);
			opened = true;
		} finally {
			// If the service's open throws, both references are cleared so the control reads as
			// closed again. The connection made earlier is not disconnected here.
			if (!opened) {
				service1 = null;
				service111 = null;
			}
		}
	}

    /** Release exclusive access to the device */
	public void release() throws JposException
    {
		try {
			// Gives up the claim held in the service; it fails with JPOS_E_CLOSED when called on a
			// closed control.
			service1.release();
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			throw new JposException(JPOS_E_CLOSED,
				"Control not opened", e);
		}
	}

    protected EventCallbacks createEventCallbacks()
	{
		// Returns a fresh callbacks object tied to this control on each call; open does not call
		// this method.
		return new VFFormCallbacks();
	}

    protected void setDeviceService(BaseService service, int version)
								       throws JposException
	{
		// A null argument clears service1 only; service111 keeps whatever it held.
		if (service == null)
			service1 = null;
		else {
			// Copy reference to service object to type-specific instance
			if (serviceVersion >= deviceVersion1){
				// The test uses the serviceVersion field cached by open, not the version argument,
				// so the argument has no effect on which references get set.
				try {
					service1 = (VFFormService1)service;
				} catch (Exception e) {
					throw new JposException(JPOS_E_NOSERVICE,
					"Service does not fully implement LineDisplayService12 interface", e);
				}
			}
			// Both casts can succeed for one object; at versions of 1011000 and above, service1
			// and service111 end up as the same service.
			if (serviceVersion >= 1011000){
				try {
					service111 = (VFFormService111)service;
				} catch (Exception e) {
					throw new JposException(JPOS_E_NOSERVICE,
					"Service does not fully implement LineDisplayService12 interface", e);
				}
			}
		}              
	}

    public void addDataListener(DataListener listener)
	{
		synchronized(dataListeners) {
			// Duplicates are not filtered. A listener added twice is called twice for each data
			// event.
			dataListeners.addElement(listener);
		}
	}

    public void removeDataListener(DataListener listener)
	{
		synchronized(dataListeners) {
			// Vector.removeElement removes only the first match. A listener added twice stays
			// registered once after one removal.
			dataListeners.removeElement(listener);
		}
	}

    public void addDirectIOListener(DirectIOListener listener)
	{
		synchronized(directIOListeners) {
			// The directIO, error and status listener methods below follow the same pattern, each
			// locking its own vector. Adding or removing waits while an event of that type is
			// being dispatched.
			directIOListeners.addElement(listener);
		}
	}

    public void removeDirectIOListener(DirectIOListener listener)
	{
		synchronized(directIOListeners) {
			directIOListeners.removeElement(listener);
		}
	}

    public void addErrorListener(ErrorListener listener)
	{
		synchronized(errorListeners) {
			errorListeners.addElement(listener);
		}
	}

    public void removeErrorListener(ErrorListener listener)
	{
		synchronized(errorListeners) {
			errorListeners.removeElement(listener);
		}
	}

    public void addStatusUpdateListener(StatusUpdateListener listener)
	{
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.addElement(listener);
		}
	}

    public void removeStatusUpdateListener(StatusUpdateListener listener)
	{
		synchronized(statusUpdateListeners) {
			statusUpdateListeners.removeElement(listener);
		}
	}

	  public String getEventControlID() throws JposException
	  {
	  	try{
	  		// This wrapper and the event getters after it have a single catch clause, so a
	  		// JposException from the service is also rewrapped as JPOS_E_CLOSED "Service not
	  		// opened".
	  		return service1.getEventControlID();
	  	} catch (Exception e) {
	  		throw new JposException(JPOS_E_CLOSED,
	  				"Service not opened", e);
	  	}
	  }

	  public String getControlID() throws JposException
	  {
	  	try{
	  		// Reads the service's event control ID, so it returns the same value as
	  		// getEventControlID.
	  		return service1.getEventControlID();
	  	} catch (Exception e) {
	  		throw new JposException(JPOS_E_CLOSED,
	  				"Service not opened", e);
	  	}
	  }

		public int getEventControlType() throws JposException{
      try{
        // The type comes from service1 and is returned unchanged.
        return service1.getEventControlType();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);
      }
	  }

   	 public int getControlType() throws JposException{
      try{
        // Reads getEventControlType on the service, so it matches getEventControlType here.
        return service1.getEventControlType();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);
      }
	  }

    public Hashtable getControlData() throws JposException{
      try{
        // The table is returned as the service hands it over, with no copy made here.
        return service1.getControlData();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);
      }
    }

    public String getEventControlData() throws JposException{
      try{
        // Every service failure ends as JPOS_E_CLOSED, since this getter has only one catch
        // clause.
        return service1.getEventControlData();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);

      }
    }

    public boolean getCBSelectedState() throws JposException{
      try{
        // Checkbox state is read from service1; a failure loses its own code except through the
        // cause.
        return service1.getCBSelectedState();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);
      }
    }

    public int getKeyPadEvent() throws JposException{
      try{
        // The keypad event and its value come from two separate service calls, so one read of each
        // is not taken as a single snapshot.
        return service1.getKeyPadEvent();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);
      }
    }

    public String getKeyPadEventValue() throws JposException{
      try{
        return service1.getKeyPadEventValue();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Service not opened", e);
      }
    }

    public boolean getFormEvent() throws JposException{
      try{
        // Unlike its neighbours, a failure here carries the message "Control not opened"; the code
        // is still JPOS_E_CLOSED.
        return service1.getFormEvent();
      } catch (Exception e) {
      	throw new JposException(JPOS_E_CLOSED,
      			"Control not opened", e);
      }
    }

   
 	public void addListBoxItem(int listbox, int position, String item, boolean resource) throws JposException
	{
	 try{
		 	// From here on the extended methods go through service111. When the service version
		 	// was below 1011000 at open, each fails with JPOS_E_CLOSED "Service not opened". A
		 	// JposException from the service still passes through unchanged.
		 	service111.addListBoxItem(listbox,position,item,resource);
	 } catch (JposException e) {
		 throw (e);
	 } catch (Exception e) {
	   throw new JposException(JPOS_E_CLOSED,
			   "Service not opened", e);
	  }
	}

	public void addTextBoxText (int textbox, String str) throws JposException
	{
		 try{
			 	// Text box number and text go to service111 as given; no bounds checks happen
			 	// here.
			 	service111.addTextBoxText(textbox,str);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	}

	public void replaceTextBoxText (int textbox,String str)  throws JposException
	{
		 try{
				 	// Forwarded to service111 with the two-branch exception mapping.
				 	service111.replaceTextBoxText(textbox,str);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
			   throw new JposException(JPOS_E_CLOSED,
					   "Service not opened", e);
			  }
	}

	public void changeFontFile (String str) throws JposException
	{
		 try{
				 	// The font file name is passed unchanged to the service.
				 	service111.changeFontFile(str);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
			   throw new JposException(JPOS_E_CLOSED,
					   "Service not opened", e);
			  }
	}

	public void clearListBox (int listbox) throws JposException
	{
		 try{
			 	// Forwarded to service111; an unknown list box number is left for the service to
			 	// reject.
			 	service111.clearListBox(listbox);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	}

	public void clearTextBoxText (int textbox) throws JposException
	{
		try{
			// Same pattern as the other text box wrappers.
			service111.clearTextBoxText(textbox);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			  throw new JposException(JPOS_E_CLOSED,
					  "Service not opened", e);
		 }
	}

	public void displayImageAt (int x, int y, String filename) throws JposException
	{
		try{
			// Coordinates and file name are forwarded without range checks against getMaximumX or
			// getMaximumY.
			service111.displayImageAt(x,y, filename);
		} catch (JposException e) {
			throw (e);
		} catch (Exception e) {
			  throw new JposException(JPOS_E_CLOSED,
					  "Service not opened", e);
		 }
	}

	  public void displayText(int[] xcoord, int[] ycoord, int attrib, int backColor, int textColor, String fontfile, int fontsize, String charset)  throws JposException
	  {
		    try{
		    	// The coordinate arrays are passed by reference, so the service reads the caller's
		    	// arrays directly, and any later change the caller makes to them is not isolated
		    	// from the service.
		    	service111.displayText(xcoord,ycoord,attrib,backColor,textColor, fontfile,fontsize,charset);
		    } catch (JposException e) {
		    	throw (e);
		    } catch (Exception e) {
		      throw new JposException(JPOS_E_CLOSED,
		    		  "Service not opened", e);
		     }

	 }

	 public void getPNGImage(int x, int y, int w, int h) throws JposException
	 {
		 try{
			 	// Region arguments go to the service unchanged; nothing is returned here.
			 	service111.getPNGImage(x,y,w,h);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getBitmap(int x, int y, int w, int h) throws JposException
	 {
		 try{
			 	// Same forwarding pattern as getPNGImage.
			 	service111.getBitmap(x,y,w,h);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getInputData(String[] value) throws JposException
	 {
		 try{
			 	// The array goes to the service by reference, so any entries the service stores in
			 	// it are visible to the caller once this returns.
			 	service111.getInputData(value);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getListBoxItem (int listbox,int position, String[] itemtext) throws JposException
	 {
		 try{
			 	// Any value stored by the service lands in the caller's itemtext array, since
			 	// arrays are passed by reference.
			 	service111.getListBoxItem(listbox,position,itemtext);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getListBoxItemCount (int listbox,int[] value) throws JposException
	 {
		 try{
			 	// The count, if the service supplies one, arrives in the caller's int array rather
			 	// than as a return value.
			 	service111.getListBoxItemCount(listbox,value);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getListBoxSelectedItem (int listbox,int[] value) throws JposException
	 {
		 try{
			 	// Output travels through the caller's value array.
			 	service111.getListBoxSelectedItem(listbox,value);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void setListBoxSelectedItem (int listbox,int position, boolean selected_) throws JposException
	 {
		 try{
			 	// Forwarded unchanged to service111.
			 	service111.setListBoxSelectedItem(listbox,position,selected_);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getLoadedForm(String[] formfilename) throws JposException
	 {
		 try{
			 	// Any name the service writes lands in the caller's array.
			 	service111.getLoadedForm(formfilename);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	 public void getPINEx(String PINForm,  String panOffset, int minDigits, int maxDigits,	boolean allowZero) throws JposException
	  {
		 try{
			 	// The digit limits and allowZero flag are forwarded without checks here; for
			 	// example, minDigits greater than maxDigits is left for the service to reject.
			 	service111.getPINEx(PINForm,  panOffset, minDigits, maxDigits,	allowZero);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	}

	public void getPropertyValue(int objectid, int propid, int index, String[] val) throws JposException{
		 try{
			 	// Output, if any, is written into val by the service.
			 	service111.getPropertyValue(objectid, propid,  index, val);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getVersion(String[] buildDate, String[] versionNumeric, String[] consoleLib, String[] buildNumber) throws JposException{
		 try{
			 	// All four arrays are passed by reference, so any values the service writes into
			 	// them reach the caller.
			 	service111.getVersion( buildDate,  versionNumeric,  consoleLib,  buildNumber);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getKeyStatus(String[] val) throws JposException{
		try{
			 	// Forwarded to service111; results arrive through val.
			 	service111.getKeyStatus(val);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void listBoxClearState() throws JposException{
		try{
			 	// Forwarded to service111 with the usual mapping.
			 	service111.listBoxClearState();
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void listBoxRestoreState(int listbox) throws JposException{
		try{
				// The list box number is forwarded unchanged.
				service111.listBoxRestoreState(listbox);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void msgBox(String title, String message, int buttons, int rettime, boolean retdata) throws JposException{
		try{
					// All message box arguments go to the service as given; the outcome can be
					// read with getMsgBox and getMsgBoxRetVal.
					service111.msgBox(title, message,buttons, rettime,retdata);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void removeListBoxItem(int listbox, int position) throws JposException{
		try{
				// Forwarded unchanged to service111.
				service111.removeListBoxItem( listbox,  position);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void reset() throws JposException {
		try{
				// This reset goes to service111, so it is unavailable when only service1 was
				// bound.
				service111.reset();
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void restartTerminal() throws JposException{
		try{
				// Forwarded to service111 with the usual two-branch mapping.
				service111.restartTerminal();
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setListBoxTopItem(int listbox, int position) throws JposException{
		try{
				// Forwarded to service111; position values are not checked here.
				service111.setListBoxTopItem(listbox,position);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setPropertyValue( int objectid,  int propid, int index, String value) throws JposException{
		try{
				// The extended counterpart of setProperty; it takes object and index numbers as
				// well and goes through service111.
				service111.setPropertyValue( objectid,  propid, index, value);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setRunwayLED(boolean state) throws JposException{
		try{
				// Forwarded to service111.
				service111.setRunwayLED(state);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void enableForm(boolean enable) throws JposException{
		try{
				// Forwarded to service111.
				service111.enableForm(enable);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void displayVersion() throws JposException{
		try{
				// Forwarded to service111.
				service111.displayVersion();
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void recalibrate(int[] result) throws JposException{
		try{
				// Any result the service records lands in the caller's array.
				service111.recalibrate(result);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getflashfilespace(String[] space) throws JposException{
		try{
				// Any value the service stores reaches the caller through the space array.
				service111.getflashfilespace(space);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void configNFC( int operation, String[] op_data, String[] return_data) throws JposException{
		try{
				// Operation and both arrays are forwarded unchanged; whatever the service writes
				// into return_data is visible to the caller.
				service111.configNFC(  operation,  op_data,  return_data);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setSecurePropVal( int objectid, int propid, int index,  String propdata_in, String propdata_out, String nameKeyPair) throws JposException{
		try{
				// All six arguments pass straight through; this control does no processing of the
				// property data.
				service111.setSecurePropVal( objectid, propid, index,  propdata_in,  propdata_out,  nameKeyPair);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void sendVCL(String cliDeviceName, String[] cliResponse) throws JposException{
		try{
				// The response array is filled, if at all, by the service.
				service111.sendVCL( cliDeviceName,  cliResponse);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getEnvVariable( String envname,  String[] envvalue) throws JposException{
		try{
				// The value, if found by the service, arrives in envvalue.
				service111.getEnvVariable( envname,  envvalue);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public String[]  getdirectorylisting( String dirname, int mask) throws JposException{
		try{
				// One of the few extended wrappers that returns a value directly; the array is the
				// one the service returned.
				return service111.getdirectorylisting( dirname,  mask);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void gotoidleForm( String formname, int idleFlags) throws JposException{
		try{
				// Forwarded to service111.
				service111.gotoidleForm( formname,  idleFlags);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }


	public void setSigCapBoxArea(int x, int y, int width, int height, boolean rejectMoves) throws JposException{
		try{
				// Box geometry is forwarded without checks against the screen size.
				service111.setSigCapBoxArea( x,  y,  width,  height,  rejectMoves);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setSigCapParams(int signatureHeight, int signatureWidth, int numberTaps, boolean floatBox, boolean rejectMoves, int timeSeconds, boolean showBox, String alphaTransparency) throws JposException{
		try{
				// All eight signature parameters go to the service as given.
				service111.setSigCapParams( signatureHeight,  signatureWidth,  numberTaps,  floatBox,  rejectMoves,  timeSeconds,  showBox,  alphaTransparency);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void soundTone(int tone, int duration, int volume) throws JposException{
		try{
				// Tone, duration and volume are forwarded unchanged.
				service111.soundTone(tone, duration, volume) ;
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void zDownLoad(String filename, boolean async) throws JposException{
		try{
				// The async flag is passed on. Whether the call returns before the download ends
				// depends on the service.
				service111.zDownLoad( filename,  async);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void hideMsgBox() throws JposException{
		try{
				// Forwarded to service111.
				service111.hideMsgBox() ;
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public boolean getMsgBox() throws JposException{
		try{
				// Read straight from service111; paired with getMsgBoxRetVal after msgBox.
				return service111.getMsgBox() ;
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public int getMsgBoxRetVal() throws JposException{
		try{
				// Forwarded to service111.
				return service111.getMsgBoxRetVal() ;
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void restartApp() throws JposException{
		try{
				// Forwarded to service111.
				service111.restartApp() ;
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getCardDataFormat(String formname, int timeout, int format, int trk, String textformat, int scanoption ) throws JposException{
		try{
				// Every format argument goes to the service unchanged.
				service111.getCardDataFormat(  formname,   timeout,   format,   trk,   textformat,  scanoption );
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void clearCardData() throws JposException{
		try{
				// Forwarded to service111.
				service111.clearCardData() ;
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setVolume(int volumeType, int leftVolume, int rightVolume) throws JposException{
		try{
				// Forwarded to service111.
				service111.setVolume(  volumeType,   leftVolume,   rightVolume);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getVolume(int[] volumeType, int[] leftVolume, int[] rightVolume) throws JposException{
		try{
				// The three output arrays are handed over by reference, so any values the service
				// writes into them reach the caller.
				service111.getVolume(  volumeType,   leftVolume,   rightVolume);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getControlCoordinates(int controlID, int[] xcoord, int[] ycoord, int[] width, int[] height) throws JposException{
		try{
				// Any coordinates the service supplies arrive through the four arrays.
				service111.getControlCoordinates(  controlID,   xcoord,   ycoord,  width,  height);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setControlCoordinates(int controlID, int xcoord, int ycoord, int width, int height) throws JposException{
		try{
				// The setter counterpart of getControlCoordinates; the values are forwarded
				// without checks.
				service111.setControlCoordinates( controlID,  xcoord,  ycoord,  width,  height);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void ftpget( String serverName,  int retry,  String siteUser,  String destTerminalFileName,  String fromServerFileName ) throws JposException{
		try{
				// All five strings and the retry count pass straight to the service.
				service111.ftpget(   serverName,   retry,   siteUser,   destTerminalFileName,   fromServerFileName );
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public String getRandomizedPAN() throws JposException{
		try{
				// Has only one catch clause, so a JposException from the service is rewrapped as
				// JPOS_E_CLOSED rather than keeping its code.
				return service111.getRandomizedPAN() ;
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public String getEncryptedPAN() throws JposException{
		try{
			// Same single-catch mapping as getRandomizedPAN.
			return service111.getEncryptedPAN() ;
		} catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void ftpput( String serverName,  int port,  String userName,  String passwords, String dirName ) throws JposException{
		try{
				// The credentials and port are forwarded as given; this control neither stores nor
				// checks them.
				service111.ftpput( serverName,  port,  userName,  passwords,  dirName );
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setConfigVariable( String name, String value) throws JposException{
		try{
				// Forwarded to service111.
				service111.setConfigVariable( name,  value );
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getConfigVariable( String name,  String[] value) throws JposException{
		try{
				// The value comes back through the caller's array.
				service111.getConfigVariable( name,  value );
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void setClock(String time) throws JposException{
		try{
				// The time string is forwarded unchanged; its format is left to the service.
				service111.setClock(time);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

	public void getScreenShot(int x, int y, int w, int h) throws JposException{
		try{
				// Forwarded to service111.
				service111.getScreenShot( x, y, w, h);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }
	public void StoreFile(String param) throws JposException  {
		try{
				// Catches only JposException. Any other failure, such as NullPointerException when
				// service111 is null, reaches the caller unwrapped.
				service111.StoreFile(param );
		 } catch (JposException e) {
			 throw (e);
		  }
	 }
    
    

	public boolean getCapRealTimeData()throws JposException  {
			// The methods from here to the end call their service directly with no catch. A null
			// service111 or service1 surfaces as NullPointerException instead of JPOS_E_CLOSED.
			return service111.getCapRealTimeData();
	 }

	public boolean getRealTimeDataEnabled()throws JposException  {
		return service111.getRealTimeDataEnabled();
	 }

	public void setPowerNotify(int fEnabled)throws JposException   {
		service111.setPowerNotify(fEnabled);
	}

	public int getPowerState()throws JposException  {
		return service111.getPowerState();
	}

	public void setRealTimeDataEnabled(boolean param)throws JposException  {
		service111.setRealTimeDataEnabled(param);
	 }

	public void batchMessages(String input_string, String[] result_str)throws JposException  {
		service111.batchMessages(input_string,result_str);
	 }

	public void getFile(String param)throws JposException  {
		service111.getFile(param);
	 }

	public void enableNFC(boolean param)throws JposException  {
		service111.enableNFC(param);
	 }

	public void getNFCData(String param)throws JposException  {
		service111.getNFCData(param);
	 }

	public String NFCData() {
		// Declares no checked exception, so only unchecked failures can escape.
		return  service111.NFCData();
   }



	public void ResetandClearNFC()throws JposException  {
		// Forwarded to service111 without wrapping.
		service111.ResetandClearNFC();
	 }
	public int getNFCDataLength()throws JposException  {
		// Read directly from service111.
		return service111.getNFCDataLength();
	 }

	public String  getPanNumber(String param)throws JposException  {
		// The parameter goes to the service unchanged, and its result is returned as is.
		return service111.getPanNumber(param);
	 }

	public byte[] getTrack1EncryptedData()throws JposException {
		// Same data as getEncryptedTrack1, but without exception mapping.
		return service111.getTrack1EncryptedData();
	}

	public int getTrack1EncryptedDataLength()throws JposException {
		// Unwrapped counterpart of getEncryptedTrack1DataLength.
		return service111.getTrack1EncryptedDataLength();
	}

	public byte[] getTrack2EncryptedData()throws JposException {
		// Unwrapped counterpart of getEncryptedTrack2.
		return service111.getTrack2EncryptedData();
	}

	public int getTrack2EncryptedDataLength()throws JposException {
		// Unwrapped counterpart of getEncryptedTrack2DataLength.
		return service111.getTrack2EncryptedDataLength();
	}



	 public String sendRetVal()  {

		 	// Uses service1 with no throws clause, so only unchecked exceptions can leave it.
		 	return service1.sendRetVal();
	}

	public String getAccountNumber() throws JposException{
		// The card-holder getters that follow read service1 directly, so a closed control raises
		// NullPointerException.
		return service1.getAccountNumber();
	 }

	public String getExpirationDate() throws JposException{
		return service1.getExpirationDate();
	 }

	public String getFirstName() throws JposException{
		return service1.getFirstName();
	 }

	public String getMiddleInitial() throws JposException{
		return service1.getMiddleInitial();
	 }

	public String getServiceCode() throws JposException{
		return service1.getServiceCode();
	 }

	public String getSuffix() throws JposException{
		return service1.getSuffix();
	 }

	public String getSurname() throws JposException{
		return service1.getSurname();
	 }

	public String getTitle() throws JposException{
		return service1.getTitle();
	 }

	public byte[] getTrack1DiscretionaryData() throws JposException{
		// Returned as the service provides it, with no copy made.
		return service1.getTrack1DiscretionaryData();
	 }

	public byte[] getTrack2DiscretionaryData() throws JposException{
		return service1.getTrack2DiscretionaryData();
	 }


	public  String getPayPALResponse()  {
		// No throws clause and no wrapping; the string comes straight from service111.
		return service111.getPayPALResponse();
	}

	public void PayPal(String apiUserName,  String apiPassword,  String apiSignature,  long lAmt,  long lTax, String szCurrencyCode, int nTransType)throws JposException  {
		// Amounts are passed as long values, unchanged; read any response afterwards with
		// getPayPALResponse.
		service111.PayPal( apiUserName,   apiPassword,   apiSignature,   lAmt,   lTax,  szCurrencyCode,  nTransType);
	 }

	public void updateFirmware (String param)throws JposException  {
		// Forwarded to service111 without wrapping.
		service111.updateFirmware(param);
	 }

	public byte[] getTrack3EncryptedData()throws JposException {
	   // Unwrapped counterpart of getEncryptedTrack3.
	   return service111.getTrack3EncryptedData();
	}

	public int getTrack3EncryptedDataLength()throws JposException {
	   // Unwrapped counterpart of getEncryptedTrack3DataLength.
	   return service111.getTrack3EncryptedDataLength();
	}

	public byte[] getTrack4EncryptedData()throws JposException {
	   // Track 4 encrypted data exists only in this unwrapped form.
	   return service111.getTrack4EncryptedData();
	}

	public int getTrack4EncryptedDataLength()throws JposException {
	   return service111.getTrack4EncryptedDataLength();
	}




public void getCardDataFormatEx(String strCardForm, int iTack, int iReadTimeout, int iDataLen,
		String strFormat, int iScan, String strCSTime, int iClearCard) throws JposException   {
		try {
				// All eight arguments go to service111 unchanged, with the two-branch mapping
				// restored.
				service111.getCardDataFormatEx(  strCardForm,   iTack,   iReadTimeout,   iDataLen,
						 strFormat,   iScan,   strCSTime,   iClearCard);
		 } catch (JposException e) {
			 throw (e);
		 } catch (Exception e) {
		   throw new JposException(JPOS_E_CLOSED,
				   "Service not opened", e);
		  }
	 }

public String getCardDataEParms()throws JposException  {
String rText = "";
try {
	// The string comes straight from service111; failures follow the two-branch mapping.
	return service111.getCardDataEParms();
} catch (JposException e) {
   throw (e);} catch (Exception e) {
   throw new JposException(JPOS_E_CLOSED,  "Service not opened", e);
  }
}

         
       
	/**
	 * Handed to the service in open. The service calls these methods to deliver events, which then
	 * fan out to the listeners registered on the enclosing control.
	 */
	protected class VFFormCallbacks implements EventCallbacks
	{
		public BaseControl getEventSource()
		{
			// Returns the enclosing control, so events built by the service name this VFForm as
			// their source.
			return VFForm.this;
		}

		public void fireDataEvent(DataEvent event)
		{
			// The vector's lock is held for the whole dispatch. A listener running on another
			// thread that tries to add or remove a data listener waits until every listener has
			// returned.
			synchronized(dataListeners) {
				// The size is read again on each pass, so a listener added from inside a callback
				// on the same thread, where the lock is reentrant, is also called in this
				// dispatch.
				for (int i = 0; i < dataListeners.size(); i++) {
					DataListener l = (DataListener)dataListeners.elementAt(i);
					// A runtime exception from a listener ends the loop; later listeners miss this
					// event, and the exception propagates to the thread that fired it.
					l.dataOccurred(event);
				}
			}
		}

		public void fireDirectIOEvent(DirectIOEvent event)
		{
			// Same locking and dispatch rules as fireDataEvent, applied to directIO listeners.
			synchronized(directIOListeners) {
				for (int i = 0; i < directIOListeners.size(); i++) {
					DirectIOListener l = (DirectIOListener) directIOListeners.elementAt(i);
					l.directIOOccurred(event);
				}
			}
		}

		public void fireErrorEvent(ErrorEvent event)
		{
			// Same locking and dispatch rules as fireDataEvent, applied to error listeners.
			synchronized(errorListeners) {
				for (int i = 0; i < errorListeners.size(); i++) {
					ErrorListener l = (ErrorListener) errorListeners.elementAt(i);
					l.errorOccurred(event);
				}
			}
		}

		/**
		 * No listener vector exists for this event type, so events of this type are discarded.
		 */
		public void fireOutputCompleteEvent(OutputCompleteEvent event)
		{
			// Output complete events are not delivered by this control.
		}

		public void fireStatusUpdateEvent(StatusUpdateEvent event)
		{
			// Same locking and dispatch rules as fireDataEvent, applied to status update
			// listeners.
			synchronized(statusUpdateListeners) {
				for (int i = 0; i < statusUpdateListeners.size(); i++) {
					StatusUpdateListener l = (StatusUpdateListener) statusUpdateListeners.elementAt(i);
					l.statusUpdateOccurred(event);
				}
			}
		}
	}
}
