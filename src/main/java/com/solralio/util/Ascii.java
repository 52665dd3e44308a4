/*
 * Converts single bytes to printable text, with control codes 0x00 to 0x1F shown as bracketed
 * mnemonics and 0x7F as <DEL>, and UnBracket turns such text back into characters. The mnemonic
 * table's index is the character code, so mnemonicCode and ReplaceNonPrintableChar both rely on
 * its order. Whole arrays go to VFLog for display, or to hex text through the ByteToString table.
 */
package com.solralio.util;

import com.solralio.eventlog.VFLog;

/**
 * Printable forms of the ASCII control characters used on the terminal link: a control byte is
 * shown as its mnemonic in angle brackets, such as <STX> or <FS>.
 */
public class Ascii
{
	private static final String[] s_mnemonics = { "NUL", "SOH", "STX", "ETX", "EOT", "ENQ", "ACK",
			"BEL", "BS", "HT", "LF", "VT", "FF", "CR", "SO", "SI", "DLE", "DC1", "DC2", "DC3", "DC4",
			"NAK", "SYN", "ETB", "CAN", "EM", "SUB", "ESC", "FS", "GS", "RS", "US" };

	public static String ReplaceNonPrintableChar( byte b )
	{
		// Masking turns a negative byte into 0 to 255, so (byte)0x82, which is -126, becomes 130
		// and prints as a character instead of indexing the table with a negative number.
		int c = b & 0xFF;
		if ( c < 0x20 )
			return "<" + s_mnemonics[c] + ">";
		if ( c == 0x7F )
			return "<DEL>";
		return String.valueOf( (char)c );
	}

	public static String FormatBinaryData( byte[] b )
	{
		if ( b == null )
			return "";
		return VFLog.FormatBinaryData( b );
	}

	public static String Bracket( String s )
	{
		// ISO-8859-1 gives one byte per char for codes 0 to 255, so each character maps to exactly
		// one byte.
		return FormatBinaryData( s.getBytes( java.nio.charset.StandardCharsets.ISO_8859_1 ) );
	}

	public static String UnBracket( String s )
	{
		StringBuffer sb = new StringBuffer( s.length() );
		int i = 0;
		while ( i < s.length() )
		{
			int end = s.indexOf( '>', i );
			// A '<' counts only if a '>' follows it. When the name is not a mnemonic, the '<' is
			// copied as is and scanning goes on at the next char, so "<STX>A" becomes char 2 then
			// 'A', while "<XYZ>" stays unchanged.
			if ( s.charAt( i ) == '<' && end > i )
			{
				int code = mnemonicCode( s.substring( i + 1, end ) );
				if ( code >= 0 )
				{
					sb.append( (char)code );
					i = end + 1;
					continue;
				}
			}
			sb.append( s.charAt( i++ ) );
		}
		return sb.toString();
	}

	public static String unBracketData( String s )
	{
		return UnBracket( s );
	}

	/**
	 * Each byte becomes two uppercase hex digits, with a space after each one when spaced. For
	 * example, {0x02, 0x41} gives "02 41 ", including the trailing space.
	 */
	public static byte[] byteArrayToHexString( byte[] data, boolean spaced )
	{
		StringBuffer sb = new StringBuffer( data.length * 3 );
		for ( int i = 0; i < data.length; i++ )
		{
			sb.append( ByteToString.values[data[i] & 0xFF] );
			if ( spaced )
				sb.append( ' ' );
		}
		return sb.toString().getBytes( java.nio.charset.StandardCharsets.ISO_8859_1 );
	}

	/**
	 * DEL is checked apart from the table because the table covers only 0 to 31. A return of -1
	 * tells UnBracket to keep the text literally.
	 */
	private static int mnemonicCode( String name )
	{
		if ( name.equals( "DEL" ) )
			return 0x7F;
		for ( int i = 0; i < s_mnemonics.length; i++ )
			if ( s_mnemonics[i].equals( name ) )
				return i;
		return -1;
	}
}
