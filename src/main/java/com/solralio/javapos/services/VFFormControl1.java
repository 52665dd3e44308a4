/*
 * Declares the application-side JavaPOS control contract, extending BaseControl, whose methods
 * cover loading, initializing and showing forms, reading form and keypad events, gathering card,
 * PIN and signature data, and registering DirectIO listeners. The standard BaseControl lifecycle
 * from JavaPOS applies alongside these members. Commands such as loadForm, getCardData and
 * getPINData declare no return value, so their data is exposed only through separate getters.
 */
package com.solralio.javapos.services;

import java.awt.Point;
import java.util.Hashtable;

import jpos.BaseControl;
import jpos.JposException;
import jpos.events.DirectIOListener;

/**
 * Form device control JAVA interface.
 *
 */
public interface VFFormControl1 extends BaseControl {

    /**
     * isFormLoaded declares no return value, so the boolean getters that follow are the only shown
     * way to read the loaded, initialized and shown state.
     */
    public void isFormLoaded(String arg) throws JposException;
    public boolean getFormLoaded() throws JposException;
    public boolean getFormInit() throws JposException;
    public boolean getFormShown() throws JposException;
    /**
     * getProperty and setProperty address a value by an int key and carry it as a String;
     * setProperty reports its outcome as a boolean as well as through JposException.
     */
    public String getProperty(int arg) throws JposException;
    public boolean setProperty(int arg1, String arg2) throws JposException;
    public boolean getFormEvent() throws JposException;
    public String getEventControlID()  throws JposException;
    public int getEventControlType() throws JposException;
    public String getEventControlData() throws JposException;
    public String getControlID()  throws JposException;
    public int getControlType() throws JposException;
    /**
     * getControlData returns a raw Hashtable, so callers must cast its keys and values themselves.
     */
    public Hashtable getControlData() throws JposException;    
    public boolean getCBSelectedState()  throws JposException;
    public int getKeyPadEvent()  throws JposException;
    public String getKeyPadEventValue()  throws JposException;

    public void loadForm(String arg) throws JposException;
    public void removeForm(String arg) throws JposException;
    public void loadFile(String arg) throws JposException;
    public void removeFile(String arg) throws JposException;
    public void initForm(String arg) throws JposException;
    public void showForm(String arg) throws JposException;
    public void clearScreen()    throws JposException;
    /**
     * The two listener registration methods are the only members here that declare no
     * JposException.
     */
    public void addDirectIOListener(DirectIOListener l);
    public void removeDirectIOListener(DirectIOListener l);
    /**
     * getCardData and getPINData return nothing; the account, name and track getters below are the
     * only shown way to read what they gather.
     */
    public void getCardData(String cardDataSpec) throws JposException;
    public String getAccountNumber() throws JposException;
    public String getAdditionalSecurityInformation()  throws JposException;
    public String getExpirationDate() throws JposException;
    public String getFirstName()  throws JposException;
    public String getMiddleInitial() throws JposException;
    public String getServiceCode() throws JposException;
    public String getSuffix() throws JposException;
    public String getSurname() throws JposException;
    public String getTitle() throws JposException;
    public void beginSignatureCapture()  throws JposException;
    public void clearDevice() throws JposException;
    public void getPINData(String arg1, String arg2)  throws JposException;
    public boolean getDataEventEnabled() throws JposException;
    public void setDataEventEnabled(boolean arg) throws JposException;
    public int getMaximumX() throws JposException;
    public int getMaximumY()  throws JposException;
    /**
     * Signature points come back as java.awt.Point values, and counting and resetting are separate
     * calls, so a caller that reads the count and then resets makes two distinct requests.
     */
    public Point[] getPointArray() throws JposException;
    public byte[] getRawData()  throws JposException;
    public int getSignaturePointCount() throws JposException;
    public void resetSignaturePointCount()  throws JposException;
    public byte[] getTrack1Data()  throws JposException;
    public byte[]  getTrack1DiscretionaryData()  throws JposException;
    public byte[] getTrack2Data()  throws JposException;
    public byte[] getTrack2DiscretionaryData() throws JposException;
    public byte[] getTrack3Data()  throws JposException;
    public byte[] getTrack4Data()  throws JposException;
    public String getCardDataSource()  throws JposException;
}
// vim: set ai et sw=4 ts=4 :
