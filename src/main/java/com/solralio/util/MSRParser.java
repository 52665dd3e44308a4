/*
 * Splits a card reader buffer into tracks and can decode tracks 1 and 2 into account number,
 * cardholder name parts, expiration date, service code and discretionary data, keeping every
 * result in instance fields that the getters read. parseData is the entry point: with both decode
 * flags set it calls parseTracks, which runs preprocessMSR, which in turn runs separateTrackData
 * and then strips sentinels; otherwise separateTrackData alone stores the raw tracks.
 * separateTrackData clears earlier results, then reads up to three tracks, a source letter, track
 * 4 for RFID or NFC, and, when m_bRSAEncrypt is set, encrypted track text and a key id. Each parse
 * that gets a buffer clears and refills the fields, so results must be read before the next call.
 */
package com.solralio.util;

import com.solralio.eventlog.VFLog;

import java.util.StringTokenizer;

import jpos.JposException;

/**
  *  Provides magnetic stripe parsing functions.
  *
  */

public class MSRParser
{
//------------------------------------------------------------------------------------------------------
//  Logging
//------------------------------------------------------------------------------------------------------
	private		String		m_method = "MSRParser";
	
//------------------------------------------------------------------------------------------------------
//  Constants:  Magnetic stripe card separators
//------------------------------------------------------------------------------------------------------
	//  Track 1 - IATA ISO Specification
	static private final	int		TRACK_1_STARTSENTINAL			= '%';		// 0x25
	/**
	 * parseTracks splits track 1 on this character into account, name and date fields.
	 */
	static private final	int		TRACK_1_FIELDSEPARATTOR			= '^';		// 0x5E
	static private final	int		TRACK_1_ENDSENTINAL				= '?';		// 0x3F

	//  Track 2, 3, 4 - ABA/ANSI Specification
	static private final	int		TRACK_2_STARTSENTINAL			= ';';		// 0x3B
	static private final	int		TRACK_2_FIELDSEPARATTOR			= '=';		// 0x3D
	/**
	 * preprocessMSR removes this byte only when it is the last byte of track 2.
	 */
	static private final	int		TRACK_2_ENDSENTINAL				= 0x0F;

	/**
	 * Bits OR'd into the mask the parse methods return; track 3 uses the literal 0x04 and track 4
	 * sets no bit at all.
	 */
	static private final	int		TRACK_1							= 0x01;
	static private final	int		TRACK_2							= 0x02;

//------------------------------------------------------------------------------------------------------
//  Private Properties
//------------------------------------------------------------------------------------------------------
	private		boolean			m_bDecodeData					= true;
	/**
	 * Both this and m_bDecodeData must be true for parseData to decode fields; either one false
	 * limits it to splitting raw tracks.
	 */
	private		boolean			m_bParseDecodeData				= true;
	/**
	 * Reset to this value by clearProperties and never given another by the parser, so
	 * getExtendedErrorCode returns it after every parse.
	 */
	private		int				m_nExtendedErrorCode			= 114;

	/**
	 * Filled by the 82. path of parseData with the whole buffer, or by track 1 decoding, and then
	 * replaced by track 2 decoding whenever track 2 has an account field.
	 */
	private		String			m_strAccountNumber				= "";
	private		String			m_strExpirationDate				= "";
	private		String			m_strCardHolderName				= "";
	private		String			m_strFirstName					= "";
	private		String			m_strMiddleInitial				= "";
	private		String			m_strServiceCode				= "";
	private		String			m_strSuffix						= "";
	private		String			m_strSurname					= "";
	private		String			m_strTitle						= "";
	/**
	 * Raw track text, or for tracks 1 and 2 after decoding the text without sentinels; null means
	 * the track was not read.
	 */
	private		byte[ ]			m_track1Data					= null;
	private		byte[ ]			m_track1DiscretionaryData		= null;
	private		byte[ ]			m_track2Data					= null;
	private		byte[ ]			m_track2DiscretionaryData		= null;
	private		byte[ ]			m_track3Data					= null;
	private		byte[ ]			m_track4Data					= null;
	/**
	 * Public switch read by separateTrackData; when true, encrypted track text and the key id are
	 * cut out of the buffer by searching for marker words.
	 */
	public	Boolean		m_bRSAEncrypt					= Boolean.FALSE;
	private		byte[ ]			m_track1EncryptedData			= null;
	private		byte[ ]			m_track2EncryptedData			= null;
	private		byte[ ]			m_track3EncryptedData			= null;
	private		byte[ ]			m_track4EncryptedData			= null;
	private		boolean			m_bEparmPresent					= false;
	private		boolean			m_bVSDPresent					= false;
	private		byte[ ]			m_cardAuthenticationData		= null;
	private		int				m_cardAuthenticationDataLength	= 0;
	/**
	 * Key id bytes extracted in RSA mode; getCardAuthenticationData returns this array.
	 */
	private		byte[ ]			m_keyid							= null;
	/**
	 * Cached length reported by getCardAuthenticationDataLength.
	 */
	private		int				ncardAuthenticationDataLength	= 0;
	/**
	 * MSR, RFID, NFC or UNKNOWN once a parse gets past track 3; null after the 82. path or when
	 * the buffer ends before track 3.
	 */
	private		String			m_strCardDataSource				= null;
	
