/*
 * Maps integer hardware key codes to other integers read from a properties file; load must run
 * first, or mapKey logs and returns -1.
 */
package com.solralio.util;

import com.solralio.eventlog.VFLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class KeyMapTable {

	private String m_method = "KeyMapTable";
	private Properties m_props = null;
	
	public void load(String propsPath) {
		try {
			
			File propsFile = new File(propsPath);
			
			// A missing file leaves m_props null, so mapKey then returns -1.
			if(false == propsFile.exists()) {
				VFLog.log(m_method, 5, "Unable to locate keymap file: "+propsPath);
				return;
			}
			
    		FileInputStream fs = new FileInputStream(propsPath);
            m_props = new Properties();
            m_props.load(fs);
            fs.close();
    		
		} catch(Exception ex) {
			VFLog.log(m_method, 5, "Exception occurred while reading keymap file.", ex);
		}
	}
	
	public int mapKey(int the_key) {
		int mapped_key = -1;
		
		String keyStr = Integer.toString(the_key);
		
		if(null == m_props) {
			VFLog.log(m_method, 5, "Unable to map the hardware key, null Properties object.");
			return mapped_key;
		}
		
		if(m_props.containsKey(keyStr)) {
			// Parses the value as decimal, so an entry 13=27 maps key 13 to 27; unlisted keys give
			// -1.
			mapped_key = new Integer(m_props.getProperty(keyStr, keyStr));
		}
		
		return mapped_key;
	}
}
