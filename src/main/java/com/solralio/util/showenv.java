/*
 * Prints every JVM system property as a key = value line on standard output, in propertyNames
 * order.
 */
package com.solralio.util;

import java.util.Enumeration;
import java.util.Properties;

public class showenv
{
	public static void main( String[] args  )
	{
		Properties p = System.getProperties();
		Enumeration e = p.propertyNames();

		while( e.hasMoreElements()  )
		{
			String key = (String) e.nextElement();
			String value = System.getProperty(key);
			System.out.println(key + " = " + value);
		}
	}
}
