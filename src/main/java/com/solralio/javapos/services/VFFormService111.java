/*
 * Declares the service side of a form-based device with a display, signature capture, PIN entry
 * and card reading, on top of what VFFormService1 declares. It covers message boxes, text and list
 * boxes, form property access, sound and volume, configuration, file transfer, and card and NFC
 * data. Most getters are void and hand results back through array parameters such as String[] or
 * int[]. This is because a Java method cannot reassign a caller's variable, so the caller passes
 * an array and reads its contents after the call.
 */
package com.solralio.javapos.services;

import jpos.JposException;

/**
 * Form function JavaPOS Service Version 1.11
 */
public interface VFFormService111 extends VFFormService1
{
  /**
   * Gets the flag for last call to the msgbox function
   * @exception JposException
   */
	boolean getMsgBox() throws JposException;
	
	/**
	 * Gets the return value to previous zMsgBox function.
	 */
	int getMsgBoxRetVal() throws JposException;
	
	/**
	 * Gets the bundle command string to download and execute.
	 */
	void zDownLoad(String zipFileName, boolean bBackup) throws JposException ;
	
	/**
	 * Gets version.
	 */
	void getVersion(String buffer[], String data[], String head[], String value[]) throws JposException ;
	
	/**
	 * Controls the runway LEDs for the HFC.
	 */
	void setRunwayLED(boolean on) throws JposException ;
	
	/**
	* Gets a signature image in PNG format.
	*/
	void getPNGImage(int x,int y,int h,int w) throws JposException ;
	
	/**
	* Reset the HFC;
	*/
	void reset() throws JposException ;
	
	/**
	* Takes KD and KW parameters
	* to perform EPP2 PIN entry.  The left most 6 chars of the
	* data are also validated prior to returning.
	*/
	void getPINEx(String pan,String kd,int kw,int PinLenList, boolean zip) throws JposException ;
	
	/**
	 * Canvas functions are given here. Set HFC Sig Capture Area starting X, Y, width and height
	 */
	void setSigCapBoxArea(int x,int y,int nWidth,int nHeight, boolean bFullscreen) throws JposException ;
	void setSigCapParams(int penWidth,int penColor,int bgColor, boolean bAutoClear, boolean bAutoSave,
	    int nFormat, boolean bValImmediate, String szFileName) throws JposException ;
	
	/**
	 * bReturnImmediat pairs with getMsgBox and getMsgBoxRetVal above, which by their documentation
	 * report on the last msgBox call and its return value.
	 */
	void msgBox(String szCaption,String szText,int nButton,int nIcon, boolean bReturnImmediat)  throws JposException;
	void getBitmap(int x,int y,int w,int h) throws JposException ;
	void changeFontFile(String zFtlFile) throws JposException;
	void clearTextBoxText(int zBoxid) throws JposException;
	void addTextBoxText(int zBoxid,String zText) throws JposException;
	/**
	 * Row and column arrive as int arrays rather than plain ints, in the same array form the
	 * out-parameters use elsewhere.
	 */
	void displayText(int nRow[],int nCol[],int ncharSet,int nszCharacter,
	    int nAttr, String zbuffer, int nError, String zFontName) throws JposException;
	void getInputData(String szItemLine[])   throws JposException;
	void displayImageAt(int nHorzAxis, int nVertiAxis, String szFileName) throws JposException;
	
	
	void listBoxClearState() throws JposException;
	void listBoxRestoreState(int zListBoxID) throws JposException;
	void setListBoxTopItem(int zListBoxID,int zIndex) throws JposException;
	/**
	 * selectedIndex here, and count in the next method, are out-parameters. Pass non-null arrays,
	 * since the method cannot replace the caller's reference.
	 */
	void getListBoxSelectedItem(int zListBoxID,int selectedIndex[]) throws JposException;
	void getListBoxItemCount(int zListBoxId, int count[]) throws JposException;
	void getListBoxItem(int zListBoxId, int zIem,String szItem[]) throws JposException;
	void removeListBoxItem(int zListBoxId, int zRemoveItem) throws JposException;
	void addListBoxItem(int zListBoxId,int zIndex,String zItem,boolean bSort) throws JposException;
	void clearListBox(int zListBoxId) throws JposException;
	
	void getLoadedForm(String zFormData[]) throws JposException;
	/**
	 * The setter takes a String while getPropertyValue takes String[], so values of every data
	 * type travel as text in both directions.
	 */
	void setPropertyValue(int nFormId,int nType,int nDataType, String szDescription)  throws JposException ;
	void getPropertyValue(int nFormId,int nType,int nDataType, String szbuffer[])  throws JposException ;
	void soundTone(int nMiliSec,int nVolume, int nFrequency)throws JposException ;
	void restartTerminal()throws JposException ;
	void hideMsgBox() throws JposException ;
	void restartApp() throws JposException ;
	void setVolume(int spe, int mic, int aud)throws JposException;
	void getVolume(int spe[],int mic[],int aud[])throws JposException;
	
