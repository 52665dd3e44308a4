package com.solralio.util;

import com.solralio.eventlog.VFLog;

import java.util.StringTokenizer;

import jpos.JposException;

/**
 * Holds the fields parsed from one MICR check read. Fields are separated by <FS> (0x1C) in the
 * order status code, transit number, account number, serial number, EPC. After a failed parse
 * every field is reset, so the getters return empty strings and 99s.
 */
public class MICRParser
{
    private String m_method = "MICRParser";
    private String m_errorDescription = "";
    private String m_strAccountNumber = "";
    private String m_strTransitNumber = "";
    private String m_strSerialNumber = "";
    private String m_strRawData = "";
    private String m_strEPC = "";
    private String m_strBankNumber = "";
    private String m_strAmount = "";
    /**
     * 99 means no value was parsed. getCountryCode() also maps any unrecognised status code to 99.
     */
    private int m_nStatusCode = 99;
    private int m_nCountryCode = 99;
    private int m_nCheckType = 99;


    /**
     * reset all MICR fields.
     */
    public void clearProperties(){
        m_strAccountNumber = "";
        m_strTransitNumber = "";
        m_strSerialNumber = "";
        m_strRawData = "";
        m_strEPC = "";
        m_strBankNumber = "";
        m_strAmount = "";
        m_nStatusCode = 99;
        m_nCountryCode = 99;
        m_nCheckType = 99;
    } // end clearProperties


    /**
     * Parses the Byte[] into MICR field properties.
     *
     * @param checkData byte[] from the deviceDataEvent.
     * @param rawData data from the deviceDataEvent.
     * @return true if data is parsed, else false.
     */
    public boolean parseData(byte[] checkData, byte[] rawData) {
        boolean success = true;
        StringTokenizer microParser;
        m_errorDescription = "";

        // Both arrays are required. If either is null, false is returned before clearProperties()
        // runs, so the results of the previous parse stay readable.
        if((null != checkData) && (null != rawData)) {
            final byte[] fs = {0x1c};     // MICR unit field seperator '<FS>'
            final String delimiter = new String(fs);
            String micrData = new String(checkData);
            final String micrRawData = new String(rawData);

            // The tokenizer returns delimiters as tokens, so an empty field shows up as a lone
            // <FS> token. The tokens are never empty strings, which is why charAt(0) below cannot
            // throw.
            microParser = new StringTokenizer(micrData,delimiter, true);

            // Properties are cleared only after the null check, so each accepted read starts from
            // defaults.
            clearProperties();
            m_strRawData = micrRawData;

            // If checkData is empty the status code stays 99. The transit branch then fails with
            // "insufficient data".
            if(microParser.hasMoreTokens()){
                // first field is the staus code.
                String token = microParser.nextToken();
                VFLog.log(m_method, 0, "Status code: ", token.getBytes());
                // check to see if field was empty.
                if(delimiter.charAt(0) != token.charAt(0)) {
                    try {
                        m_nStatusCode = Integer.parseInt(token);
                    } catch (NumberFormatException nfe) {
                        success = false;
                        m_errorDescription = "Exception caught while attempting to parse data.";
                        VFLog.log(m_method, 5, m_errorDescription, nfe);
                    }

                    // toss the field seperator.
                    if (microParser.hasMoreTokens()) {
                        // This consumes the <FS> that follows the field, so the next nextToken()
                        // returns the next field.
                        token = microParser.nextToken();
                    }
                }
                else {
                    success = false;
                    m_errorDescription = "Unable to parse check data, missing status code.";
                    VFLog.log(m_method, 5, m_errorDescription);
                }
            }// end status code

            // Each later field is read only while success is still true. The first error stops the
            // parse and keeps its own error description.
            if(microParser.hasMoreTokens() && (true == success)){
                // transit number
                String token = microParser.nextToken();
                VFLog.log(m_method, 0, "Transit number: ", token.getBytes());
                // check to see if field was empty.
                if(delimiter.charAt(0) != token.charAt(0)) {
                    // replace all 'd' with '-'
                    m_strTransitNumber = token.replace('d', '-');

                    // parse the bank number from the transit number.
                    int len = m_strTransitNumber.length();
                    // The first three characters of the transit number are dropped to form the
                    // bank number. For example, "123456789" gives "456789". A transit number of
                    // exactly 3 characters gives an empty bank number that still counts as valid.
                    if(3 <= len ) {
                        m_strBankNumber = m_strTransitNumber.substring(3, len);
                        VFLog.log(m_method, 0, "Bank number: ", m_strBankNumber.getBytes());
                    }
                    else {
                        success = false;
                        m_errorDescription = "Unable to parse check data, missing bank number.";
                        VFLog.log(m_method, 5, m_errorDescription);
                    }

                    // toss the field seperator.
                    if (microParser.hasMoreTokens()) {
                        token = microParser.nextToken();
                    }                }
                else {
                    success = false;
                    m_errorDescription = "Unable to parse check data, missing transit number";
                    VFLog.log(m_method, 5, m_errorDescription);
                }
            }
            else if (true == success) {
                // MICR broke, or wasn't given me enough fields.
                success = false;
                m_errorDescription = "Unable to parse check data, insufficiant data.";
                VFLog.log(m_method, 5, m_errorDescription);
            }

            if(microParser.hasMoreTokens() && (true == success)){
                // account number
                String token = microParser.nextToken();
                VFLog.log(m_method, 0, "Account number: ", token.getBytes());
                // check to see if field was empty.
                if(delimiter.charAt(0) != token.charAt(0)) {
                    // replace all 'd' with '-'
                    m_strAccountNumber = token.replace('d', '-');

                    // toss the field seperator.
                    if (microParser.hasMoreTokens()) {
                        token = microParser.nextToken();
                    }
                }
                else {
                    success = false;
                    m_errorDescription = "Unable to parse check data, missing account number.";
                    VFLog.log(m_method, 5, m_errorDescription);
                }
            }
            else if (true == success) {
                // MICR broke, or wasn't given me enough fields.
                success = false;
                m_errorDescription = "Unable to parse check data, insufficiant data.";
                VFLog.log(m_method, 5, m_errorDescription);
            }

            if(microParser.hasMoreTokens() && (true == success)){
                // serial number
                String token = microParser.nextToken();
                VFLog.log(m_method, 0, "Serial number: ", token.getBytes());
                // check to see if field was empty.
                if(delimiter.charAt(0) != token.charAt(0)) {
                    // Serial Number is just a string.
                    m_strSerialNumber = token;

                    // toss the field seperator.
                    if (microParser.hasMoreTokens()) {
                        token = microParser.nextToken();
                    }
                }
                else {
                    success = false;
                    m_errorDescription = "Unable to parse check data, missing serial number.";
                    VFLog.log(m_method, 5, m_errorDescription);
                }
            }
            else if (true == success) {
                // MICR broke, or wasn't given me enough fields.
                success = false;
                m_errorDescription = "Unable to parse check data, insufficiant data.";
                VFLog.log(m_method, 5, "Unable to parse check data, insufficiant data.");
            }

            // The EPC is optional. If it is empty or missing, only a log entry is written and
            // success does not change.
            if(microParser.hasMoreTokens() && (true == success)){
                // EPC
                String token = microParser.nextToken();
                VFLog.log(m_method, 0, "EPC: ", token.getBytes());
                // check to see if field was empty.
                if(delimiter.charAt(0) != token.charAt(0)) {
                    // EPC is just a string.
                    m_strEPC = token;
                }
                else {
                    VFLog.log(m_method, 5, "Unable to parse check data, missing EPC.");
                }
            }
            else {
                VFLog.log(m_method, 0, "Unable to parse EPC.");
            }

            // Status codes 1 to 6 and 9 reject the check even when every field parsed. The codes
            // 0, 7, 8 and the default 99 pass this test.
            if((true == success) && (     (  (1 <= m_nStatusCode)
                                             &&(6 >= m_nStatusCode) )
                                       || (9 == m_nStatusCode ) ) ){
                // reject the check if the status code is 1-6 or 9.
                // basically if a status code exists and it has some kind of malfunction
                // clear everything and return false.
                success = false;
                m_errorDescription = "MICR returned an invalid status code.";
                VFLog.log(m_method, 5, m_errorDescription);
            }

            // Clearing here also wipes m_strRawData, even though it was set from valid input.
            if(false == success){
                // clear the stored properties so calls to get*(...) will return empty strings.
                clearProperties();
            }
        } // end !null
        else{
            // This path leaves the earlier parse results untouched.
            m_errorDescription = "null MICR data";
            VFLog.log(m_method, 5, m_errorDescription);
            return false;
        }

        return success;
    } // end parseData


