/*
 * Implements a JavaPOS line display for an Mx8xx terminal by turning character-cell text, window
 * and bitmap calls into XDTX, XCLS and XDIA commands sent through DeviceService. Each window's
 * viewport and the whole text it last showed live in a LineDisplayWindow slot. displayText and
 * displayTextAt merge new text into that stored string, and displayString then resends all of it,
 * converting character rows and columns to pixels with factors derived from the 320 by 234 screen.
 * open must run first, because ReadLineDisplayOptions builds the window slots and screen-mode
 * tables there, and setScreenMode works only between claim and enable. Device replies arrive in
 * handleEvent, which records the result, moves the cursor from XDTX replies and signals
 * m_waitResponseEvent; the text, clear, refresh and bitmap calls refuse to run while the PIN pad
 * service reports itself busy.
 */
package com.solralio.javapos.services.mx8xx;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.Version;
import com.solralio.javapos.admin.PropertiesAdmin;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;
import com.solralio.util.Ascii;

import java.util.ArrayList;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService113;

public class LineDisplayService extends DeviceService 
          implements LineDisplayService113, DeviceEventHandler {
	/**
	 * Window height and width in characters as last passed to createWindow. getRows and getColumns
	 * report them; they start at 0, are shared by all windows, and destroyWindow leaves them
	 * unchanged.
	 */
	private int  m_columns;
	private int  m_rows;
          private String m_strColorOptions = "";
           private String m_strFontName = "";
           /**
            * Font size for each screen mode, with index n-1 used for mode n, filled by
            * ReadLineDisplayOptions from the FontSizeList property.
            */
           private String[] m_strFontSizeList;
           /**
            * Screen modes parsed from ScreenModeList, each entry holding the row count at [0] and
            * the column count at [1] as strings, so "20x40" becomes {"20","40"}; numbers are only
            * parsed in setScreenMode.
            */
           private String[][] m_strScreenModeList;
           /**
            * Raw ScreenModeList text, returned unchanged by getScreenModeList even when parsing
            * fell back to the single 16x40 mode.
            */
           private String m_strPropScreenModeList;
           private String m_strXDTXOptions = "";
           /**
            * When this is "0", XDTX commands are sent without waiting for a reply. Any other
            * value, including the empty string left when there is no JavaPOS entry, makes
            * displayString and clearText use sendAndWaitForResponse.
            */
           private String m_strXDTXResp = "";
           /**
            * One slot per device window, index 0 being the full screen; allocated in
            * ReadLineDisplayOptions with m_nDeviceWindows entries, so every text call depends on
            * open having run.
            */
           private LineDisplayWindow[] m_oLDWindow;
           private String m_strFontSize ="";
           /**
            * Character grid of the whole screen for the current screen mode: 40 columns by 16 rows
            * until setScreenMode picks another mode.
            */
           private int m_nDeviceColumns ;
           private int m_nDeviceRows;
           private int m_nDeviceWindows;
           /**
            * Index into m_oLDWindow used by every text call, kept between 0 and m_nNoOfWindows by
            * setCurrentWindow, createWindow and destroyWindow.
            */
           private int m_nCurrentWindow;
           /**
            * Highest window index created so far; 0 means only the full-screen window exists.
            */
           private int m_nNoOfWindows ;
           /**
            * Pixels per character row, the integer division of the 234-pixel height by the row
            * count: 16 rows give 14, so 224 pixels are addressed and 10 are never used.
            */
           private int m_nRowConvFact;
           /**
            * Pixels per character column, 320 divided by the column count, so 40 columns give 8.
            */
           private int m_nColConvFact;
           // This should always be the resolution of the Mx800 Linedisplay
           private final int m_nDeviceRowResolution = 234;
           /**
            * handleEvent uses the literals 320 and 234 in its modulo steps instead of these
            * fields, so a change here must be repeated there.
            */
           private final int m_nDeviceColResolution = 320;
           /**
            * Cursor position in characters. setCursorRow and setCursorColumn set it, the clear and
            * window calls reset it, and an XDTX reply in handleEvent rewrites it after each text
            * write.
            */
           private int m_nCursorRow;
           private int m_nCursorColumn;
           private int m_nCursorType;
           private int m_nScreenMode;
           private boolean m_bCapScreenMode = true;
           private int m_nCapCursorType;
           /**
            * Outcome of the last device reply as set in handleEvent: JPOS_SUCCESS or
            * JPOS_E_FAILURE.
            */
           private int m_nResponseResult;
	
	/**
	 * Sets the identity strings and log tag that DeviceService reports and makes this object its
	 * own m_eventHandler. Only window 0 exists at this point, and it stays current.
	 */
	public LineDisplayService() {
		super();
		m_method = "LineDisp_SO";
            m_nListenerID = 5;
		m_deviceServiceDescription = "com.solralio.javapos.services.mx8xx.LineDisplayService";
            m_physicalDeviceDescription = "SolraLio Mx8xx multipayment device.";
            m_physicalDeviceName = "Mx8xx";
		m_eventHandler = this;
            m_nCurrentWindow = 0;
            m_nNoOfWindows = 0;

            VFLog.log(m_method, 4,
			"JavaPOS driver version: "+Version.getVersionString()+
			" - Opening service object - " + m_deviceServiceDescription);
	}


      /**
       * Forces the serviceType entry property to the display service value before the base open.
       * It is added when absent and overwritten when present and non-empty, while an empty value
       * is left as it is. After the base open, ReadLineDisplayOptions builds the window slots and
       * screen-mode tables that every later text and window call indexes.
       */
      public void open( String logicalName, EventCallbacks cb ) throws JposException {

            if( m_jposEntry.hasPropertyWithName( "serviceType" ) ) {
                  String value = (String)m_jposEntry.getPropertyValue( "serviceType" );
                  if( value.length() >= 1 )
                        m_jposEntry.addProperty( "serviceType", PropertiesAdmin.DISPLAYSERVICE );
            }
            else
                  m_jposEntry.addProperty( "serviceType", PropertiesAdmin.DISPLAYSERVICE );

            super.open( logicalName, cb );

		this.ReadLineDisplayOptions();

            // Cursor type and its capability are fixed at 1, and setCursorType refuses to change
            // them.
            m_nCursorType = 1;
            m_nCapCursorType = 1;


	}

	// LineDisplayService113
	
	public void displayText(String strData, int Attribute) throws JposException 
	{
		// Appends strData to the text already stored for the current window and redraws the whole
		// window. The stored text is capped at width times height characters, which is 640 for
		// window 0 in 16x40 mode. The cursor fields are not advanced here; a later XDTX reply in
		// handleEvent moves them.
		String prompt;                
                VFLog.log(m_method, 4, "displayText");

                if( !okToProceed( CHKLVL_FULL ) )
                throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to write to device.");	

                m_nState = JposConst.JPOS_S_BUSY;                 
                        
                // The cursor is checked against window 0's height and width, whatever the current
                // window is, and a row or column equal to that limit is refused.
                if(m_nCursorRow < m_oLDWindow[0].m_nLastEndY && 
                   m_nCursorColumn < m_oLDWindow[0].m_nLastEndX){
                                           
                  // Refuse while the PIN pad service is busy
                  PINPadService pinPadServiceObject = PINPadService.getPINPadServiceObject( );                        
                  // A busy PIN pad stops the call before the stored text is touched.
                  if( pinPadServiceObject != null && pinPadServiceObject.isBusy() ){
                        m_nState = JposConst.JPOS_S_BUSY;
                        throw new JposException(3, "PINPadService Object is busy");
                  }
                  // Most text the window can hold, width times height: a window 20 wide and 3 high
                  // gives 60.
                  int iLength = (m_oLDWindow[m_nCurrentWindow].m_nLastEndX) * (m_oLDWindow[m_nCurrentWindow].m_nLastEndY);
                  String strTemp = m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt;
                  String prompt1 = "";

                  // Writing with the cursor on the window's start row and at column 0 restarts the
                  // window. The stored length becomes 0, so the old text is dropped instead of
                  // kept as a prefix.
                  if ((m_nCursorRow - m_oLDWindow[m_nCurrentWindow].m_nLastStartY) == 0 && m_nCursorColumn == 0)
                        m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength = 0;
                  // The kept prefix is the whole stored text, because each writer keeps
                  // m_nLastPromptLength equal to its length. For example, stored "TOTAL" plus
                  // strData " 9.99" gives "TOTAL 9.99".
                  prompt1 = strTemp.substring(0, m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength);
                  prompt = (prompt1 + strData);
                  // Text of iLength characters or more is cut to iLength, so characters past the
                  // window's last cell are discarded.
                  if(iLength > prompt.length())
                        m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt = prompt;
                  else {                                    
                        String tempString = prompt.substring(0, iLength);
                        m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt = tempString;
                  }
                  m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength = m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt.length(); 
                  this.displayString(Attribute);                          
                  m_nState = JposConst.JPOS_S_IDLE;   
                }
                else{              
                        m_nState = JposConst.JPOS_S_IDLE; 
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid CursorRow or CursorColumn");
                }		
	}

	/**
	 * Writes strData at a row and column inside the current window, merges it into the stored
	 * row-major text, then redraws the whole window. Rows and Columns are window-relative and
	 * address the stored string as Rows*width+Columns. The cursor fields are neither read nor
	 * changed here.
	 */
	public void displayTextAt(int Rows, int Columns, String strData, int Attribute) throws JposException 
	{
            String newPrompt = "";
            String tmpBuffer = "";
            int nLineTextLength ; 
            int cursorIndex;
            int i;

            if( !okToProceed( CHKLVL_FULL ) )
                  throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to write to device.");	
			
            m_nState = JposConst.JPOS_S_BUSY;

            int iLength = (m_oLDWindow[m_nCurrentWindow].m_nLastEndX) * (m_oLDWindow[m_nCurrentWindow].m_nLastEndY);
            if(Rows < 0 ||Columns < 0 ){
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid row or column");
            }	
            // Position 0,0 skips the bounds check, so refreshWindow and refreshAllWindows can
            // redraw a window even when its width or height is 0.
            if(Rows == 0 && Columns == 0){
                  cursorIndex =0;	
            }else {            	
                  if(Rows < m_oLDWindow[m_nCurrentWindow].m_nLastEndY && Columns < m_oLDWindow[m_nCurrentWindow].m_nLastEndX ){
                        // Row-major index: in a 40-column window, row 2 column 5 maps to 2*40+5 =
                        // 85.
                        cursorIndex = (Rows * m_oLDWindow[m_nCurrentWindow].m_nLastEndX) + (Columns) ;
                  }
                  else {
                        m_nState = JposConst.JPOS_S_IDLE;	
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid row or column");
                  }
            }                     

            // Refuse while the PIN pad service is busy
            PINPadService pinPadServiceObject = PINPadService.getPINPadServiceObject( );                        
            if( pinPadServiceObject != null && pinPadServiceObject.isBusy() ){
                  m_nState = JposConst.JPOS_S_BUSY;
                  throw new JposException(3, "PINPadService Object is busy");
            }

            // keep the rest of the old text when the new text fits inside it
            boolean isRightToLeft;
            // Decides whether the tail of the old text survives, which happens only when the new
            // text ends inside it. With 20 stored characters, cursorIndex 5 and 10 new characters,
            // 20-5 >= 10, so characters 15 to 19 are kept. With 16 new characters the old tail is
            // dropped and the text ends after the new data.
            int compareLength = m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength;
            if (cursorIndex >= compareLength) {
                  isRightToLeft = false;
            } else if ((compareLength-cursorIndex) >= strData.length()) {
                  isRightToLeft = true;
            } else {
                  isRightToLeft = false;
            }
                                              
            // pad the stored text with spaces up to the cursor
            String strTemp = m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt;
            // When the cursor lies beyond the stored text, spaces fill the gap: stored "ABC" with
            // cursorIndex 6 becomes "ABC   " before the new data is added.
            nLineTextLength = strTemp.length();
            for(i = nLineTextLength; i < cursorIndex; i++)
            {
                  strTemp = (strTemp + " ");
            }
            String prompt1 = strTemp.substring(0, cursorIndex);
            newPrompt = prompt1 + strData;
            // A refresh passes cursorIndex 0 and the stored text itself as strData, so rightString
            // is substring(len, len), which is empty, and the stored text is rewritten unchanged.
            if(isRightToLeft) {
                  try {
                        // If this range is invalid, the exception is swallowed and newPrompt is
                        // used without the old tail.
                        String rightString = strTemp.substring(cursorIndex + strData.length(), 
                                                               compareLength);
                        newPrompt = newPrompt + rightString;
                  }
                  catch(IndexOutOfBoundsException indexException){
                  }
            } 
            // Same cap as displayText: the stored text never holds more than width times height
            // characters.
            if(iLength > newPrompt.length()){
                  m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt = newPrompt;       
            }
            else {        
                  tmpBuffer = newPrompt.substring(0, iLength);
                  m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt = tmpBuffer; 
            } 
            m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength = m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt.length();                       
            this.displayString(Attribute);
            m_nState = JposConst.JPOS_S_IDLE;        		
	}


	/**
	 * Sends the current window's stored text to the device as one or more XDTX commands, each
	 * placed at the window's pixel origin and sized to the window. An Attribute of 2 or 3 wraps
	 * each block's text in <R> markers. Any send failure becomes JPOS_E_FAILURE with the cause
	 * attached; m_nState is not changed here.
	 */
	private void displayString(int Attribute) throws JposException{
            int i,j,k,l;
            // Longest single block, in characters, when the text is split.
            int chunkLength =  400;
            int startXY = 0;
            int endXY = chunkLength;
            int totalLength = 0;
            ArrayList alstringData = new ArrayList();
            ArrayList alstartXYData = new ArrayList();
            int maxBlockSize;

            // SFLBLOCKSIZE selects how the text goes out. Above 480 (capped at 1024) it is sent as
            // one block; otherwise text longer than 400 characters is split. A non-numeric value
            // throws NumberFormatException out of this method.
            if ( m_jposEntry != null ) {
                  // if the property exists use it
                  if( m_jposEntry.hasPropertyWithName( "SFLBLOCKSIZE" ) ) {
                        Integer iTmp = new Integer( (String)m_jposEntry.getPropertyValue( "SFLBLOCKSIZE" ) );
                        maxBlockSize = iTmp.intValue();
                        if ( maxBlockSize > 1024 )  // cap at 1024
                              maxBlockSize = 1024;
                  }
                  else
				// Othervise take the default
                        maxBlockSize = 480;
            }
            else		// Othervise take the default
                  maxBlockSize = 480;

            if ( maxBlockSize > 480 ) {
                  alstringData.add(m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt);
                  alstartXYData.add(new Integer(0));
            }
            // DataLength is greater than 400 split into blocks
            else if(m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength > chunkLength){
                  i = m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength / chunkLength;
                  j = 0;
                  k = 0;
                  l = 0;
                  // Each pass cuts up to 400 characters from startXY, trims a full-size cut back
                  // to whole rows, and records the block's starting row offset l. With a 40-wide
                  // window holding 640 characters, pass 1 sends characters 0 to 399 (10 rows) at
                  // offset 0 and pass 2 sends 400 to 639 (6 rows) at offset 10. The loop then ends
                  // because 640 is not above 2*400.
                  do{
                        k++;
                        String prompt =  m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt.substring(startXY, endXY);
                        // j is the number of whole rows in the cut. With width 30, a 400-character
                        // cut gives 13 rows and is trimmed to 390 characters, so the next block
                        // starts at row 13.
                        j = prompt.length() / m_oLDWindow[m_nCurrentWindow].m_nLastEndX;
                        if(prompt.length() >= chunkLength ){
                              prompt = prompt.substring(0,  (j * m_oLDWindow[m_nCurrentWindow].m_nLastEndX) );
                        }
                        alstringData.add(prompt);
                        alstartXYData.add(new Integer(l));
                        l = l + j;
                        // The next block starts at the first character of the row after the last
                        // whole row sent, and its end is capped at the stored length.
                        startXY = l * m_oLDWindow[m_nCurrentWindow].m_nLastEndX;
                        if( (startXY + chunkLength) < m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength)
                              endXY = startXY + chunkLength;
                        else {
                              endXY = m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength;;
                        }
                  }while(m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength > (k * chunkLength));
            }
                        
                        
            else{
                  alstringData.add(m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt);  
                  alstartXYData.add(new Integer(0)); 
            }
            String XDTXCommand = "";

            for(int iCtr = 0; iCtr < alstringData.size(); iCtr++){
                  int iStartY = ((Integer)alstartXYData.get(iCtr)).intValue();
                  String dispStr = (String)alstringData.get(iCtr);
			

                  // Later blocks start lower by their row offset: a window starting at row 2 with
                  // a block at offset 10 gives (2+10)*14 = 168 pixels in 16x40 mode.
                  int iTmpStartY = m_oLDWindow[m_nCurrentWindow].m_nLastStartY + iStartY;
                  float iTotalSize = iTmpStartY * m_nRowConvFact;
                  int newStartY = new Integer( Math.round( iTotalSize ) ).intValue();
                  			
                  // Field order is start X, start Y, scaled height, scaled width, options, font
                  // name, font size, text and colours. For window 0 in 16x40 mode this gives 0, 0,
                  // 16*14 = 224 and 40*8 = 320. Every block carries the full window height and
                  // width.
                  XDTXCommand = "XDTX<FS>" + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastStartX * m_nColConvFact).toString();
                  XDTXCommand = XDTXCommand +  "<FS>";
                  // The first block always has offset 0, so the window's own start row is used
                  // directly.
                  if(iCtr == 0)
                        XDTXCommand = XDTXCommand + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastStartY * m_nRowConvFact).toString();
                  else {
                        XDTXCommand = XDTXCommand + new Integer( newStartY ).toString();
                  }
                  XDTXCommand = XDTXCommand + "<FS>"  + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastEndY * m_nRowConvFact ).toString();
                  XDTXCommand = XDTXCommand + "<FS>" + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastEndX * m_nColConvFact ).toString();
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strXDTXOptions;
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strFontName;
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strFontSize;
                  XDTXCommand = XDTXCommand + "<FS>";

                  // reverse video attributes
                  if(Attribute == 2 ||
                     Attribute == 3)
                        XDTXCommand = XDTXCommand + "<R>";
                  XDTXCommand = XDTXCommand + dispStr;
                  if(Attribute == 2 ||
                     Attribute == 3)
                        XDTXCommand = XDTXCommand + "<R>";
                  XDTXCommand = XDTXCommand +  "<FS>";
                  XDTXCommand = XDTXCommand + m_strColorOptions;					
                  XDTXCommand =  Ascii.UnBracket(XDTXCommand);		
                  try{
                        if( m_strXDTXResp.equals("0") ){
                              sendDeviceCommand(XDTXCommand);
                              VFLog.log(m_method, 4, "XDTX Response Not expected Will not wait");
                        }
                        else{
                              sendAndWaitForResponse(XDTXCommand);
                        } 
                  }
                  catch (Exception e) {
                        throw new JposException(JposConst.JPOS_E_FAILURE,
                                                "Unable to write to device.", e);
                  }
            }
	} 	

	/**
	 * Clears the current window. Window 0 is cleared with XCLS and the cursor goes to 0,0. Any
	 * other window is blanked by writing as many spaces as it held, and the cursor moves to the
	 * window's start row and column. Both paths empty the stored text, so the next displayText
	 * starts from an empty prefix.
	 */
	public void clearText() throws JposException 
	{	
		int i;

		String XDTXCommand = "";

            if( !okToProceed( CHKLVL_FULL ) )
                   throw new JposException(JposConst.JPOS_E_FAILURE, "Unable to write to device.");	

            m_nState = JposConst.JPOS_S_BUSY;                 
                        
            // Refuse while the PIN pad service is busy
            PINPadService pinPadServiceObject = PINPadService.getPINPadServiceObject( );                        
            if( pinPadServiceObject != null && pinPadServiceObject.isBusy() ){
                  m_nState = JposConst.JPOS_S_BUSY;
                  throw new JposException(3, "PINPadService Object is busy");
            }

            if(m_nCurrentWindow == 0 ) {
                  m_oLDWindow[0].m_strLastDisplayPrompt = "";
                  m_oLDWindow[0].m_nLastPromptLength = 0;
			// update row and column number
                  m_nCursorRow = 0;
                  m_nCursorColumn = 0;
                  XDTXCommand = "XCLS";
                  try{
                        // XCLS always goes through sendAndWaitForResponse, whatever XDTXResp says.
                        sendAndWaitForResponse(XDTXCommand);
                  } catch (Exception e) {
                        throw new JposException(JposConst.JPOS_E_FAILURE,
                                                "Unable to write to device.", e);
                  }
            }
            else{                            
                  // w is the old stored length: 12 stored characters produce 12 spaces, covering
                  // the cells written before. An empty window sends an empty text field.
                  int w = m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength;
                  m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt = "";
                  m_oLDWindow[m_nCurrentWindow].m_nLastPromptLength = 0;
                       
                  // overwrite all characters with spaces and display that string
                  String strData ="";
                  for(i = 0; i < w; i++) {
                        strData = strData + " ";
                  }
                  // update row and column number
                  m_nCursorRow = m_oLDWindow[m_nCurrentWindow].m_nLastStartY;
                  // The cursor is set to the window's origin in screen characters, not to 0,0
                  // relative to the window.
                  m_nCursorColumn = m_oLDWindow[m_nCurrentWindow].m_nLastStartX;

                  // Same field layout as displayString, but always one command with no reverse
                  // markers, and the text is never split into blocks.
                  XDTXCommand = "XDTX<FS>" + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastStartX * m_nColConvFact).toString();
                  XDTXCommand = XDTXCommand + "<FS>";
                  XDTXCommand = XDTXCommand + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastStartY * m_nRowConvFact).toString();
                  XDTXCommand = XDTXCommand + "<FS>"  + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastEndY * m_nRowConvFact ).toString();
                  XDTXCommand = XDTXCommand + "<FS>" + new Integer( m_oLDWindow[m_nCurrentWindow].m_nLastEndX * m_nColConvFact ).toString();
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strXDTXOptions;
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strFontName;
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strFontSize;
                  XDTXCommand = XDTXCommand + "<FS>"  + strData;
                  XDTXCommand = XDTXCommand + "<FS>"  + m_strColorOptions;	
                  XDTXCommand =  Ascii.UnBracket(XDTXCommand);					
                  try{
                        if( m_strXDTXResp.equals("0") )
                              sendDeviceCommand(XDTXCommand);
                        else
                              sendAndWaitForResponse(XDTXCommand);  
                  } catch (Exception e) { 
                        throw new JposException(JposConst.JPOS_E_FAILURE,
                                                "Unable to write to device.");
                  }
            }
            m_nState = JposConst.JPOS_S_IDLE;
	}

		
	/**
	 * object must be a String or null; null is refused with JPOS_E_FAILURE, and that message reads
	 * data[0], so data needs at least one element. Any other String is passed to
	 * DeviceService.directIO.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException 
	{
		if( (String)object == null ) {
			throw new JposException(JposConst.JPOS_E_FAILURE,
				"directIO: invalid parameter(s): command=[" +command +"], "
					+"data[0]=["+data[0]+"], "+"object =["+object+"]");
		}
		else{
			super.directIO(command, data, object);
		}
	}

                /**
                 * The fixed capability values below match the setters that throw JPOS_E_ILLEGAL:
                 * no blink, brightness, marquee, descriptors, glyphs, inter-character wait or
                 * read-back.
                 */
                public int getCapBlink() throws JposException 
                {
                        return 0; //CAP_BLINK_NONE
                }
                
                public boolean getCapBrightness() 
                                throws JposException 
                {
                        return false;
                }

		/**
		 * The character set is fixed: getCharacterSet returns the same 998 and setCharacterSet
		 * refuses any change.
		 */
		public int getCapCharacterSet() throws JposException 
		{
			return 998;
		}

		public boolean getCapDescriptors() 
			throws JposException 
		{
			return false;
		} 

		public boolean getCapHMarquee() 
			throws JposException 
		{
			return false;
		}

		public boolean getCapICharWait() 
			throws JposException 
		{
			return false;
		}

		public boolean getCapVMarquee() 
			throws JposException 
		{
			return false;
		}

		public boolean getCapBlinkRate() 
			throws JposException 
		{
			return false;
		}

                /**
                 * The constant 1 is the same value open stores in m_nCursorType.
                 */
                public int getCapCursorType() throws JposException 
                {
                        return 1; 
                }
               
                public boolean getCapCustomGlyph() 
                                throws JposException 
                {
                        return false;
                }

                public int getCapReadBack() throws JposException 
                {
                        return 0;
                }

		/**
		 * A non-zero reverse capability matches displayString, which wraps text in <R> markers for
		 * Attribute 2 or 3.
		 */
		public int getCapReverse() throws JposException 
		{
			return 1;
		} 


		public int getRows() throws JposException 
		{
			return m_rows;
		}

		public int getColumns() throws JposException 
		{
			return m_columns;
		}
                  
            /**
             * Device grid size, set by ReadLineDisplayOptions and setScreenMode.
             */
            public int getDeviceColumns() throws JposException 
            {
                  return m_nDeviceColumns;
            }
                  
            public int getDeviceRows() throws JposException 
            {
                  return m_nDeviceRows;
            }
                  
                public int getCharacterSet() throws JposException 
                {
                        return 998; 
                }

                public void setCharacterSet(int nCharacterSet) 
                                throws JposException 
                {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"setCharacterSet is not supported by the " 
					+ m_deviceServiceDescription);
                }

                public String getCharacterSetList() throws JposException 
                {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"getCharacterSetList is not supported by the " 
					+ m_deviceServiceDescription);
                }

                public int getCurrentWindow() 
            						   throws JposException 
                {           
                        return m_nCurrentWindow; 
                }

		/**
		 * Accepts 0 up to m_nNoOfWindows inclusive, so with windows 1 to 3 created, 4 is refused.
		 * No device command is sent; later text calls simply use the new index.
		 */
		public void setCurrentWindow(int nCurrentWindow) 
									 throws JposException 
		{
                        if(nCurrentWindow > m_nNoOfWindows ){
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid CurrentWindow number ");
                        }              

			m_nCurrentWindow =  nCurrentWindow;
		}

		public int getCursorColumn() 
			throws JposException 
		{
			return m_nCursorColumn;
		}

		/**
		 * Accepts 0 through the current window's width inclusive; displayText separately requires
		 * the column to be below window 0's width.
		 */
		public void setCursorColumn(int nCursorColumn) 
			throws JposException 
		{
            if(nCursorColumn >= 0  && nCursorColumn <= m_oLDWindow[m_nCurrentWindow].m_nLastEndX)
				m_nCursorColumn = nCursorColumn;
			else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid cursorColumn Value");
			
		}

		public int getCursorRow()
			throws JposException 
		{
			return m_nCursorRow;
		}

		/**
		 * Accepts 0 through the current window's height inclusive; displayText separately requires
		 * the row to be below window 0's height.
		 */
		public void setCursorRow(int nCursorRow) 
			throws JposException 
		{
            if(nCursorRow >= 0  && nCursorRow <= m_oLDWindow[m_nCurrentWindow].m_nLastEndY)
				m_nCursorRow = nCursorRow;
			else
				throw new JposException(JposConst.JPOS_E_ILLEGAL,"Invalid cursorRow value");
		}

		public boolean getCursorUpdate() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getCursorUpdate is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setCursorUpdate(boolean bCursorUpdate) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"setCursorUpdate is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public int getDeviceBrightness() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getDeviceBrightness is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setDeviceBrightness(int nDeviceBrightness) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getDeviceBrightness is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public int getDeviceDescriptors() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getDeviceDescriptors is not supported by the " 
					+ m_deviceServiceDescription);
		}

    	/**
    	 * Number of window slots including window 0, from the DeviceWindows property (default 10).
    	 */
    	public int getDeviceWindows() 
			throws JposException 
		{
                        return m_nDeviceWindows; 
                }
                  
		public int getInterCharacterWait() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getInterCharacterWait is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setInterCharacterWait(int InterCharacterWait) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"setInterCharacterWait is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public int getMarqueeFormat() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getMarqueeFormat is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setMarqueeFormat(int MarqueeFormat) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"setMarqueeFormat is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public int getMarqueeRepeatWait() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"getMarqueeRepeatWait is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setMarqueeRepeatWait(int nMarqueeRepeatWait) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"MarqueeRepeatWait is not supported by the " 
					+ m_deviceServiceDescription);
		}

	public int getMarqueeType() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"MarqueeType is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setMarqueeType(int nMarqueeType) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"MarqueeType is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public int getMarqueeUnitWait() 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"MarqueeUnitWait is not supported by the " 
					+ m_deviceServiceDescription);
		}

		public void setMarqueeUnitWait(int MarqueeUnitWait) 
			throws JposException 
		{
			throw new JposException(JposConst.JPOS_E_ILLEGAL, 
					"MarqueeUnitWait is not supported by the " 
					+ m_deviceServiceDescription);
		}

                public int getBlinkRate() throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "getBlinkRate is not supported by the " 
                                        + m_deviceServiceDescription);
                }
               
                public void setBlinkRate( int rate ) throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "setBlinkRate is not supported by the " 
                                        + m_deviceServiceDescription);
                }

            public int getCursorType() throws JposException 
            {
                  return m_nCursorType;
            }
                  
            public void setCursorType(int nCursorType) throws JposException   
            {
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, "setCursorType is not supported by the " + m_deviceServiceDescription);
            }
                
                public String getCustomGlyphList() 
                                throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "getCustomGlyphList is not supported by the " 
                                        + m_deviceServiceDescription);
                }
               
                public int getGlyphHeight() throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "getGlyphHeight is not supported by the " 
                                        + m_deviceServiceDescription);
                }

                public int getGlyphWidth() throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "getGlyphWidth is not supported by the " 
                                        + m_deviceServiceDescription);
                }
                
                public void clearDescriptors() throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "clearDescriptors is not supported by the " 
                                        + m_deviceServiceDescription);
                }
               
		/**
		 * The viewport is stored in screen characters in the next free slot. windowHeight and
		 * windowWidth go only to m_rows and m_columns, which all windows share.
		 */
		public void createWindow(int viewportRow, int viewportColumn, 
                                         int viewportHeight,  int viewportWidth,
                                         int windowHeight,    int windowWidth) 
                throws JposException 
                {
                        /* Defines a new window from the viewport values and makes it
                         * the current window; the cursor is moved to its origin. */
                        okToProceed( CHKLVL_ENABLED );
                        m_nState = JposConst.JPOS_S_BUSY;

                        if( viewportRow < 0 || viewportHeight <= 0 || viewportWidth <= 0 || viewportColumn < 0 ){
                                m_nState = JposConst.JPOS_S_IDLE;	
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid Coordinates");
                        }
					// Slots 1 to m_nDeviceWindows-1 are handed out in order. With 10 device
					// windows the ninth call fills slot 9 and the tenth fails, which also makes
					// window 0 current.
					if((m_nNoOfWindows + 1) < m_nDeviceWindows)
                                m_nNoOfWindows += 1;
                        else {
                                m_nCurrentWindow = 0;
                                m_nState = JposConst.JPOS_S_IDLE;	
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Number of windows has reached the limit");
                        }
					// Check for the limits 
                        if(viewportRow >= m_nDeviceRows ||(viewportRow + viewportHeight) > m_nDeviceRows  ) {
                                // The viewport must fit the device grid: in 16x40 mode, row 10
                                // with height 6 fits but height 7 does not. The window count is
                                // rolled back before throwing.
                                m_nState = JposConst.JPOS_S_IDLE;
						m_nNoOfWindows -= 1;		
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid viewportRow and or viewportHeight value");
                        } else if(viewportColumn >= m_nDeviceColumns || (viewportColumn + viewportWidth) > m_nDeviceColumns ){
                                m_nState = JposConst.JPOS_S_IDLE;			  	
                                m_nNoOfWindows -= 1;		
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid viewportColumn and or viewportWidth value");                                           
                        }
					m_nCurrentWindow = m_nNoOfWindows;
                        m_oLDWindow[m_nCurrentWindow].m_nLastStartX = viewportColumn;
                        m_oLDWindow[m_nCurrentWindow].m_nLastStartY = viewportRow;
                        m_oLDWindow[m_nCurrentWindow].m_nLastEndX = viewportWidth;
                        m_oLDWindow[m_nCurrentWindow].m_nLastEndY = viewportHeight; 
                        m_nState = JposConst.JPOS_S_IDLE;
                        m_rows = windowHeight;        	
                        m_columns = windowWidth;      
                        // The cursor goes to the screen origin 0,0, not to the new window's start.
                        m_nCursorRow = 0;
                        m_nCursorColumn = 0;
				}
               
                /**
                 * Removes every created window at once, not just the current one. Slots 1 and up
                 * are zeroed and emptied, and window 0 with its stored text becomes current again;
                 * no device command is sent.
                 */
                public void destroyWindow() throws JposException 
                {
                        okToProceed( CHKLVL_ENABLED );
                        m_nState = JposConst.JPOS_S_BUSY;
                                
                        for(int l = 1; l < m_nDeviceWindows; l++){
                                m_oLDWindow[l].m_nLastEndX = 0;
                                m_oLDWindow[l].m_nLastEndY = 0;
                                m_oLDWindow[l].m_nLastStartX = 0;
                                m_oLDWindow[l].m_nLastStartY = 0;
                                m_oLDWindow[l].m_strLastDisplayPrompt = "";
                                m_oLDWindow[l].m_nLastPromptLength = 0; 
                        }
                        m_nCurrentWindow = 0;
                        m_nCursorRow = 0;
                        m_nCursorColumn = 0;
                        m_nNoOfWindows = 0;
                        
                        m_nState = JposConst.JPOS_S_IDLE;         	
                }

                /**
                 * With window 0, the screen is cleared with XCLS and every window is redrawn from
                 * its stored text, leaving the current window unchanged. Any other valid window is
                 * redrawn alone and becomes the current window. Redrawing goes through
                 * displayTextAt at 0,0, which rewrites the stored text unchanged and makes the
                 * full okToProceed check.
                 */
                public void refreshWindow(int window) throws JposException 
                {
                        String XDTXCommand = "";
                        m_nState = JposConst.JPOS_S_BUSY; 
                        
                        // Refuse while the PIN pad service is busy
                        PINPadService pinPadServiceObject = PINPadService.getPINPadServiceObject( );                         
                        if( pinPadServiceObject != null && pinPadServiceObject.isBusy() ){
                                m_nState = JposConst.JPOS_S_BUSY;
                                throw new JposException(3, "PINPadService Object is busy");
                        }

                        if(window == 0){
                                XDTXCommand = "XCLS";
                                try{
                                        sendAndWaitForResponse(XDTXCommand); 
                                        refreshAllWindows();  
                                } catch (Exception e) { 
                                        // A failure in the clear or in any redraw is rethrown as
                                        // JPOS_E_FAILURE carrying only the message text.
                                        m_nState = JposConst.JPOS_S_IDLE;	                       
                                        throw new JposException(JposConst.JPOS_E_FAILURE,e.toString());
                                }
                        }
                        else if(window > m_nNoOfWindows){
                                m_nState = JposConst.JPOS_S_IDLE;
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid window");
                        }
                        else{ 
                                m_nCurrentWindow = window;
                                this.displayTextAt(0, 0, m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt, 0);
                        }                      
                        m_nState = JposConst.JPOS_S_IDLE;
                }
	
                /**
                 * Restores m_nCurrentWindow to the window that was current before.
                 */
                private void refreshAllWindows() throws JposException 
                {
                        // The loop runs through m_nNoOfWindows inclusive and starts with window 0,
                        // so windows are drawn in creation order.
                        int savedWindow = m_nCurrentWindow;
                        try{
                        for(int i = 0; i <= m_nNoOfWindows; i++){
                                m_nCurrentWindow = i;
                                this.displayTextAt(0, 0, m_oLDWindow[m_nCurrentWindow].m_strLastDisplayPrompt, 0);
                        }
                        } finally {
                                m_nCurrentWindow = savedWindow;
                        }
                }
                public void scrollText(int direction, int units) throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "scrollText is not supported by the " 
                                        + m_deviceServiceDescription);
                }
	
                public void setDescriptor(int descriptor, int state) throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setDescriptor is not supported by the " 
                                        + m_deviceServiceDescription);
                }
	                
                public void readCharacterAtCursor(int[] data2) throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "readCharacterAtCursor is not supported by the " 
                                        + m_deviceServiceDescription);
                }

                public void defineGlyph(int glyphCode, byte[]  data4) throws JposException 
                {
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, 
                                        "defineGlyph is not supported by the " 
                                        + m_deviceServiceDescription);
                }
	
		// DeviceEventHandler

            public void handleEvent( RouterMessage message ) {
                  // Parses device replies for this service. The active listener is released first,
                  // then the reply is split on the FS byte and dispatched by its first field. XCLS
                  // and XDIA set m_nResponseResult and signal m_waitResponseEvent; a well-formed
                  // XDTX reply also updates the cursor from the reported pixel position. Unknown
                  // replies set and signal nothing.
                  byte[] binData = null;

                  VFLog.log(m_method, 4, "handleEvent - ListenerID="
                            +m_nListenerID);
                  m_deviceState.releaseActiveListener( m_nListenerID );
                  // String data is turned into bytes with the platform default charset, so both
                  // kinds of reply go through the same formatting.
                  String strData = (String)message.getValue( "STRINGDATA" );
			
                  if( null != strData )
                        binData = strData.getBytes();
                  else {
                        binData = (byte[])message.getValue( "BINARYDATA" );
                        if( null == binData ) {
                              VFLog.log(m_method,
                                        5,
                                        "handleEvent called, however, there is no event data.");
                              return;
                        }
                  }
                  VFLog.log(m_method, 2, "handleEvent - data:["+Ascii.FormatBinaryData(binData)+"]");
                  strData = Ascii.UnBracket(Ascii.FormatBinaryData(binData));

                  // Byte 28 is the ASCII field separator (FS).
                  byte fsByte[] = { 28 };
                  String seperator = new String(fsByte);

		  String tokens[] = splitString(strData, seperator);

                  if( tokens[0].equals("XCLS") ){//XCLS response
                        VFLog.log(m_method, 2, "XCLS response received");
                        m_waitResponseEvent.setEvent( 403 );
                        m_nResponseResult = JposConst.JPOS_SUCCESS;
                        return;
                  }
                  else if( tokens[0].equals("XDIA") ){//XDIA response
                        VFLog.log(m_method, 2, "XDIA response received");
                        // Index 5 is the first character after "XDIA" and one separator character;
                        // '0' there marks failure.
                        if( strData.charAt(5) == '0'){
                              m_nResponseResult = JposConst.JPOS_E_FAILURE;
                              
                        }
                        else
                              m_nResponseResult = JposConst.JPOS_SUCCESS;
                        m_waitResponseEvent.setEvent( 403 );
                        return;
                  }
                  else if( tokens[0].equals("XDTX") ) {
                        VFLog.log(m_method, 4, "XDTX Response Received");
                        for( int i = 0 ; i < tokens.length ; i++ )
                              VFLog.log(m_method, 4, tokens[i]);
                        // A well-formed XDTX reply has exactly four fields: XDTX, status, column
                        // and row. Any other count marks failure and returns without signalling
                        // m_waitResponseEvent.
                        if( tokens.length != 4 ) {
                              m_nResponseResult = JposConst.JPOS_E_FAILURE;
                              return ;
                        }
                        if( tokens[1].equals("0") ){
                              m_nResponseResult = JposConst.JPOS_E_FAILURE;
                        }
                        else
                              m_nResponseResult = JposConst.JPOS_SUCCESS;

                        // Column and row must be decimal integers; otherwise a
                        // NumberFormatException leaves handleEvent.
                        Integer columnBuf = new Integer( tokens[2] );
                        Integer rowBuf = new Integer( tokens[3] );
                        int column = columnBuf.intValue();
                        int row = rowBuf.intValue();
                    
                        // The pixel position is mapped back to characters with the conversion
                        // factors. In 16x40 mode, column 96 and row 28 give row 28/14 = 2 and
                        // column 96/8 = 12. A column beyond 40*8 = 320, or one whose remainder by
                        // 320 equals the column count, moves the cursor to column 0 of the next
                        // row.
                        if((column % m_nDeviceColResolution) != m_nDeviceColumns && (column <= (m_nDeviceColumns * m_nColConvFact)))
                        {
                                m_nCursorRow = (row % 234) / m_nRowConvFact;
                                m_nCursorColumn = (column % 320) / m_nColConvFact;                        	
                        }
                        else{
                                m_nCursorRow = (row % 234) / m_nRowConvFact + 1;
                                m_nCursorColumn = 0;
                        }
                        VFLog.log(m_method, 4, "setting the event SO_RESPONSERECEIVED");
                        if( m_waitResponseEvent.setEvent( 403 ) == false )
                              VFLog.log(m_method, 4, "setting the event SO_RESPONSERECEIVED failed");
                        return;
                  }
                  tokens = null;
            }
	
		/*
		 * DeviceEventHandler interface 
		 */
            public void FireDirectIOEvent( RouterMessage message ) {
                  // Forwards a device message to the application as a DirectIOEvent with command
                  // 1, data 0 and the raw BINARYDATA bytes, which may be null, as its object.
                  // m_nDataCount is decremented once per call.
                  VFLog.log(m_method, 2, "FireDirectIOEvent() - entered, datacount="+m_nDataCount);
                  m_nDataCount--;
                  byte[] responseData = null;
                 
                  responseData = (byte[])message.getValue( "BINARYDATA" );

                  BaseControl baseControl = m_coCallback.getEventSource();
                  DirectIOEvent directIOEvent = new DirectIOEvent( baseControl, 1/*command*/, 0/*data*/, responseData/*object*/ );
                  VFLog.log(m_method, 0, "FireDirectIOEvent() - calling controlobject's fireDirectIOEvent" );  
                  m_coCallback.fireDirectIOEvent( directIOEvent );
                  VFLog.log(m_method, 0, "FireDirectIOEvent() - AFTER calling controlobject's fireDirectIOEvent" );  
            }

            /**
             * Status, data, error and output-complete messages are ignored by this service.
             */
            public void FireStatusUpdateEvent( RouterMessage message ) {
          
            }

            public void FireDataEvent( RouterMessage message ) {
          
            }

            public void FireErrorEvent( RouterMessage message ) {
          
            }

            public void FireOutputCompleteEvent( RouterMessage message ) {
          
            }

            public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException 
            {
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, "compareFirmwareVersion is not supported by the " 
                                  + m_deviceServiceDescription);
            }
	
            public void retrieveStatistics(String[] statisticsBuffer) throws JposException 
            {
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, "retrieveStatistics is not supported by the " 
                                  + m_deviceServiceDescription);
            }


            // ---------------------------------------------
            // LineDisplayService1.3
            // ---------------------------------------------
	
            public void displayBitmap( String fileName, int width, int alignmentX, int alignmentY ) throws JposException 
            {
                  // Shows a bitmap file on the device with XDIA, placing its top-left corner at a
                  // character cell converted to pixels; width is not used. In 16x40 mode,
                  // alignmentX 10 and alignmentY 4 give pixel 80, 56.
                  int nStartXcoord, nStartYcoord;
                  String XDIACommand = "";
			        
                // An offline link is refused before any state change.
                if( m_bLinkDisconnected ){
                    throw new JposException(JposConst.JPOS_E_OFFLINE, "Link Disconnected");
				}
                // The valid ranges are 0 to m_nDeviceColumns-1 and 0 to m_nDeviceRows-1. Both
                // out-of-range checks throw JPOS_E_FAILURE rather than JPOS_E_ILLEGAL.
                if(alignmentX >= m_nDeviceColumns || alignmentY >= m_nDeviceRows ){
                    m_nState = JposConst.JPOS_S_IDLE;
                                throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid alignmentX or alignmentY");
                }
                if(alignmentX < 0 || alignmentY < 0 ){
				m_nState = JposConst.JPOS_S_IDLE;
                        throw new JposException(JposConst.JPOS_E_FAILURE, "Invalid alignmentX or alignmentY");
                }
                m_nState = JposConst.JPOS_S_BUSY;
                        
                // Refuse while the PIN pad service is busy
                PINPadService pinPadServiceObject = PINPadService.getPINPadServiceObject( );                        
                if( pinPadServiceObject != null && pinPadServiceObject.isBusy() ){
                        m_nState = JposConst.JPOS_S_BUSY;
                        throw new JposException(3, "PINPadService Object is busy");
                }

                nStartXcoord = alignmentX * m_nColConvFact;
                nStartYcoord = alignmentY * m_nRowConvFact;
                XDIACommand = "XDIA<FS>" + new Integer( nStartXcoord).toString();
                XDIACommand = XDIACommand + "<FS>";
                XDIACommand = XDIACommand + new Integer( nStartYcoord).toString();
                XDIACommand = XDIACommand + "<FS>";
                XDIACommand = XDIACommand + fileName;
                XDIACommand =  Ascii.UnBracket(XDIACommand);

                try{
                        // Only an exception from the send makes this method fail; the XDIA status
                        // parsed in handleEvent is stored in m_nResponseResult.
                        sendAndWaitForResponse(XDIACommand);  
                } catch (Exception e) { 
                        m_nState = JposConst.JPOS_S_IDLE;				             
                        throw new JposException(JposConst.JPOS_E_FAILURE,e.toString());
                }
                m_nState = JposConst.JPOS_S_IDLE;	
            }        


            public boolean getCapBitmap() throws JposException 
            {
                  return true;
            }

            public boolean getCapMapCharacterSet() throws JposException 
            {
                  return false;
            }

            public boolean getCapScreenMode() throws JposException 
            {
                return m_bCapScreenMode;
            }

            public boolean getMapCharacterSet() throws JposException 
            {
                  return false;
            }


            /**
             * Maximum X and Y are the pixel resolution, 320 by 234, whatever the screen mode.
             */
            public int getMaximumX() throws JposException 
            {
                  return m_nDeviceColResolution;
            }

            public int getMaximumY()throws JposException 
            {
                  return m_nDeviceRowResolution;
            }


            public int getScreenMode() throws JposException 
            {
                  return m_nScreenMode;
            }

            public String getScreenModeList() throws JposException 
            {
                  return m_strPropScreenModeList;
            }

            public void setBitmap(int bitmapNumber, String fileName, int width, int height, int alignment) throws JposException 
            {
                  throw new JposException(JposConst.JPOS_E_ILLEGAL, "setBitmap is not supported by the " 
                                  + m_deviceServiceDescription);
		 }

            public void setMapCharacterSet( boolean mapCharacterSet ) throws JposException 
            {
                 throw new JposException(JposConst.JPOS_E_ILLEGAL, "setMapCharacterSet is not supported by the " 
                                 + m_deviceServiceDescription);
            }


            /**
             * Switches the character grid. Mode 0 is the built-in 16x40 grid with font size 12;
             * mode n takes entry n-1 of the ScreenModeList and FontSizeList tables. Only window 0
             * is resized, both conversion factors are recomputed, and created windows keep their
             * cell coordinates. Allowed only while claimed and not yet enabled.
             */
            public void setScreenMode(int screenMode) throws JposException 
            {
                  if( !m_bCapScreenMode )
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setScreenMode is not supported");
                        
                  if(!m_bClaimed || m_bDeviceEnabled)
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "setScreenMode can only be set  before device is enabled");

                  // Modes 0 through the table length are accepted: with two configured modes, 2 is
                  // valid and 3 is refused.
                  if(screenMode > m_strScreenModeList.length)
                        throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid index parameter value");

                  // Mode 0 resets the columns and rows, window 0's size and both conversion
                  // factors.
                  if(screenMode == 0){
                        m_strFontSize = "12";
                        m_nDeviceColumns = 40;
                        m_nDeviceRows = 16;
                        m_oLDWindow[0].m_nLastEndX = m_nDeviceColumns;
                        m_oLDWindow[0].m_nLastEndY = m_nDeviceRows;
                        m_nRowConvFact = m_nDeviceRowResolution/m_nDeviceRows;
                        m_nColConvFact = m_nDeviceColResolution/m_nDeviceColumns;
                  }
                  else{                    
                  	// With ScreenModeList "16x40,20x40" and FontSizeList "12,10", mode 2 gives 20
                  	// rows, 40 columns, font "10", row factor 234/20 = 11 and column factor 8.
                  	m_strFontSize = m_strFontSizeList[screenMode - 1];
                  	// Entries are stored rows first and columns second, and are parsed only here.
                  	// A non-numeric part throws NumberFormatException, and a zero count throws
                  	// ArithmeticException in the factor division.
                  	m_nDeviceColumns = (new Integer(m_strScreenModeList[screenMode - 1][1]).intValue());
                  	m_nDeviceRows = (new Integer(m_strScreenModeList[screenMode - 1][0]).intValue());
                  	m_oLDWindow[0].m_nLastEndX = m_nDeviceColumns;
                  	m_oLDWindow[0].m_nLastEndY = m_nDeviceRows;
                        m_nRowConvFact = m_nDeviceRowResolution/m_nDeviceRows;
                        m_nColConvFact = m_nDeviceColResolution/m_nDeviceColumns;
                  }
            }

		// Helper functions

            private void ReadLineDisplayOptions()
            {
                // Loads display settings from the JavaPOS entry, using a built-in default for each
                // missing property. It then allocates the window slots, sets the default 16x40
                // grid and parses the font-size and screen-mode lists. List problems fall back to
                // one 16x40 mode with font size 12, but a non-numeric DeviceWindows value is not
                // caught and throws NumberFormatException out of open.
                VFLog.log(m_method, 4, "ReadLineDisplayOptions");
                String strPropScreenModeList = "16x40";
                String strPropFontSizeList = "12";
                        
                if ( m_jposEntry != null )
                {
                    // if the property exists use it
                    if( m_jposEntry.hasPropertyWithName( "ColorOptions" ) )
                        m_strColorOptions = (String)m_jposEntry.getPropertyValue( "ColorOptions" );
                    else
                        m_strColorOptions = "E4E1AE|000000|FF0000";

                    // A DeviceWindows value of 0 is replaced by 10, because slot 0 is indexed
                    // right after the array is allocated.
                    if( m_jposEntry.hasPropertyWithName( "DeviceWindows" ) )
                        m_nDeviceWindows = new Integer( (String)m_jposEntry.getPropertyValue( "DeviceWindows" ) ).intValue();
                    else
                        m_nDeviceWindows = 10;
                    if( m_nDeviceWindows == 0)
                        m_nDeviceWindows = 10;

                    if( m_jposEntry.hasPropertyWithName( "FontName" ) )
                        m_strFontName = (String)m_jposEntry.getPropertyValue( "FontName" );
                    else
                        m_strFontName = "VeraMono|VeraMoBd|VeraMoIt|VeraMoBI";

                    if( m_jposEntry.hasPropertyWithName( "FontSizeList" ) )
                        strPropFontSizeList = (String)m_jposEntry.getPropertyValue( "FontSizeList" );

                    // e.g. "16x40,20x40"
                    if( m_jposEntry.hasPropertyWithName( "ScreenModeList" ) )
                         strPropScreenModeList = (String)m_jposEntry.getPropertyValue( "ScreenModeList" );

                    if( m_jposEntry.hasPropertyWithName( "XDTXOptions" ) )
                        m_strXDTXOptions = (String)m_jposEntry.getPropertyValue( "XDTXOptions" );
                    else
                        m_strXDTXOptions = "49409";

                    if( m_jposEntry.hasPropertyWithName( "XDTXResp" ) )
                        m_strXDTXResp = (String)m_jposEntry.getPropertyValue( "XDTXResp" );
                    else
                        m_strXDTXResp = "1"; 
 	        
                }
                else{
                    // Without an entry, XDTXResp keeps its empty initial value, which
                    // displayString and clearText treat like any value other than "0" and wait for
                    // replies.
                    m_strColorOptions = "E4E1AE|000000|FF0000";
                    m_nDeviceWindows = 10;
                    m_strFontName = "VeraMono|VeraMoBd|VeraMoIt|VeraMoBI";
                    strPropFontSizeList = "12";
                    strPropScreenModeList = "16x40";
                    m_strXDTXOptions = "49409";
                }

                // The raw list text is kept for getScreenModeList before any parsing.
                m_strPropScreenModeList = strPropScreenModeList;
                        
                /*Initializing the last display prompt for windows*/
                m_oLDWindow = new LineDisplayWindow[m_nDeviceWindows];
                for(int i = 0; i < m_nDeviceWindows; i++){
                    	m_oLDWindow[i] = new LineDisplayWindow();
                }
                // Every open starts in the 16x40 grid with font 12, whatever the lists hold;
                // another mode needs setScreenMode. Window 0 covers the whole grid, with row
                // factor 234/16 = 14 and column factor 320/40 = 8.
                m_strFontSize = "12";
                m_nDeviceColumns = 40;
                m_nDeviceRows = 16;
                m_oLDWindow[0].m_nLastEndX = m_nDeviceColumns;
                m_oLDWindow[0].m_nLastEndY = m_nDeviceRows;
                m_nRowConvFact = m_nDeviceRowResolution/m_nDeviceRows;
                m_nColConvFact = m_nDeviceColResolution/m_nDeviceColumns;
					
                String strListDelim = ",";
                String strSizeDelim = "x";
                String[] tokens = null;
                String[] tokens1 = null;
                try
                {
                    // Font sizes are copied as given, one per list entry: "12,10" gives
                    // {"12","10"}.
                    tokens = splitString(strPropFontSizeList, strListDelim);

                    if(tokens.length == 0){
                        m_strFontSizeList = new String[1];
                        m_strFontSizeList[0] = "12";
                    }
                    else {
                        m_strFontSizeList = new String[tokens.length];
                        for (int i=0; i < tokens.length; i++){
                            m_strFontSizeList[i] = tokens[i];
                        }
                    }
                    //------------------------------------
					
                    String[] screenTokens = splitString(strPropScreenModeList, strListDelim);
                    // Screen modes are used only when there are as many of them as font sizes,
                    // e.g. "16x40,20x40" with "12,10". With "16x40,20x40" and "12" the counts
                    // differ, only the default 16x40 mode remains, and the font list is {"12"}.
                    if(screenTokens.length != 0 && screenTokens.length == tokens.length){
                        m_strScreenModeList = new String[screenTokens.length][];
                        for (int i=0; i < screenTokens.length; i++) {
                            // Each entry is split on x into rows and columns. If splitting yields
                            // fewer than two parts, reading tokens1[1] throws, and the catch below
                            // replaces all modes with the single default.
                            tokens1 = splitString(screenTokens[i], strSizeDelim);
                            if(tokens1.length == 0){
                                m_strScreenModeList[i] = new String[2];
                                m_strScreenModeList[i][0] = "16";
                                m_strScreenModeList[i][1] = "40";
                                m_strFontSizeList[i] = "12";
                            
                            }
                            else{
                                m_strScreenModeList[i] = new String[2];
                                m_strScreenModeList[i][0] = tokens1[0];
                                m_strScreenModeList[i][1] = tokens1[1];
                                
                            }
                        }
                    }
                    else {
                        m_strScreenModeList = new String[1][];
                        m_strScreenModeList[0] = new String[2];
                        m_strScreenModeList[0][0] = "16";
                        m_strScreenModeList[0][1] = "40";
                        m_strFontSizeList[0] = "12";
					}
                }
                catch( Exception e )
                {
                    // Any exception while parsing either list leaves exactly one 16x40 mode and
                    // font size 12, so setScreenMode then accepts only modes 0 and 1.
                    m_strScreenModeList = new String[1][];
                    m_strFontSizeList = new String[1];
                    m_strScreenModeList[0] = new String[2];
                    m_strScreenModeList[0][0] = "16";
                    m_strScreenModeList[0][1] = "40";
                    m_strFontSizeList[0] = "12";
                }         
            }

            /**
             * Per-window state in screen characters. Start X and Y are the viewport's top-left
             * column and row, and end X and Y hold its width and height as used in every index and
             * bound. The stored text holds the window's content row-major, up to width times
             * height characters, and each writer keeps m_nLastPromptLength equal to its length.
             */
            private class LineDisplayWindow{

                    public int m_nLastStartX;
                    public int m_nLastStartY;
                    public int m_nLastEndX;
                    public int m_nLastEndY = 0;
                    public String m_strLastDisplayPrompt;
                    public int m_nLastPromptLength;
                                
                    
                    LineDisplayWindow(){
                            m_nLastStartX = m_nLastEndX = m_nLastStartY = 0;
                            m_nLastPromptLength = 0;
                            m_strLastDisplayPrompt = "";
                    }        
            }
		
            /**
             * Sends the health check command to the device; the level is not used.
             * @param level A level of health check.
             */
            public void checkHealth(int level) throws JposException 
            {
                super.checkHealth( "XCHKHLTH", false );
            }
	
}
