/*
 * Declares a service-side JavaPOS contract, extending BaseService, with form lifecycle, card, PIN,
 * signature and int-keyed property methods whose signatures match the control's. It declares none
 * of the control's form-event, control or keypad getters, and it adds getEncryptedPIN, which the
 * control lacks. As in the control, the command methods return nothing and their data is read
 * through getters.
 */
package com.solralio.javapos.services;

import java.awt.Point;

import jpos.JposException;
import jpos.services.BaseService;

/**
 * Form device class JAVA Emulation interface.
 * 
 */
public interface VFFormEmulationService1 extends BaseService {

    /**
     * isFormLoaded returns nothing, so form state is read through the three boolean getters that
     * follow.
     */
    public void isFormLoaded(String arg) throws JposException;
    public boolean getFormLoaded() throws JposException;
    public boolean getFormInit() throws JposException;
    public boolean getFormShown() throws JposException;

    /**
     * getEncryptedPIN has no counterpart in the control interface, so the control declares no
     * method that maps onto it directly.
     */
    public String getEncryptedPIN() throws JposException;
    public String getAdditionalSecurityInformation()  throws JposException;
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
     * The int parameter is named active_btn here and arg1 in the control; only its position
     * matters, since Java matches implementations by signature alone.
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
     * The parameter names additionalParms, pinFormat and accountNo differ from the control's, but
     * the types and order match.
     */
    public void getCardData(String additionalParms) throws JposException;
    public void getPINData(String pinFormat, String accountNo)  throws JposException;
    public void clearScreen()    throws JposException;
    public void clearDevice()    throws JposException;
    public void beginSignatureCapture()  throws JposException;

}
// vim: set ai et sw=4 ts=4 :