	/**
	  *  Clears all parsing output data.
	  *
	  */
	public void clearProperties()
	{
		// clearProperties does not reset m_strCardHolderName, so it keeps its value from an
		// earlier parse.
		m_nExtendedErrorCode = 114;
		
		// Every parse that gets a buffer starts here, so a track missing from the new buffer reads
		// as null instead of keeping the previous card's data.
		m_strAccountNumber			= "";
		m_strExpirationDate			= "";
		m_strFirstName				= "";
		m_strMiddleInitial			= "";
		m_strServiceCode			= "";
		m_strSuffix					= "";
		m_strSurname				= "";
		m_strTitle					= "";
		m_track1Data				= null;
		m_track1DiscretionaryData	= null;
		m_track2Data				= null;
		m_track2DiscretionaryData	= null;
		m_track3Data				= null;
		m_track4Data				= null;
		m_strCardDataSource			= null;
		/*RSA Addition*/
		m_track1EncryptedData		= null;
		m_track2EncryptedData		= null;
		m_track3EncryptedData		= null;
		m_track4EncryptedData		= null;
		m_bEparmPresent				= false;
		m_bVSDPresent				= false;
		m_cardAuthenticationData	= null;
		m_cardAuthenticationDataLength = 0; 
		m_keyid						= null;
		ncardAuthenticationDataLength	= 0;

	}


	/**
	  *  Returns the length of the track data.
	  *
	  *  @return  track data length
	  */
	public int getTrack1Length()
	{
		// Each length getter returns 0 both when the track was not read and when it was read but
		// empty.
		int nRC = 0;
		
		if ( null != m_track1Data )
			nRC = m_track1Data.length;

		return nRC;
	}
	/** returns the encrypted track 1 data length */
	public int getEncryptedTrack1Length()
	{
		// The encrypted arrays are set only in RSA mode when their marker is found, so this is 0
		// otherwise.
		int nRC = 0;
		if ( null != m_track1EncryptedData )
			nRC = m_track1EncryptedData.length;
		return nRC;

	}
	/**
	 * Same as the track 1 version, for the ciphertext found after the RSA_T2 marker.
	 */
	public int getEncryptedTrack2Length()
	{
		int nRC = 0;
		if ( null != m_track2EncryptedData )
			nRC = m_track2EncryptedData.length;
		return nRC;

	}


	/**
	 * Returns the key id length when a key id was parsed; otherwise the last cached value, which
	 * starts at 0 and is reset by clearProperties.
	 */
	public int getCardAuthenticationDataLength()
	{
		if(m_keyid!=null)
			ncardAuthenticationDataLength = m_keyid.length;

		return ncardAuthenticationDataLength;

	}


	/**
	  *  Returns the length of the track data.
	  *
	  *  @return  track data length
	  */
	public int getTrack2Length()
	{
		int nRC = 0;
		
		if ( null != m_track2Data )
			nRC = m_track2Data.length;

		return nRC;
	}

