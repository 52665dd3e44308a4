package com.solralio.eventlog;

import com.solralio.router.Message;
import com.solralio.util.ByteToString;

import java.io.IOException;
import java.io.Writer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 *   Utilities to help format log messages.
 */
public final class LogUtils {
	private final static int COMPONENTLENGTH = 17; // Component Name length
	private final static int THREADNAMELENGTH = 16; // Thread Name length
	private final static int PROCESSNAMELENGTH = 11; // Process Name length

	// Indentation for the lines of an exception block.
	private final static String EXCEPTIONLINESTART = "                                                                          ";

	// Source of padding spaces for formatToWidth.
	private final static String SPACESSTRING = "                                                                                ";

	// Format of the time stamp carried in a log message.
	private static SimpleDateFormat m_datetimeformat = new SimpleDateFormat("yyyyMMddHHmmssSSS");

	// Format of the time stamp written to the log output.
	private static SimpleDateFormat m_logfiledatetimeformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS ");

	private LogUtils() {}

	/**
	 *  Formats a string to the specified length by truncating or padding with spaces.
	 *  If a field is truncated, then the last character written should be a space so
	 *  we can always identify where the field ends.
	 * 
	 * @param string
	 *            the string to format
	 * @param totalLength
	 *            the length to format <code>string</code> to.
	 *  
	 * @return the formatted string
	 * 
	 */
    private static String formatToWidth(String string, int totalLength) {

        // Callers pass totalLength of at least 1, since the truncation branch takes a substring of
        // totalLength - 1 characters.
        String result = null;

        if (null!=string) {
            // truncate if necessary
        	if (string.length() > totalLength - 1) {
        		// A field longer than totalLength - 1 is cut to totalLength - 1 characters plus a
        		// space, so every field ends in a space; for width 11, "MainProcessX" (12 chars)
        		// becomes "MainProcess " and a 10-char name is padded by one space.
        		String subString = string.substring(0, totalLength - 1);
        		// Add a space
        		result = subString + " ";
        	} else {
        		// pad with spaces if necessary
        		int paddingLength = totalLength - string.length();
        		// Padding comes from SPACESSTRING, so totalLength must not exceed its 80 spaces;
        		// the three widths used here are 17, 16 and 11.
        		result = string + SPACESSTRING.substring(0, paddingLength);
        	}
        } else {
        	// handle null string.
            result = SPACESSTRING.substring(0, totalLength);
        }

        return result;
    }