	void ftpget(String szHostName, int nport, String szLocalFile, String szUserName, String szPassword)throws JposException ;
	void ftpput(String zServerHost, int nPort, String zLocalFile, String zUserName, String zPassword)throws JposException ;
	void setConfigVariable(String zSection, String szEntry)throws JposException ;
	void getConfigVariable(String zSection, String szbuffer[])throws JposException ;
	void setClock(String szBuff)throws JposException ;
	void getScreenShot(int nPNGFlag,int nHeight,int nWidth, int nXaxis)throws JposException;
	void StoreFile(String szFileName)throws JposException;
	void setRealTimeDataEnabled(boolean rt)throws JposException;
	boolean getRealTimeDataEnabled()throws JposException;
	boolean getCapRealTimeData()throws JposException;
	void setPowerNotify(int pn)throws JposException ;
	int getPowerState()throws JposException ;
	void batchMessages(String szbatchMessages, String szStatus[])throws JposException;
	void getFile(String szFName)throws JposException;
	
	void getCardDataFormat(String msgCmd,int iSwipe,int iTrack,
	      int iTrackFst, String nError, int iRet)throws JposException;

	String getPanNumber(String str)throws JposException;
	
	/**
	 * Unlike the same-named methods in VFFormControl111, these two declare no JposException, so an
	 * implementation cannot throw that checked exception from them.
	 */
	String getRandomizedPAN();
	String getEncryptedPAN();

	void enableNFC(boolean str) throws JposException;
	void getNFCData(String nfctransacbuf)throws JposException;
	String NFCData();
	void ResetandClearNFC()throws JposException;

	/**
	 * Each encrypted-track and authentication byte getter has a matching int length getter. Tracks
	 * 1 and 2 are here, and tracks 3 and 4 follow at the end.
	 */
	byte [] getTrack1EncryptedData()throws JposException;
	int getTrack1EncryptedDataLength()throws JposException;
	byte [] getTrack2EncryptedData()throws JposException;
	int getTrack2EncryptedDataLength()throws JposException;
	
	byte [] getCardAuthenticationData()throws JposException;
	int getCardAuthenticationDataLength()throws JposException;
	
	void clearCardData()throws JposException;
	
	int getNFCDataLength()throws JposException;

	/**
	 * VFFormControl111 itself declares none of the methods from here down.
	 */
	void replaceTextBoxText(int textbox,String str) throws JposException;
	void setListBoxSelectedItem(int listbox,int position, boolean selected_) throws JposException;
	void getKeyStatus(String[] val) throws JposException;
	void enableForm(boolean enable) throws JposException;
	void displayVersion() throws JposException;
	void recalibrate(int[] result) throws JposException;
	void getflashfilespace(String[] space) throws JposException;
	/**
	 * configNFC takes an operation code plus one array for its input data and one for what comes
	 * back.
	 */
	void configNFC(int operation, String[] op_data, String[] return_data) throws JposException;
	void setSecurePropVal(int objectid, int propid, int index, String propdata_in, String propdata_out, String nameKeyPair) throws JposException;
	void sendVCL(String cliDeviceName, String[] cliResponse) throws JposException;
	void getEnvVariable(String envname, String[] envvalue) throws JposException;
	/**
	 * Unlike the array-argument getters, this returns its result directly as a String[].
	 */
	String[] getdirectorylisting(String dirname, int mask) throws JposException;
	void gotoidleForm(String formname, int idleFlags) throws JposException;
	/**
	 * getControlCoordinates fills four arrays, mirroring setControlCoordinates, which takes the
	 * same four values as plain ints.
	 */
	void getControlCoordinates(int controlID, int[] xcoord, int[] ycoord, int[] width, int[] height) throws JposException;
	void setControlCoordinates(int controlID, int xcoord, int ycoord, int width, int height) throws JposException;
	/**
	 * Declares no JposException, as the control's getPayPALResponse does not.
	 */
	String getPayPALResponse();
	/**
	 * Amount and tax are long values rather than a decimal type, passed alongside a currency code
	 * string and an int transaction type.
	 */
	void PayPal(String apiUserName, String apiPassword, String apiSignature, long lAmt, long lTax, String szCurrencyCode, int nTransType) throws JposException;
	void updateFirmware(String param) throws JposException;
	byte [] getTrack3EncryptedData()throws JposException;
	int getTrack3EncryptedDataLength()throws JposException;
	byte [] getTrack4EncryptedData()throws JposException;
	int getTrack4EncryptedDataLength()throws JposException;
	/**
	 * Takes more arguments than getCardDataFormat, among them iReadTimeout. getCardDataEParms
	 * returns its String directly instead of through an array.
	 */
	void getCardDataFormatEx(String strCardForm, int iTack, int iReadTimeout, int iDataLen,
	      String strFormat, int iScan, String strCSTime, int iClearCard) throws JposException;
	String getCardDataEParms() throws JposException;
}