	/**
	  *  Returns the length of the track data.
	  *
	  *  @return  track data length
	  */
	public int getTrack3Length()
	{
		int nRC = 0;
		
		if ( null != m_track3Data )
			nRC = m_track3Data.length;

		return nRC;
	}

	/**
	  *  Returns the length of the track data.
	  *
	  *  @return  track data length
	  */
	public int getTrack4Length()
	{
		int nRC = 0;
		
		if ( null != m_track4Data )
			nRC = m_track4Data.length;

		return nRC;
	}


	/**
	  *  Parse the card data.
	  *
	  *  @return	returns an integer bit mask of the tracks parsed:  0x0001 - track 1, 0x0002 - track 2, 0x0004 - track 3
      *  @throws	JposException		jpos exception
	  *  @see		setDecodeData
	  *  @see		setParseDecodeData
	  */
	public int parseData( String DataSource, byte[] buffer , int buffCharater) throws JposException
	{
		int nRC = 0;	
		// DataSource must not be null. For 82. the buffer is taken whole as the account number and
		// copied into tracks 1 to 3 without parsing or the decode flags, so the mask is always
		// 0x07, even for an empty buffer.
		if ( 0 == DataSource.compareTo("82.") )
		{
			this.clearProperties();

			m_strAccountNumber					= new String( buffer);
			m_track1Data						= m_strAccountNumber.getBytes();
			m_track2Data						= m_strAccountNumber.getBytes();
			m_track3Data						= m_strAccountNumber.getBytes();
			nRC = 0x07;
		}
		else
		{
			// Any other source value takes the flag-driven path below.
			nRC = this.parseData( buffer , buffCharater);
		}
		return nRC;
	}
	/**
	 * Returns the track mask. A null buffer returns 0 before clearProperties runs, so the getters
	 * still show the previous card.
	 */
	public int parseData( byte[] buffer , int buffCharater) throws JposException
	{
		//  Nothing to do
		if ( null == buffer )
			return( 0 );
		
		int			nCardTracks						= 0;
		// Decoding needs both flags set; clearing either one returns raw tracks split by
		// separateTrackData.
		boolean		bUnparsedData					= ( !m_bDecodeData || !m_bParseDecodeData );
			
		try
		{
			if ( bUnparsedData )
				nCardTracks = separateTrackData( buffer );
			else
				nCardTracks = parseTracks(buffer);

		} // try
		catch( Exception ex )
		{
			// Any runtime failure, such as a track 1 date field shorter than four characters,
			// becomes JposException 106 without the original exception attached; fields filled
			// before the failure stay set.
			System.out.println("Exception Caught");
			throw new JposException( 106, "Cannot Parse the Card" );

		}
		
		return( nCardTracks );
	}