	/**
	 * <p>
	 * Writes a formatted log message to a <code>Writer</code>. The formatting
	 * of a Message is expected to be as follows:
	 * </p>
	 * <p>
	 * 
	 * Format:
	 * 
	 * <pre>
	 * new line yyyy/mm/dd HH:mm:ss.ttt
	 * 11 char process field,
	 * 17 char source,
	 * event type or mask string,
	 * 16 char thread name,
	 * log String/Binary
	 * </pre>
	 * 
	 * </p>
	 * 
	 * @param w
	 *            the <code>Writer</code> to write the message to
	 * @param message
	 *            the log message.
	 * @throws IOException
	 *             if message cannot be logged.
	 * 
	 * @see java.io.Writer
	 */
	public static void writeLogMessage(Writer w, Message message)
			throws IOException {

		// The parse starts at index 0 of the Time value and a fresh position is used per call.
		ParsePosition pos = new ParsePosition(0);

		byte[] binaryMsg = null;

		String sourceS;

		// get date
		String logDateS = (String) message.getValue("Time");

		Date d;
		synchronized (LogUtils.class) {
		// Parse the date string
        d = m_datetimeformat.parse(logDateS, pos);

		// Format date in "yyyy/MM/dd HH:mm:ss.ttt " format
        logDateS = m_logfiledatetimeformat.format(d);
		}

		// Get process
		String processS = formatToWidth((String) message.getValue("Process"),
				PROCESSNAMELENGTH);

		// Get component
		sourceS = formatToWidth((String) message.getValue("Source"),
				COMPONENTLENGTH);

		// Get type
		Integer typeInt = (Integer) message.getValue("Level");

		String eventString;
		// A Level value takes precedence over a Mask value when a message carries both.
		if (null != typeInt) {
			eventString = eventTypeToString(typeInt.intValue());
		} else {
			// Try getting the bit mask
			typeInt = (Integer) message.getValue("Mask");
			if (null != typeInt) {
				eventString = VFLogMask.getLogMaskString(typeInt.intValue());
			} else {
				// Messages with neither Level nor Mask still get a placeholder in the event
				// column, so the line keeps its layout.
				eventString = "FIXME";
			}
		}

		// Get Thread
		String threadS = formatToWidth((String) message.getValue("ThreadName"),
				THREADNAMELENGTH);

		// Get log string
		String logString = (String) message.getValue("LogString");
		// LogBinary is read only when there is no LogString; a message with both prints only the
		// string.
		if (null == logString) {
			binaryMsg = (byte[]) message.getValue("LogBinary");
		}

		// Get exception trace
		String exceptionTrace = (String) message.getValue("ExceptionTrace");
		// With an exception trace, the header line ends with a start marker and the text, each
		// trace line and an end marker follow on separate lines indented by EXCEPTIONLINESTART.
		if (null != exceptionTrace) {
			w.write("\r\n" + logDateS + processS + sourceS + eventString
					+ threadS + "*** Start Exception ***");
			if (null != logString) {
				w.write("\r\n" + EXCEPTIONLINESTART + logString);
			} else {
				w.write("\r\n" + EXCEPTIONLINESTART
						+ byteArrayToHexString(binaryMsg));
			}
			// Write each line of the trace indented.
			StringTokenizer st = new StringTokenizer(exceptionTrace, "\n");
			while (st.hasMoreTokens()) {
				// Each trace line is trimmed so the original tab indentation of stack frames is
				// replaced by the fixed indent; "\r" left by a CRLF trace is removed by trim as
				// well.
				w.write("\r\n" + EXCEPTIONLINESTART + st.nextToken().trim());
			}
			w.write("\r\n" + EXCEPTIONLINESTART + "*** End Exception ***");
		} else {
			if (null != logString) {
				w.write("\r\n" + logDateS + processS + sourceS + eventString
						+ threadS + logString);
			} else {
				w.write("\r\n" + logDateS + processS + sourceS + eventString
						+ threadS + byteArrayToHexString(binaryMsg));
			}
		}

		// Flushing after every message keeps output visible even when the writer buffers, such as
		// the stderr fallback path.
		w.flush();
	}

	/**
	 * Returns the string equivalent to the event type code passed as a
	 * parameter.
	 * 
	 * @param eventType
	 *            the event type code.
	 * 
	 * @return the string corresponding to the event type code, or null if
	 *         the code is out of range.
	 */
	private static String eventTypeToString(int eventType) {
		// Only the upper bound is checked, so the code is in range for 0 up to
		// EventTypeStrings.length - 1; a null result is concatenated into the line as the text
		// "null".
		if (eventType < VFEventTypes.EventTypeStrings.length) {
			return VFEventTypes.EventTypeStrings[eventType];
		} else {
			return null;
		}
	}

	/**
	 * Converts the byte array passed as a parameter into its Hex Equivalent
	 * and returns the converted value as a string, each byte followed by a
	 * space.
	 * 
	 * @param hexBytes -
	 *            The byte array that is to be converted to a String
	 * 
	 * @return A String representing the byte[] in Hex notation.
	 */
	private static String byteArrayToHexString(byte[] hexBytes) {
		// Set StringBuffer with 3 times the length of byte array
		StringBuffer resultBuffer = new StringBuffer(hexBytes.length * 3);
		// Each byte takes its table entry plus one space, which is why the buffer starts at three
		// times the array length.
		int iValue;

		for (int i = 0; i < hexBytes.length; i++) {
			// Java bytes are signed, so values -128..-1 are shifted into 128..255 to index the
			// 256-entry table; for example byte 0xFF reads as -1 and becomes 255.
			iValue = hexBytes[i];
			if (iValue < 0)
				iValue += 256;
			resultBuffer.append(ByteToString.values[iValue]);
			resultBuffer.append(" ");
		}
		return resultBuffer.toString();

	}
}
