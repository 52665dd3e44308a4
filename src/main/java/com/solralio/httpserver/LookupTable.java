package com.solralio.httpserver;

/**
 * The names and values QueryStringParser reads from a query string.
 * The parser fills the arrays after it has made the table.
 */
public class LookupTable
{
	private String[] m_names;
	private String[] m_values;

	public LookupTable(String[] names, String[] values, String[][] fullValues)
	{
		// The arrays are kept, not copied, so whatever the parser fills in later shows through the
		// getters.
		m_names = names;
		m_values = values;
	}

	public String[] getNames()
	{
		return m_names;
	}

	public String[] getValues()
	{
		return m_values;
	}

	/**
	 * @return the first value given for the name, or null
	 */
	public String getValue(String name)
	{
		for (int i = 0; i < m_names.length; i++)
		{
			if (name.equals(m_names[i]))
			{
				return m_values[i];
			}
		}
		return null;
	}
}
