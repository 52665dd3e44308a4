package com.solralio.router;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A concrete implementation of a protocol layer to
 * determine how many bytes come in from a socket
 * constitute a byte[] that corresponds to a whole message.
 */
public class RouterMessageProtocol implements MessageProtocol {

    private byte[] m_ReceivedData = new byte[0];

    /**
     * Make protocol
     */
    public RouterMessageProtocol() {
    }

    public byte[] messageAvailable( byte[] newData ) {

        byte[] data = null;

        // we have data that has already been received
        // and need to copy it into a new record
        byte[] temp = new byte[ m_ReceivedData.length + newData.length ];
        System.arraycopy( m_ReceivedData, 0, temp, 0, m_ReceivedData.length );
        System.arraycopy( newData, 0, temp, m_ReceivedData.length, newData.length );
        m_ReceivedData = temp;

        ByteArrayInputStream headerBAIS = new ByteArrayInputStream( m_ReceivedData );
        DataInputStream dis = new DataInputStream( headerBAIS );
        // With under four bytes buffered, readInt throws and null is returned with the bytes kept.
        try {
            // The big-endian prefix counts the bytes after it: a prefix of 10 yields a 14-byte
            // frame, prefix included.
            int length = dis.readInt() + 4;
            if( length <= m_ReceivedData.length ) {
                data = new byte[ length ];
                System.arraycopy( m_ReceivedData, 0, data, 0, length );
                // Only one frame is cut per call; later bytes stay buffered.
                temp = new byte[ m_ReceivedData.length - length ];
                System.arraycopy( m_ReceivedData, length, temp, 0, ( m_ReceivedData.length - length ));
                m_ReceivedData = temp;
            }
        }
        catch( IOException ioe ) {
        }

        return( data );
    }
}
