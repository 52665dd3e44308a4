package com.solralio.util;

public class IntegerParam {

	/* Constants for expressing the host platform's endianness.
	 */
	public final static int BIG_ENDIAN = 0;         /**< Constant value for big endian int. */
	public final static int LITTLE_ENDIAN = 1;	/**< Constant value for little endian int. */
	
	/**
	 * This method is used to construct a four-byte, 32-bit integer.
	 * 
	 * The four bytes are passed as individual args; only the low 8 bits of
	 * each are used, and the endianness selects the order they are packed in.
	 */
	public static int makeParam ( int endianness, char byte1, char byte2, char byte3, char byte4 ) {
		int value = 0;
		short  hiWord = 0;
		short  loWord = 0;
	    final int byteMask = 0x000000FF;

		// LITTLE_ENDIAN: byte4 goes in the top byte and byte1 in the bottom byte, giving byte4
		// byte3 byte2 byte1.
		if ( 1 == endianness ) {
			value = hiWord = (short)(((short)(byte3 & byteMask)) | ((short)((byte4 & byteMask) << 8)));
			// The shift moves the high word into bits 16 to 31 and drops the sign bits copied in
			// from the short.
			value <<= 16;
			value |= 0xFFFF & (loWord = (short)(((short)(byte1 & byteMask)) | ((short)((byte2 & byteMask) << 8))));
		} else if ( 0 == endianness ) {
			// BIG_ENDIAN: byte1 goes in the top byte, giving byte1 byte2 byte3 byte4.
			value = hiWord = (short)(((short)((byte1 & byteMask) << 8)) | ((short)(byte2 & byteMask)));	
			value <<= 16;
			value |= 0xFFFF & (loWord = (short)(((short)((byte3 & byteMask) << 8)) | ((short)(byte4 & byteMask))));
		}
		
		return value;	
	}
	
	/** 
	 * Returns the high byte of the high word of a 32-bit int, shifted down
	 * into the lowest byte of the result.
	 * 
	 * @param endianness The endianness the int was built with.
	 * @param intParam The integer.
	 * @return The byte requested.
	 */
	public static int getHiWordHiByte ( int endianness, int intParam ) {
		int hiByte = 0;
		
		if ( 1 == endianness ) {
			hiByte = (0xFF & intParam);
		} else if ( 0 == endianness ) {
			hiByte =(0xFF000000 & intParam) >>> 24;
		}
				
		return hiByte;
	}
	
	/** 
	 * Returns the low byte of the high word of a 32-bit int, shifted down
	 * into the lowest byte of the result.
	 * 
	 * @param endianness The endianness the int was built with.
	 * @param intParam The integer.
	 * @return The byte requested.
	 */
	public static int getHiWordLoByte ( int endianness, int intParam ) {
		int loByte = 0;
		
		if ( 1 == endianness ) {
			loByte = (0xFF00 & intParam) >> 8;
		} else if ( 0 == endianness ) {
			loByte = (0xFF0000 & intParam) >> 16;
		}
		
		return loByte;
	}
	
	/** 
	 * Returns the high byte of the low word of a 32-bit int, shifted down
	 * into the lowest byte of the result.
	 * 
	 * @param endianness The endianness the int was built with.
	 * @param intParam The integer.
	 * @return The byte requested.
	 */
	public static int getLoWordHiByte ( int endianness, int intParam ) {
		int hiByte = 0;
		
		if ( 1 == endianness ) {
			hiByte = (0x00FF0000 & intParam) >> 16;
		} else if ( 0 == endianness ) {
			hiByte = (0xFF00 & intParam) >> 8;
		}
		
		return hiByte;
	}
	
	/** 
	 * Returns the low byte of the low word of a 32-bit int, shifted down
	 * into the lowest byte of the result.
	 * 
	 * @param endianness The endianness the int was built with.
	 * @param intParam The integer.
	 * @return The byte requested.
	 */
	public static int getLoWordLoByte ( int endianness, int intParam ) {
		int loByte = 0;
		
		if ( 1 == endianness ) {
			loByte = (0xFF000000 & intParam) >>> 24;
		} else if ( 0 == endianness ) {
			loByte = (0xFF & intParam);
		}
				
		return loByte;
	}
	
    /**
     * Each result overwrites loByte and is never printed.
     */
    public static void main( String[] args ) {

    	System.out.println( "Starting IntegerFromBytes" );
    	char byte1 = 0x02;
    	char byte2 = 0x02;
    	char byte3 = 0x02;
    	char byte4 = 0xFF;
    	byte loByte = 0;
    	int intParam = 0;
    	int endianness = 0;
    	
    	intParam = IntegerParam.makeParam( 0, byte1, byte2, byte3, byte4 );
    	loByte = (byte)IntegerParam.getLoWordLoByte( endianness, intParam );
    	loByte = (byte)IntegerParam.getLoWordHiByte( endianness, intParam );
    	loByte = (byte)IntegerParam.getHiWordLoByte( endianness, intParam );
    	loByte = (byte)IntegerParam.getHiWordHiByte( endianness, intParam ); 
    	
    	intParam = IntegerParam.makeParam( 1, byte1, byte2, byte3, byte4 );
    	loByte = (byte)IntegerParam.getLoWordHiByte( 1, intParam );
    	loByte = (byte)IntegerParam.getLoWordHiByte( 1, intParam );
    	loByte = (byte)IntegerParam.getHiWordLoByte( 1, intParam );
    	loByte = (byte)IntegerParam.getHiWordHiByte( 1, intParam );  	
    }
}
