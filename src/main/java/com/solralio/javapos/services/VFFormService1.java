/*
 * Declares a service-side JavaPOS contract, extending BaseService, covering form lifecycle,
 * form-event and keypad getters, card, PIN and signature data, and int-keyed properties. Beyond
 * what the control declares, it adds getEncryptedPIN and sendRetVal. Compared with the other
 * service interface, it also carries the form-event, control and keypad getters, so it matches the
 * control's event-related methods.
 */
package com.solralio.javapos.services;

import java.awt.Point;
import java.util.Hashtable;

import jpos.JposException;
import jpos.services.BaseService;

/**
 * Form device class JAVA interface.
 * 
 */
public interface VFFormService1 extends BaseService {

	/**
	 * isFormLoaded declares no return value, so the boolean getters that follow are the only shown
	 * way to read form state.
	 */
	public void isFormLoaded(String arg) throws JposException;
	public boolean getFormLoaded() throws JposException;
	public boolean getFormInit() throws JposException;
	public boolean getFormShown() throws JposException;

    public String getEncryptedPIN() throws JposException;
    public String getAdditionalSecurityInformation()  throws JposException;
 	/**
 	 * A form event is spread over separate getters: a boolean for whether one occurred, String ID
 	 * and data, and an int type code.
 	 */
 	public boolean getFormEvent()  throws JposException;
	public String getEventControlID()  throws JposException;
	/**
	 * getControlData returns a raw Hashtable, so implementers and callers handle key and value
	 * types without compiler checks.
	 */
	public Hashtable getControlData() throws JposException;
	public String getControlID()  throws JposException;
	public int getEventControlType() throws JposException;
	public int getControlType() throws JposException;
	public boolean getCBSelectedState() throws JposException;
	public int getKeyPadEvent()  throws JposException;
	public String getKeyPadEventValue()  throws JposException;
	public String getEventControlData() throws JposException;

	public String getAccountNumber() throws JposException;
	public String getExpirationDate() throws JposException;
	public String getFirstName()  throws JposException;
	public String getMiddleInitial() throws JposException;
	public String getServiceCode() throws JposException;
	public String getSuffix() throws JposException;
	public String getSurname() throws JposException;
	public String getTitle() throws JposException;

	public byte[] getTrack1Data()  throws JposException;
	public byte[]  getTrack1DiscretionaryData()  throws JposException;
	public byte[] getTrack2Data()  throws JposException;
	public byte[] getTrack2DiscretionaryData() throws JposException;
	public byte[] getTrack3Data()  throws JposException;
	public byte[] getTrack4Data()  throws JposException;
	public String getCardDataSource()  throws JposException;

	/**
	 * The int key is named active_btn and the String value active_props; setProperty reports
	 * success as a boolean in addition to any JposException.
	 */
	public String getProperty(int active_btn) throws JposException;
	public boolean setProperty(int active_btn,
							String active_props) throws JposException;

	public boolean getDataEventEnabled() throws JposException;
	public void setDataEventEnabled(boolean enable) throws JposException;
	public int getMaximumX() throws JposException;
	public int getMaximumY()  throws JposException;
	public Point[] getPointArray() throws JposException;
	public byte[] getRawData()  throws JposException;
	public int getSignaturePointCount() throws JposException;
	public void resetSignaturePointCount()  throws JposException;

	public void loadForm(String arg) throws JposException;
	public void removeForm(String arg) throws JposException;
	public void loadFile(String arg) throws JposException;
	public void removeFile(String arg) throws JposException;
	public void initForm(String arg) throws JposException;
	public void showForm(String arg) throws JposException;

	/**
	 * getCardData and getPINData return nothing; the account, name and track getters above are the
	 * only shown way to read what they gather.
	 */
	public void getCardData(String additionalParms) throws JposException;
	public void getPINData(String pinFormat, String accountNo)  throws JposException;
	public void clearScreen()    throws JposException;
	public void clearDevice()    throws JposException;
	public void beginSignatureCapture()  throws JposException;
    /**
     * sendRetVal is the only member here without a throws clause, so an implementation cannot
     * raise the checked JposException and can report failure only through its String result or an
     * unchecked exception.
     */
    public String sendRetVal();
}
// vim: set ai et sw=4 ts=4 :
