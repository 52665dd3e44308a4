package com.solralio.httpserver;

import com.solralio.util.StringVector;

import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits data on delimiter one into pairs and each pair on delimiter two; repeated names keep all
 * values in arrival order.
 */
public class QueryStringParser
{
  // Private data
  private String m_strData;
  private String m_strDelim1;
  private String m_strDelim2;
  private String[] m_nameArray;
  private String[] m_valueArray;
  private String[][] m_fullValueArray;


  public QueryStringParser(String strData, String strDelim1, String strDelim2)
  {
    m_strData = strData;
    m_strDelim1 = strDelim1;
    m_strDelim2 = strDelim2;
  }


  public LookupTable parse()
  {
    int size = 0;
    int i = 0;
 
    // Build a mapping of names (or name/value pairs) with values
    StringVector nameVector = new StringVector();
    Vector valueVector = new Vector();

    // Get initialized lookup table; if null data simply return empty table
    if (null == m_strData)
    {
      // Null data yields zero-length arrays; empty data also does, since the tokenizer finds no
      // tokens.
      return buildTable(nameVector, valueVector, 0);
    }
  
    // Construct tokenizer
    StringTokenizer st1 = new StringTokenizer(m_strData, m_strDelim1);
   
    // Tokenize on main delimiter
    while (st1.hasMoreTokens())
    {
      // Get next token
      String str = st1.nextToken();
    
      // Tokenize for name/value pair
      StringTokenizer st2 = new StringTokenizer(str, m_strDelim2);
      // Throws NoSuchElementException when a pair holds only delimiter-two characters.
      String strName = st2.nextToken();
      // Decoding after splitting keeps encoded delimiters inside names and values; the
      // one-argument decode uses the platform default encoding.
      strName = URLDecoder.decode(strName);
      String strValue = "";
    
      // If we have a value then get it
      if (st2.hasMoreTokens())
      {
        // Only the second token is taken, so "a=b=c" gives value "b".
        strValue = st2.nextToken();
        strValue = URLDecoder.decode(strValue);
      }

      // Check for existing value
      int in = nameVector.indexOf(strName);
      // Names and value vectors share indexes, so the first occurrence fixes a name's position.
      if (-1 == in)
      {
        // Add new name
        nameVector.addElement(strName);

        // Create new value vector
        StringVector newStringVector = new StringVector();
        newStringVector.addElement(strValue);
        valueVector.addElement(newStringVector);

        // Count distinct names
        ++i;
      }
      else
      {
        // Add to existing value vector
        StringVector newStringVector =
          (StringVector) valueVector.elementAt(in);
        newStringVector.addElement(strValue);
      }
    }

    return buildTable(nameVector, valueVector, i);
  }

  
  private LookupTable buildTable(StringVector nameVector,
                                 Vector valueVector,
                                 int i)
  {
    // Build individual name (+single value) array and full value array
    m_nameArray = new String[i];
    m_valueArray = new String[i];
    m_fullValueArray = new String[i][];

    // Construct LookupTable and get array references
    LookupTable table = new LookupTable(m_nameArray, m_valueArray, m_fullValueArray);
  
    // Populate the reference data
    for (int j = 0; j < nameVector.size(); j++)
    {
      // Place name into name array
      m_nameArray[j] = (String) nameVector.elementAt(j);
      
      // Place first value into value array
      StringVector sv = (StringVector) valueVector.elementAt(j);
      // For "a=1&a=2", this holds "1" and the full array holds {"1","2"}.
      m_valueArray[j] = sv.firstElement();

      // Place all values into dynamic two dimensional value array
      String[] value = new String[sv.size()];
      sv.copyInto(value);
      m_fullValueArray[j] = value;
    }

    return table;
  }
}