	/**
	 * Clears prior results, then walks the buffer in a fixed order: track 1, track 2, track 3,
	 * source letter, track 4, then the RSA markers.
	 */
	private int separateTrackData( byte[] buffer )
	{
		byte[] CharArr = new byte[1];
		CharArr[0]=(byte)0x1C;

		String Data_str = new String(buffer);
		String delim = new String(CharArr);
		StringTokenizer tokenz;
		int nRC = 0;

		this.clearProperties();
		// returnDelims is true, so each 0x1C comes back as its own token. Example: A,FS,FS,C,FS,M
		// gives track 1 A, an empty track 2, track 3 C and source MSR, returning 0x05.
		tokenz = new StringTokenizer(Data_str,delim,true);
		if (tokenz.hasMoreElements())
		{
			String TrackData=tokenz.nextToken();
			VFLog.log(m_method, 4, "Parsed Track1 ");
			// StringTokenizer never returns an empty token, so charAt(0) is safe; a separator here
			// means the track was empty, otherwise the text is stored and its trailing separator
			// consumed.
			if ( (char)0x1C != TrackData.charAt(0))	
			{
				nRC |=TRACK_1;
				m_track1Data				= TrackData.getBytes();
				if (tokenz.hasMoreTokens())	tokenz.nextToken();

			}
		}
		else
		{
			// An empty buffer stops here with mask 0 and the source left null.
			return nRC;
		}

		if (tokenz.hasMoreElements())
		{
			String TrackData=tokenz.nextToken();
			VFLog.log(m_method, 4, "Parsed Track2 ");

			if ((char)0x1C != TrackData.charAt(0))	
			{
				nRC |=TRACK_2;
				m_track2Data				= TrackData.getBytes();
				if (tokenz.hasMoreTokens())	tokenz.nextToken();

			}
		}
		else
		{
			// Ending after track 1 also leaves the source null.
			return nRC;
		}

		if (tokenz.hasMoreElements())
		{
			String TrackData=tokenz.nextToken();
			VFLog.log(m_method, 4, "Parsed Track3 ");

			if ((char)0x1C != TrackData.charAt(0))	
			{
				nRC |=0x04;
				m_track3Data				= TrackData.getBytes();
				if (tokenz.hasMoreTokens())	tokenz.nextToken();
			}
		}
		else
		{	
			VFLog.log(m_method, 4, "No data Source ");
			// Ending after track 2 marks the source UNKNOWN, unlike the two earlier exits.
			m_strCardDataSource          		= new String("UNKNOWN");
			return nRC;

		}

		// This and every return above also skip the track 4 and RSA steps below.
		if (!tokenz.hasMoreElements())
		{
			VFLog.log(m_method, 4, "No data Source ");
			m_strCardDataSource          		= new String("UNKNOWN");
			return nRC;
		}

		VFLog.log(m_method, 4, "Parsing for Datasource ");
		if (tokenz.hasMoreElements())
		{
			String TrackData=tokenz.nextToken();

			// Only the first character of the source token is tested, so M and MSR both map to
			// MSR.
			if (TrackData.charAt(0) == (char)'M')
				m_strCardDataSource          		= new String("MSR");
			else if (TrackData.charAt(0) == (char)'R')
				m_strCardDataSource          		= new String("RFID");
			else if (TrackData.charAt(0) == (char)'N')
				m_strCardDataSource          		= new String("NFC");
			else
				m_strCardDataSource          		= new String("UNKNOWN");

			VFLog.log(m_method, 4, "DataSource: "+m_strCardDataSource);
		}
		else
		{
			VFLog.log(m_method, 4, "No data Source ");
			m_strCardDataSource          		= new String("UNKNOWN");

		}

		// Track 4 is read only for RFID or NFC sources. The first nextToken discards the separator
		// after the source letter. If that separator is the last token, track 4 is left empty.
		if( ( m_strCardDataSource.indexOf("RFID") >=0 || m_strCardDataSource.indexOf("NFC") >=0) && tokenz.hasMoreTokens() )
		{

			tokenz.nextToken();
			VFLog.log(m_method, 0, "RFID Card identified");
			String TrackData = tokenz.hasMoreTokens() ? tokenz.nextToken() : String.valueOf((char)0x1C);
			if ( (char)0x1C != TrackData.charAt(0) )
			{
				m_track4Data		 = TrackData.getBytes();
				if (tokenz.hasMoreTokens())	tokenz.nextToken();
			}	
		}
		/* Let's extract the encryption data and key id also */
		

		/*Check if RSA encryption is enabled or not */
		if (m_bRSAEncrypt.booleanValue())
		{
			// Markers are searched in the whole decoded buffer, not in the tokens; KEYID must be
			// found past position 0 or nothing is extracted.
			int nTrack1DataIndx	 	= Data_str.indexOf("KEYID");
			int nTrackStartIndex1	= Data_str.indexOf("RSA_T1");
			int nTrackStartIndex2	= Data_str.indexOf("RSA_T2");
			String keyid, trackdata1, trackdata2; 
			if (nTrack1DataIndx>0)
			{if ( (nTrackStartIndex1 >0 ) && (nTrackStartIndex2 >0 ) && (nTrackStartIndex1 < nTrackStartIndex2) )
			{
				System.out.println("Both tracks are present");
				// the data should be rsa_t1 followed by the data and then rsa_t2 followed by the data. 
				trackdata1 = Data_str.substring(nTrackStartIndex1+7, nTrackStartIndex2-2);
				trackdata2 = Data_str.substring(nTrackStartIndex2+7, nTrack1DataIndx-2);
				m_track1EncryptedData		= trackdata1.getBytes();
				m_track2EncryptedData		= trackdata2.getBytes();
			} 
			// With RSA_T2 absent, track 1 text runs up to two characters before KEYID; if both
			// markers appear with RSA_T2 first, no branch matches and neither ciphertext is set.
			if ( (nTrackStartIndex1 >0 ) && (nTrackStartIndex2 < 0 ) )
			{
				System.out.println("Only track1 data is present");
				trackdata1 = Data_str.substring(nTrackStartIndex1+7, nTrack1DataIndx-2);
				m_track1EncryptedData		= trackdata1.getBytes();
			} 
			if ( (nTrackStartIndex2 > 0 ) && (nTrackStartIndex1 < 0 ) )
			{
				System.out.println("Only track2 data is present");
				trackdata2 = Data_str.substring(nTrackStartIndex2+7, nTrack1DataIndx-2);
				m_track2EncryptedData		= trackdata2.getBytes();
			} 

			// The key id is everything from one character past KEYID to the end of the buffer, and
			// is taken whenever KEYID is found, even with no track markers.
			keyid = Data_str.substring(nTrack1DataIndx+6);
			m_keyid				= keyid.getBytes();
		}

		}
		return nRC;
	}
	/**
	 * Runs separateTrackData and then removes sentinels from tracks 1 and 2 only; tracks 3 and 4
	 * stay as read.
	 */
	private int preprocessMSR( byte[] buffer )
	{
		int nCardTracks			= 0;
		byte[] StartCharArr		= new byte[1];
		StartCharArr[0]			=(byte)'%';

		byte[] EndCharArr		= new byte[1];
		EndCharArr[0]			=(byte)0x0F;

		String StartChar		= new String(StartCharArr);

		String EndChar			= new String(EndCharArr);
		
		String buffer_str		= new String(buffer);

		nCardTracks = separateTrackData( buffer );

		int iStart=0;
		int iEnd=0;
		int iTrackLen=0;

		if ( 0 != ( nCardTracks & TRACK_1 ) )
		{
			//  Truncate the start/end sentinel markers if present
			iTrackLen = m_track1Data.length;
			// A set mask bit means the token was non-empty, so index 0 exists; each sentinel is
			// dropped only if present. Example: %B123^X?, length 8, gives start 1 and end 7,
			// keeping B123^X.
			iStart = ( TRACK_1_STARTSENTINAL == m_track1Data[0] ) ? 1 : 0;
			iEnd = ( TRACK_1_ENDSENTINAL == m_track1Data[iTrackLen-1] ) ? iTrackLen-1 : iTrackLen;
			m_track1Data = (new String(m_track1Data,iStart,iEnd-iStart)).getBytes();
		}
			
		if ( 0 != ( nCardTracks & TRACK_2 ) )
		{
			//  Truncate the start/end sentinel markers if present
			iTrackLen = m_track2Data.length;
			// A track made of a lone sentinel becomes an empty array, which the decoding step then
			// skips.
			iStart = ( TRACK_2_STARTSENTINAL == m_track2Data[0] ) ? 1 : 0;
			iEnd = ( TRACK_2_ENDSENTINAL == m_track2Data[iTrackLen-1] ) ? iTrackLen-1 : iTrackLen;
			m_track2Data = (new String(m_track2Data,iStart,iEnd-iStart)).getBytes();
		}
		
		return( nCardTracks );
	}
	
