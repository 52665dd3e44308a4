package com.solralio.router;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A concrete implementation of a protocol layer to
 * determine how many bytes come in from a socket
 * constitute a whole message.
 *
 * Assumes message begins with two byte length field
 * for completely received data, it constructs a Router
 * message and serializes it
 */
public class Omni7KMessageProtocol implements MessageProtocol {

    /**
     * Holds the bytes received so far that do not yet form a full message, including leftovers
     * after a message has been taken.
     */
    private byte[] m_ReceivedData = null;
    /**
     * Static, so all instances share one composer. If the loopback property is set, serialize
     * returns an 8-byte in-process handle instead of full bytes.
     */
    private static MessageComposer m_messageComposer = new RouterMessageComposer();

    /**
     * Make protocol
     */
    public Omni7KMessageProtocol() {
    }

    public byte[] messageAvailable( byte[] raw ) {

        byte[] data = null;
        // New bytes are appended after the pending ones so frames split across reads are joined.
        if( null != m_ReceivedData ) {
            // we have data that has already been received
            // and need to copy it into a new record
            byte[] temp = new byte[ m_ReceivedData.length + raw.length ];
            System.arraycopy( m_ReceivedData, 0, temp, 0, m_ReceivedData.length );
            System.arraycopy( raw, 0, temp, m_ReceivedData.length, raw.length );
            m_ReceivedData = temp;
        }
        else {
            m_ReceivedData = new byte[ raw.length ];
            System.arraycopy( raw, 0, m_ReceivedData, 0, raw.length );
        }

        ByteArrayInputStream headerBAIS = new ByteArrayInputStream( m_ReceivedData );
        DataInputStream dis = new DataInputStream( headerBAIS );
        try {
            // The two-byte big-endian unsigned length, 0 to 65535, excludes itself. For example,
            // header 0x00 0x05 plus 5 payload bytes gives a 7-byte frame.
            int length = dis.readUnsignedShort();
            if( length + 2 <= m_ReceivedData.length ) {
                // we have all the data we need, so strip off the length header
                // and process the message off to the router
                data = new byte[ length ];
                System.arraycopy( m_ReceivedData, 2, data, 0, length );
                // keep what follows this message for SocketReader's loop to take next
                byte[] rest = new byte[ m_ReceivedData.length - length - 2 ];
                System.arraycopy( m_ReceivedData, length + 2, rest, 0, rest.length );
                m_ReceivedData = rest;
            }
        }
        catch( IOException ioe ) {
        }

        // null means no complete message yet. The caller must call again with more data.
        if( null == data ) return data;

        // now that we have the entire message of
        // interest, convert it to a Message and
        // then serialize it back to a byte array
        RouterMessage msg = new RouterMessage();
        // The payload is wrapped under BINARYDATA with MSGTYPE 103.
        msg.setValue( "MSGTYPE", new Integer( 103 ) );
        msg.setValue( "BINARYDATA", data );

        data = m_messageComposer.serialize( msg );

        return( data );
    }
}
