/*
 * Presents a four-row, sixteen-column PIN pad screen as a JavaPOS line display that supports only
 * whole-screen text output. displayText and clearText each check full readiness through
 * okToProceed, then send a string starting with Z2 through sendDeviceCommand and report any
 * failure as JPOS_E_FAILURE. Capability getters and getCharacterSet return fixed values, and the
 * geometry getters read two fixed fields. The other window, cursor, marquee, glyph, descriptor and
 * brightness members throw JPOS_E_ILLEGAL. directIO and the event callbacks are empty, so routed
 * messages raise no events here.
 */
package com.solralio.javapos.services.pp101;

import com.solralio.eventlog.VFLog;
import com.solralio.javapos.devices.DeviceEventHandler;
import com.solralio.javapos.services.DeviceService;
import com.solralio.router.RouterMessage;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.LineDisplayService16;

/**
 * Sets itself as the event handler through m_eventHandler, so routed messages land in the empty
 * callbacks at the end.
 */
public class LineDisplayService extends DeviceService implements LineDisplayService16,
                                                               DeviceEventHandler {

	/**
	 * No setter changes these, so the column getters always report 16 and the row getters always
	 * report 4.
	 */
	private int m_columns = 16;
	private int m_rows    =  4;

	public LineDisplayService() {
		m_method = "LineDisp_SO";
		// The listener ID identifies this service to the shared device state; no method here
		// claims it.
		m_nListenerID = 4;
		m_deviceServiceDescription = "com.solralio.javapos.services.omni7k.LineDisplayService";
		m_physicalDeviceDescription = "SolraLio OMNI7000 multipayment device.";
		m_physicalDeviceName = "OMNI7K";
		m_deviceServiceVersion = 1006000;
		m_eventHandler = this;
		VFLog.log( m_method, 4, "Opening service object - " + 
				   m_deviceServiceDescription );
	}

	public int getCapPowerReporting() throws JposException{
                return 0; //JPOS_PR_NONE
        }
        public int getPowerNotify() throws JposException {
                return 0; //JPOS_PN_DISABLED
        }
        public void setPowerNotify(int powerNotify) throws JposException {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,"setPowerNotify is not supported by the " + m_deviceServiceDescription);
        }
        public int getPowerState() throws JposException {
                return 2000; // power reporting not supported
        }

	/**
	 * The attribute is ignored and data is appended as is after Z2, so Hello is sent as Z2Hello;
	 * null data gives Z2null by Java string concatenation.
	 */
	public void displayText(String data,int attribute) throws JposException{
		// A failed readiness check throws without a cause, while send errors below keep theirs.
		if( !okToProceed(DeviceService.CHKLVL_FULL) ) {
			throw new JposException( JposConst.JPOS_E_FAILURE, "Unable to write to device.");
		}
		String s = "Z2" + data;

		try{
			sendDeviceCommand(s);
		}	catch ( Exception e ) {
			throw new JposException( JposConst.JPOS_E_FAILURE, "Unable to write to device.", e );
		}

	}

	public void clearText() throws JposException {
		if( !okToProceed(DeviceService.CHKLVL_FULL) ) {
			throw new JposException( JposConst.JPOS_E_FAILURE, "Unable to write to device.");
		}
		// Clearing reuses the Z2 prefix with the single byte 0x1A as its text instead of a
		// separate command; all three bytes are ASCII, so any ASCII-compatible default charset
		// keeps them unchanged.
		byte[] b = {0x5A,0x32,0x1A};	//Z2 = display text
		String out = new String( b );
		try {
			sendDeviceCommand(out);
		} catch(Exception e){
			throw new JposException( JposConst.JPOS_E_FAILURE, "Unable to write to device.", e );
		}
	}
	
	/**
	 * Accepts any command and ignores data and object, so callers get no error for commands it
	 * does not handle.
	 */
	public void directIO(int command, int[] data, Object object) throws JposException {}
	/**
	 * Capability getters report fixed values: no blinking, brightness, descriptors, marquees,
	 * inter-character wait, blink rate, custom glyphs, read-back or reverse video.
	 */
	public int      getCapBlink		() 		throws JposException { return 0;         	}
	public boolean  getCapBrightness	()		throws JposException { return false;		}
	/**
	 * The same value, 998, is reported here and by getCharacterSet, and setCharacterSet refuses
	 * any change, so the character set is fixed.
	 */
	public int	    getCapCharacterSet 	() 		throws JposException { return 998;          }
	public boolean	getCapDescriptors	() 		throws JposException { return false;		}
	public boolean	getCapHMarquee		() 		throws JposException { return false;		}
	public boolean	getCapICharWait		() 		throws JposException { return false;		}
	public boolean	getCapVMarquee		() 		throws JposException { return false;		}
	public boolean	getCapBlinkRate            ()	throws JposException	{ return false;	}
	/**
	 * Reported as a fixed capability; the cursor type itself cannot be read or set further down.
	 */
	public int		getCapCursorType		() 		throws JposException { return 1;	}
	public boolean	getCapCustomGlyph		()	throws JposException { return false;	}
	public int	    getCapReadBack         		()	throws JposException	{ return 0;		}
	public int	    getCapReverse          		()	throws JposException	{ return 0;		}
	/**
	 * Logical and device sizes come from the same two fields, so they always match.
	 */
	public int		getRows                		()	throws JposException	{ return m_rows; 	}
	public int	    getColumns             		()	throws JposException	{ return m_columns;	}
	public int	    getDeviceColumns       		()	throws JposException	{ return m_columns;	}
	public int		getDeviceRows          		()	throws JposException	{ return m_rows;	}
	public int		getCharacterSet        		()	throws JposException	{ return 998;	}
	public void	    setCharacterSet        		(int nCharacterSet)	throws JposException {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "setCharacterSet is not supported by the " + m_deviceServiceDescription );
	}
	/**
	 * Throws, so callers cannot list character sets; only the value from getCharacterSet is
	 * available.
	 */
	public String getCharacterSetList		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "setCharacterSet is not supported by the " + m_deviceServiceDescription );
	}
	/**
	 * Window properties and the window methods further down all throw, so the display acts as one
	 * fixed window.
	 */
	public int	    getCurrentWindow       		() 		throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "getCurrentWindow is not supported by the " + m_deviceServiceDescription );	
    }
	public void     setCurrentWindow       		(int nWindow) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, "setCurrentWindow is not supported by the " + m_deviceServiceDescription );
    }
	
	/**
	 * Cursor position and cursor update can be neither read nor set; output placement depends only
	 * on what displayText sends.
	 */
	public int	    getCursorColumn       		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getCursorColumn is not supported by the " + m_deviceServiceDescription );
    }

	public void     setCursorColumn        		(int nColumn)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setCursorColumn is not supported by the " + m_deviceServiceDescription );
    }
	
	public int	   getCursorRow           		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getCursorRow is not supported by the " + m_deviceServiceDescription );
    }

	public void     setCursorRow           	    (int nRow)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setCursorRow is not supported by the " + m_deviceServiceDescription );
    }

	public boolean	getCursorUpdate        		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getCursorUpdate is not supported by the " + m_deviceServiceDescription );
    }

	public void     setCursorUpdate        		(boolean  blnCursorUpdate)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setCursorUpdate is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * Brightness can be neither read nor set, in line with getCapBrightness returning false.
	 */
	public int	    getDeviceBrightness    		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getDeviceBrightness is not supported by the " + m_deviceServiceDescription );
    }
	
	public void     setDeviceBrightness    		(int nDeviceBrightness)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getDeviceBrightness is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * Descriptor and window counts are not reported; both getters throw instead of returning zero.
	 */
	public int 	getDeviceDescriptors		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getDeviceDescriptors is not supported by the " + m_deviceServiceDescription );
    }

	public int 	getDeviceWindows		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getDeviceWindows is not supported by the " + m_deviceServiceDescription );
    }
	
	/**
	 * Inter-character wait and all four marquee properties throw on both get and set.
	 */
	public int 	getInterCharacterWait		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getInterCharacterWait is not supported by the " + m_deviceServiceDescription );
    }

	public void     setInterCharacterWait		(int nInterCharacterWait)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setInterCharacterWait is not supported by the " + m_deviceServiceDescription );
    }
	
	public int 	getMarqueeFormat		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getMarqueeFormat is not supported by the " + m_deviceServiceDescription );
    }

	public void     setMarqueeFormat		(int nMarqueeFormat)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setMarqueeFormat is not supported by the " + m_deviceServiceDescription );
    }

	public int 	getMarqueeRepeatWait	()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getMarqueeRepeatWait is not supported by the " + m_deviceServiceDescription );
    }

	public void     setMarqueeRepeatWait		(int nMarqueeRepeatWait)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"MarqueeRepeatWait is not supported by the " + m_deviceServiceDescription );
    }

	public int 	getMarqueeType		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"MarqueeType is not supported by the " + m_deviceServiceDescription );
    }

	public void     setMarqueeType		(int nMarqueeType)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"MarqueeType is not supported by the " + m_deviceServiceDescription );
    }

	public int 	getMarqueeUnitWait		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"MarqueeUnitWait is not supported by the " + m_deviceServiceDescription );
    }

	public void     setMarqueeUnitWait	 (int nMarqueeUnitWait)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"MarqueeUnitWait is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * Blink rate and cursor type throw on both get and set.
	 */
	public int 	getBlinkRate	()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getBlinkRate is not supported by the " + m_deviceServiceDescription );
    }

	public void     setBlinkRate	(int nBlinkRate)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setBlinkRate is not supported by the " + m_deviceServiceDescription );
    }

	public int 	getCursorType               	()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getCursorType is not supported by the " + m_deviceServiceDescription );
    }

	public void     setCursorType               	(int nCursorType)	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setCursorType is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * The glyph list and glyph sizes throw; with defineGlyph also refused, no custom glyph can be
	 * used.
	 */
	public String	getCustomGlyphList		()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getCustomGlyphList is not supported by the " + m_deviceServiceDescription );	
    }

	public int	getGlyphHeight			()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getGlyphHeight is not supported by the " + m_deviceServiceDescription );
    }

	public int	getGlyphWidth			()	throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"getGlyphWidth is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * Descriptor, window and scrolling methods all throw JPOS_E_ILLEGAL without touching the
	 * device.
	 */
	public void clearDescriptors() throws JposException {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"clearDescriptors is not supported by the " + m_deviceServiceDescription );
    }

	public void createWindow(int Viewportrow,int Viewportcolumn, int ViewportHeight,
					int ViewportWidth, int WindowHeight, int WindowWidth ) throws JposException {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"createWindow is not supported by the " + m_deviceServiceDescription );
    }
	
	public void destroyWindow() throws JposException {
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"destroyWindow is not supported by the " + m_deviceServiceDescription );
    }
	
	/**
	 * Positioned output is refused; text can only be sent whole through displayText.
	 */
	public void displayTextAt(int row, int column, String data, int attribute) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"displayTextAt is not supported by the " + m_deviceServiceDescription );
	}

	public void refreshWindow(int Window) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"refreshWindow is not supported by the " + m_deviceServiceDescription );
    }

	public void scrollText(int direction,int units) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"scrollText is not supported by the " + m_deviceServiceDescription );
    }

	public void setDescriptor(int Descriptor, int Attribute) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"setDescriptor is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * Reading back is refused, in line with getCapReadBack reporting 0.
	 */
	public void readCharacterAtCursor(int [] pCdata) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"readCharacterAtCursor is not supported by the " + m_deviceServiceDescription );	
    }

	/**
	 * Glyph definition is refused without reading its arguments.
	 */
	public void defineGlyph(int ASCIICode, byte[] GlyphDefinition) throws JposException{
        throw new JposException( JposConst.JPOS_E_ILLEGAL, 
								"defineGlyph is not supported by the " + m_deviceServiceDescription );
    }

	/**
	 * Routed messages for this service are dropped here, so this class fires no data, error,
	 * status, direct IO or output-complete event.
	 */
	public void handleEvent(RouterMessage message) {}
	public void FireDirectIOEvent(RouterMessage message) {}
	public void FireStatusUpdateEvent(RouterMessage message) {}

	public void FireDataEvent(RouterMessage message) {}
	public void FireErrorEvent(RouterMessage message) {}
	public void FireOutputCompleteEvent(RouterMessage message) {}
}