	/**
	 * Decodes fields from the sentinel-free tracks; track 2 runs last, so its account number, date
	 * and service code replace track 1's when present.
	 */
	private int parseTracks( byte[] buffer )
	{
		String Data_str = new String(buffer);
		
		int nCardTracks	= preprocessMSR(buffer);
		
		if ( 0 != ( nCardTracks & TRACK_1 ) )
		{
			byte[] CharArr = new byte[1];
			CharArr[0]=TRACK_1_FIELDSEPARATTOR;
			String delim = new String(CharArr);
			
			String track1_str = new String(m_track1Data);
			
			StringTokenizer tokenz;
			// returnDelims is false, so separators are dropped and empty fields skipped; the three
			// reads below take the first three non-empty fields.
			tokenz = new StringTokenizer(track1_str,delim,false);
			
			if (tokenz.hasMoreElements())	
			{
				m_strAccountNumber = tokenz.nextToken(delim);
				char chA = m_strAccountNumber.charAt(0);
				
				//  Format Code has a character instead of number
				if ( ((int)0x30 > (int)chA) || ((int)0x39 < (int)chA) )
				{
					m_strAccountNumber = m_strAccountNumber.substring( 1 );
				}
				m_strAccountNumber = stripSpaces(m_strAccountNumber);
			}
			
			if (tokenz.hasMoreElements())	
			{
				m_strCardHolderName							 = tokenz.nextToken(delim);

				// First piece is the surname; the second is split on slash or space into first
				// name and middle initial, and anything after a second slash is ignored. Example:
				// DOE/JANE Q gives DOE, JANE and Q.
				StringTokenizer ti 	= new StringTokenizer( m_strCardHolderName, "/", false);  
				
				if ( ti.hasMoreTokens() )
				{
					String Items = ti.nextToken();
					m_strSurname = Items;
					
					if ( ti.hasMoreTokens() )
					{	
						Items = ti.nextToken();
						
						StringTokenizer items	= new StringTokenizer( Items, "/ ", false );
						
						if ( items.hasMoreTokens() )
						{
							m_strFirstName	= items.nextToken();
						}
						
						if ( items.hasMoreTokens() )
						{
							m_strMiddleInitial = items.nextToken();
						}
					}	
				} //  if ( ti.hasMoreTokens() ) for Surname/First/MI parsing
				else
				{		
					// Reached only when the field is made of slashes alone, since the tokenizer
					// never returns an empty field.
					m_strSurname = m_strCardHolderName;
				}
			}

			if (tokenz.hasMoreElements())	
			{
				int nStart = 0;
				int nEnd = 0;
				int nLen = 0;

				String data = tokenz.nextToken(delim);
				nLen = data.length();
				nStart = 0;
				nEnd = 4;
			
				// The first four characters must exist or substring throws. Example: 25121010000
				// gives date 2512, service code 101 and discretionary data 0000.
				m_strExpirationDate = data.substring( nStart, nEnd );

				nStart = nEnd;
				nEnd = nEnd + 3;
				// A field of five or six characters keeps only the date, since the service code
				// needs seven and the discretionary data starts after it.
				if ( nLen >= nEnd)
				{
					m_strServiceCode	= data.substring( nStart, nEnd );
				} //  if ( nLen >= nEnd )
				
				nStart = nEnd;
				if ( nLen > nStart)
				{
					m_track1DiscretionaryData = data.substring( nStart, nLen ).getBytes();
				} //  if ( nLen > nStart )
			}  //  if (tokenz.hasMoreElements())	
		}  //  if ( 0 != ( nCardTracks & TRACK_1 ) )
		
		if ( 0 != ( nCardTracks & TRACK_2 ) )
		{

			byte[] CharArr = new byte[1];
			CharArr[0]=TRACK_2_FIELDSEPARATTOR;
			String delim = new String(CharArr);
			
			String track2_str = new String(m_track2Data);
			
			StringTokenizer tokenz;

			tokenz = new StringTokenizer(track2_str,delim,false);
			
			// Unlike track 1, the account number is kept as is, with no leading-letter or space
			// removal.
			if (tokenz.hasMoreElements())	
				m_strAccountNumber = tokenz.nextToken(delim);
			
			if (tokenz.hasMoreElements())	
			{
				int nStart = 0;
				int nEnd = 0;
				int nLen = 0;
				String data = tokenz.nextToken(delim);
				nLen = data.length();
				nStart = 0;
				nEnd = 4;
				m_strExpirationDate				= data.substring( nStart, nEnd );

				nStart = nEnd;
				nEnd = nEnd + 3;
				if ( nLen >= nEnd)
				{
					m_strServiceCode = data.substring( nStart, nEnd );
				} //  if ( nLen >= nEnd )
				
				nStart = nEnd;
				if ( nLen > nStart)
				{
					m_track2DiscretionaryData = data.substring( nStart, nLen ).getBytes();

				} //  if ( nLen > nStart )
			}  //  if (tokenz.hasMoreElements())	
		}  //  if ( 0 != ( nCardTracks & TRACK_2 ) )
		
		return( nCardTracks );
	}
	