    /**
     * return the error if parseData(...) returns false.
     */
    public String getErrorDesription()
    {
        return m_errorDescription;
    } // end getErrorDesription


    /**
     * Parsed out account number.
     *
     * @return the parsed account number.
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getAccountNumber()
            throws JposException
    {
        return m_strAccountNumber;
    } // end getAccountNumber


    /**
     * Amount field.
     *
     * @return the amount.
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getAmount()
            throws JposException
    {
        return m_strAmount;
    } // end getAmount


    /**
     * Parsed out the bank number from the transit number.
     *
     * @return the parsed bank number.
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getBankNumber()
            throws JposException
    {
        return m_strBankNumber;
    } // end getBankNumber


    /**
     * Check type.
     *
     * @return the check type.
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public int getCheckType()
            throws JposException
    {
        return m_nCheckType;
    } // end getCheckType


    /**
     * derive the country code
     *
     * @return the country code
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public int getCountryCode()
            throws JposException
    {
        // get this from the status code.
        switch (m_nStatusCode)
        {
            case 0: m_nCountryCode = 1; break;
            case 7: m_nCountryCode = 2; break;
            case 8: m_nCountryCode = 3; break;
            default: m_nCountryCode = 99; break;
        }
        return m_nCountryCode;
    } // end getCountryCode


    /**
     * Parsed out the EPC
     *
     * @return EPC
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getEPC()
            throws JposException
    {
        return m_strEPC;
    } // end getEPC


    /**
     * Stored the raw data that was read from the MICR.
     *
     * @return returnes the stored string.
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getRawData()
            throws JposException
    {
        return m_strRawData;
    } // end getRawData


    /**
     * Parsed out the Serial Number
     *
     * @return Serial Number
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getSerialNumber()
            throws JposException
    {
        return m_strSerialNumber;
    } // end getSerialNumber


    /**
     * Parsed out the Transit Number
     *
     * @return Transit Number
     * @throws JposException
     *  used to align with JPOS interface.
     */
    public String getTransitNumber()
            throws JposException
    {
        return m_strTransitNumber;
    } // end  getTransitNumber

    /**
     * Method: main
     *
     * main method for testing.
     *
     * @param args Array of arguments
     */
    public static void main(String[] args)
    {
        System.out.println("Starting MICRParser");
    } // end main


} // end class MICRParser
