package com.solralio.javapos.services;

import jpos.JposException;

/**
 * JavaPOS Form Control Version 1.11
 */
public interface VFFormControl111 extends VFFormControl1
{
  /**
   * Gets the immediate return flag from the msgbox function
   *
   * @exception JposException
   */
  boolean getMsgBox() throws JposException;

  /**
   * Gets the immediate return value from the zMsgBox function
   * @exception JposException
   */
  int getMsgBoxRetVal() throws JposException;

  /**
   * Downloads and executes a command bundle
   * @param filename Name of the .cmd file
   * @param delete Flag to delete the file after running the commads
   * @exception JposException
   */
  void zDownLoad(String filename, boolean delete) throws JposException;

  /**
   * Gets version data
   * @exception JposException
   */
  void getVersion(String chip[],String BIOS[],String framework[], String serial[]) throws JposException;

  /**
   * Turns the HFC runway LED on or off. False indicates off. True indicates on.
   * @exception JposException
   */
  void setRunwayLED(boolean clr) throws JposException;

  /**
   * Gets a signature in PNG format
   * @param x Upper left x-coordinate
   * @param y Upper left y-coordinate
   * @param width Width of area
   * @param height Height of area
   * @exception JposException
   */
  void getPNGImage(int x, int y, int width, int height) throws JposException;

  /**
   * Resets the HFC
   * @exception JposException
   */
  void reset() throws JposException;

  /**
   * Enables PIN encryption on the specified PAN
   * @param doValidate True to validate PIN before returning
   * @exception JposException
   */
  void getPINEx(String pan,String kd,int kw,int PinlenList, boolean doValidate) throws JposException;

  /**
   * Signature capture methods; the box area is given as four edges here but as origin plus size in
   * the service interface.
   */
  void setSigCapBoxArea(int left,int top,int right, int bottom, boolean showFullScreen) throws JposException;
  void setSigCapParams(int penWidth,int penColor,int bgColor,boolean auto_clear,
      boolean auto_save_on_ok,int buffer_format,boolean bValImmediate,String fileName) throws JposException;

  /**
   * With ImmediateRetVal set, the result is read later through getMsgBox and getMsgBoxRetVal.
   */
  void msgBox(String c,String d,int Button,int icon,boolean ImmediateRetVal) throws JposException;
  void getBitmap(int x,int y,int w,int h) throws JposException;
  void changeFontFile(String fileName) throws JposException;
  void clearTextBoxText(int txtboxid) throws JposException;
  void addTextBoxText(int txtboxid,String text) throws JposException;
  /**
   * Row and column are passed as arrays, in the same positions as in the service interface.
   */
  void displayText(int idRows[],int idCols[],int charSet,int font_size,int textAttrib,String text,int textCoding,String font) throws JposException;
  /**
   * Methods taking array parameters return their results in element 0 of the caller's array.
   */
  void getInputData(String data[]) throws JposException;
  void displayImageAt(int x,int y,String filename) throws JposException;
  void listBoxClearState() throws JposException;
  void listBoxRestoreState(int listboxid) throws JposException;
  void setListBoxTopItem(int listboxid,int topindex) throws JposException;
  void getListBoxSelectedItem(int listboxid,int item[]) throws JposException;
  void getListBoxItemCount(int listboxid,int iCount[]) throws JposException;
  void getListBoxItem(int listboxid,int index,String item[]) throws JposException;
  void removeListBoxItem(int listboxid,int index) throws JposException;
  void addListBoxItem(int listboxid,int index,String listitem,boolean topfirst) throws JposException;
  void clearListBox(int listboxid) throws JposException;
  void getLoadedForm(String formname[]) throws JposException;
  /**
   * Parameter order here is control type, id in form, property type; proptype selects among the
   * FORM_PROP_TYPE codes.
   */
  void setPropertyValue(int control_type,int informid,int proptype,String value) throws JposException;
  void getPropertyValue(int control_type,int informid,int proptype,String value[]) throws JposException;
  void soundTone(int v,int a,int frequency) throws JposException;
  void restartTerminal() throws JposException;
  void hideMsgBox() throws JposException;
  void restartApp() throws JposException;
  void setVolume(int spe,int mic,int audiojack) throws JposException;
  void getVolume(int spe[],int mic[],int audiojack[]) throws JposException;
  /**
   * Server credentials are passed as plain strings.
   */
  void ftpget(String server,int port,String path,String user,String pwd) throws JposException;
  void ftpput(String server,int port,String path,String user,String pwd) throws JposException;
  void setConfigVariable(String category,String newsettings) throws JposException;
  void getConfigVariable(String category,String cfgdata[]) throws JposException;
  void setClock(String clockBuff) throws JposException;
  /**
   * Argument names and order differ from the service method of the same name; callers pass four
   * ints straight through.
   */
  void getScreenShot(int idRow,int idCol,int idHeight,int idWidth) throws JposException;
  void StoreFile(String filename) throws JposException;
  void setRealTimeDataEnabled(boolean enabled)throws JposException;
  boolean getRealTimeDataEnabled()throws JposException;
  boolean getCapRealTimeData()throws JposException;
  void setPowerNotify(int notify)throws JposException;
  int getPowerState()throws JposException;
  void batchMessages(String input_string,String result_str[])throws JposException;
  
  void getFile(String filename)throws JposException;
  
  /**
   * Parameter names do not match those of the service method; only position carries meaning.
   */
  void getCardDataFormat(String inputbuff,int input_mode,int start_len,int end_len,
  		String msr_cmd_set, int trackdata_len)throws JposException;
  
  String getPanNumber(String getData)throws JposException;
  
  String getRandomizedPAN()throws JposException;
  
  String getEncryptedPAN()throws JposException;
  
  String getEncryptedPIN()throws JposException;
  
  void enableNFC(boolean enable_nfc)throws JposException;
  
  void getNFCData(String nfctransacbuf)throws JposException;
  
  /**
   * Unlike most methods here, this one declares no JposException.
   */
  String NFCData();
  
  void ResetandClearNFC()throws JposException;
  
  int getNFCDataLength()throws JposException;
  
  /**
   * Each encrypted data getter has a matching length getter.
   */
  byte [] getTrack1EncryptedData()throws JposException;
  
  int getTrack1EncryptedDataLength()throws JposException;
  
  byte [] getTrack2EncryptedData()throws JposException;
  
  int getTrack2EncryptedDataLength()throws JposException;
   
  byte [] getCardAuthenticationData()throws JposException;

  int getCardAuthenticationDataLength()throws JposException;
  
  void clearCardData()throws JposException;

  /**
   * Declares no JposException.
   */
  String sendRetVal();
}