	/**
	 * Removes only ' ' characters, not tabs or other whitespace; each kept char is narrowed to one
	 * byte and the bytes are decoded with the platform charset.
	 */
	private String stripSpaces( String str )
	{
		int nStart = 0;
		int nEnd = 0;
		int nData = str.length();
		
		byte[] data = new byte[nData];
		
		for ( int nThis = 0; nThis < nData;  nThis++ )
		{
			char chTmp = str.charAt( nThis );
			
			if ( (char)' ' != chTmp )
				data[nEnd++] = (byte)chTmp;
		}  //  for ( int nThis = 0; nThis < nData; nThis++ )
			
		return new String( data, nStart, nEnd-nStart );
	}

//------------------------------------------------------------------------------------------------------
//  Get/Set functions
//------------------------------------------------------------------------------------------------------
	public boolean getDecodeData() 
	{
		return m_bDecodeData;
	}
	
	/**
	 * Both flags are read at the start of each parseData call, so a change applies to the next
	 * parse.
	 */
	public void setDecodeData(boolean DecodeData) 
	{
		m_bDecodeData = DecodeData;
	}
	
	public boolean getParseDecodeData() 
	{
		return m_bParseDecodeData;
	}
	
	public void setParseDecodeData(boolean ParseDecodeData) 
	{
		m_bParseDecodeData = ParseDecodeData;
	}
	
	public String getAccountNumber() 
	{
		return m_strAccountNumber;
	}
	
	public String getExpirationDate() 
	{
		return m_strExpirationDate;
	}
	
	public String getFirstName() 
	{
		return m_strFirstName;
	}
	
	public String getMiddleInitial() 
	{
		// Returns only the first character, so QX reads as Q; an empty value is returned
		// unchanged.
		return ( 1 <= m_strMiddleInitial.length() ? m_strMiddleInitial.substring( 0, 1 ) : m_strMiddleInitial );
	}
	
	public String getServiceCode()
	{
		return m_strServiceCode;
	}
	
	public String getSuffix() 
	{
		return m_strSuffix;
	}
	
	public String getSurname() 
	{
		return m_strSurname;
	}
	
	public String getTitle() 
	{
		return m_strTitle;
	}
	
	/**
	 * The stored array itself is returned, not a copy, so writes by the caller change the parser's
	 * data until the next parse.
	 */
	public byte[] getTrack1Data() 
	{
		return m_track1Data;
	}

	public byte[] getTrack1EncryptedData() 
	{
		return m_track1EncryptedData;
	}

	public byte[] getTrack1DiscretionaryData() 
	{
		return m_track1DiscretionaryData;
	}

	public byte[] getTrack2Data() 
	{
		return m_track2Data;
	}

	public byte[] getTrack2EncryptedData() 
	{
		return m_track2EncryptedData;
	}

	public byte[] getTrack3EncryptedData() 
	{
		return m_track3EncryptedData;
	}

	public byte[] getTrack4EncryptedData() 
	{
		return m_track4EncryptedData;
	}

	/**
	 * Reports whether an optional-parameter block (EParms or VSD data) was found. The layout of
	 * that block is not known here, so nothing sets either flag and this returns false.
	 */
	public boolean checkForOptionalParams(byte[] buffer) 
	{
		return m_bEparmPresent || m_bVSDPresent;
	}

	public boolean isM_bEparmPresent() 
	{
		return m_bEparmPresent;
	}

	public boolean isM_bVSDPresent() 
	{
		return m_bVSDPresent;
	}
	/** returns the card authentication data */
	public byte[] getCardAuthenticationData() 
	{
		// The key id bytes from RSA mode, or null when none was parsed.
		return m_keyid;
	}


	public byte[] getTrack2DiscretionaryData() 
	{
		return m_track2DiscretionaryData;
	}
	
	public byte[] getTrack3Data() 
	{
		return m_track3Data;
	}

	public byte[] getTrack4Data() 
	{
		return m_track4Data;
	}
	
	public int getExtendedErrorCode() 
	{
		return m_nExtendedErrorCode;
	}
	
	public String getCardDataSource() 
	{
		return m_strCardDataSource;
	}
}
