/*
 * Finds or builds one JavaPOS registry entry whose logical name is composed as
 * "vf.<config>.<service>.<device>", then lets callers add properties to it and persist it. Device
 * and service arguments are matched case-insensitively against fixed lists by two private setters,
 * which store the canonical spelling and, for services, a device category; both must succeed
 * before the logical name is built. The loaded or created entry is kept in m_jposEntry, which
 * addNewProperty extends and saveJposEntry writes, so a load or create must come first. main walks
 * this path: load, otherwise create, add properties and save.
 */
package com.solralio.javapos.admin;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.Enumeration;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.JposRegPopulator;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;
import jpos.loader.JposServiceManager;

/**
 * Loads, creates and saves JavaPOS registry entries for the supported devices and services.
 *
 */
public class PropertiesAdmin
{
	/**
	 * Stays null until a load finds a match or a create runs; a load that finds nothing leaves any
	 * earlier entry in place.
	 */
	private JposEntry m_jposEntry = null;
	/**
	 * Root package for per-device service classes, and also the prefix of the factory class name.
	 */
	private static String SERVICEBASEPATH = "com.solralio.javapos.services";
	private static String CLASSFACTORYNAME = SERVICEBASEPATH + ".VFJposServiceInstanceFactory";
	private static String VENDORNAME = "SolraLio";
	private static String VENDORURL = "http://www.vendor.example";
	private static String PRODUCTURL = "http://www.javapos.com";
	private static String JPOSVERSION = "1.11";
	/**
	 * Canonical service names; setServiceType maps a request onto one of these, which then appears
	 * in the logical name, the service class path and the product description.
	 */
	public static String MSRSERVICE = "MSRService";
	public static String VFFORMSERVICE = "VFFormService";
	public static String MICRSERVICE = "MICRService";
	public static String DISPLAYSERVICE = "LineDisplayService";
	public static String PINPADSERVICE = "PINPadService";
	public static String KEYBOARDSERVICE = "POSKeyboardService";
	public static String SIGCAPSERVICE = "SignatureCaptureService";
	/**
	 * Canonical device names; setDeviceType maps a request onto one of these, which becomes a
	 * package segment of the service class and the last part of the logical name.
	 */
	public static String PP1000DEVICE = "pp1000";
	public static String PP101DEVICE = "pp101";
	public static String PP101ADEVICE = "pp101a";
	public static String PP201DEVICE = "pp201";
	public static String EVERESTDEVICE = "everest";
	public static String OMNI1450DEVICE = "omni1450";
	public static String OMNI7KDEVICE = "omni7k";
	public static String CR600DEVICE = "cr600";
	public static String MX8XXDEVICE = "mx8xx";
	public static String SC5000DEVICE = "sc5000";

	/**
	 * Working state that the setters and each load or create overwrite, so it always reflects the
	 * most recent call.
	 */
	private String m_strServiceType = "";
	private String m_strServiceClass = "";
	private String m_strDeviceType = "";
	private String m_strDeviceCatagory = "";
	private String m_strLogicalName = "";
	private String m_strProductName = "";
	private String m_strProductDescription = "";
	private String m_strConfigName = "";

	public JposEntry getJposEntry()
	{
		return m_jposEntry;
	}

	/**
	 * Returns true and keeps the entry when a registry entry's logical name equals the built name
	 * ignoring case; the first such entry wins. For example "testing", "OMNI7K", "msrservice"
	 * becomes "vf.testing.MSRService.omni7k".
	 */
	public boolean loadJposEntry(String configName, String deviceType, String serviceType)
	{
		boolean result = false;

		// The entry enumeration is fetched before the arguments are checked, so the registry is
		// reached even when the call is then rejected.
		JposServiceManager serviceLoader = JposServiceLoader.getManager();
		JposEntryRegistry enterRegistry = serviceLoader.getEntryRegistry();
		JposRegPopulator regPopulator = enterRegistry.getRegPopulator();
		Enumeration enumRegestry = regPopulator.getEntries();

		// The device is checked first, so an unknown device returns before setServiceType runs and
		// the service fields keep their earlier values.
		if(!this.setDeviceType(deviceType))
		{
			return result;
		}

		if(!this.setServiceType(serviceType))
		{
			return result;
		}

		m_strConfigName = configName;
		m_strLogicalName = new StringBuffer().append("vf.").append(m_strConfigName).append(".").append(m_strServiceType).append(".").append(m_strDeviceType).toString();

		//search through the enum for matching property
		int i = 0;
		while(enumRegestry.hasMoreElements())
		{
			JposEntry registryElement = (JposEntry)enumRegestry.nextElement();

			// Entries whose logical names differ only in letter case count as the same entry here.
			if(0 == registryElement.getLogicalName().compareToIgnoreCase(m_strLogicalName))
			{
				m_jposEntry = registryElement;
				result = true;
				break;
			}
			++i;
		}

		return result;
	}

	/**
	 * Builds a new in-memory SimpleEntry from the arguments and replaces any loaded entry; nothing
	 * reaches the registry until saveJposEntry. An unknown device or service returns early and
	 * leaves m_jposEntry as it was.
	 */
	public boolean createJposEntry(String configName, String deviceType, String serviceType)
	{
		boolean result = false;

		if(!this.setDeviceType(deviceType))
		{
			return result;
		}

		if(!this.setServiceType(serviceType))
		{
			return result;
		}

		m_strConfigName = configName;
		m_strLogicalName = new StringBuffer().append("vf.").append(m_strConfigName).append(".").append(m_strServiceType).append(".").append(m_strDeviceType).toString();
		// For example, omni7k with MSRService gives
		// "com.solralio.javapos.services.omni7k.MSRService". The service class must exist under
		// that package path.
		m_strServiceClass = new StringBuffer().append(SERVICEBASEPATH).append(".").append(m_strDeviceType).append(".").append(m_strServiceType).toString();
		// For example, MSRService gives "SolraLio Magnetic Stripe Reader".
		m_strProductName = new StringBuffer().append(VENDORNAME).append(" ").append(m_strDeviceCatagory).toString();
		// For example omni7k with MSRService gives the vendor name followed by " omni7k
		// MSRService".
		m_strProductDescription = new StringBuffer().append(VENDORNAME).append(" ").append(m_strDeviceType).append(" ").append(m_strServiceType).toString();

		//create the property container
		m_jposEntry = new SimpleEntry();

		// logicalName is the key the registry matches on, and the service loader builds the
		// service through serviceInstanceFactoryClass; configName, deviceName and serviceType
		// carry the parts the logical name was composed from.
		m_jposEntry.addProperty("logicalName",m_strLogicalName);
		m_jposEntry.addProperty("serviceInstanceFactoryClass",CLASSFACTORYNAME);
		m_jposEntry.addProperty("serviceClass",m_strServiceClass);
		m_jposEntry.addProperty("vendorName",VENDORNAME);
		m_jposEntry.addProperty("vendorURL",VENDORURL);
		m_jposEntry.addProperty("deviceCategory",m_strDeviceCatagory);
		m_jposEntry.addProperty("jposVersion",JPOSVERSION);
		m_jposEntry.addProperty("productName",m_strProductName);
		m_jposEntry.addProperty("productDescription",m_strProductDescription);
		m_jposEntry.addProperty("productURL",PRODUCTURL);
		m_jposEntry.addProperty("configName",m_strConfigName);
		m_jposEntry.addProperty("deviceName",m_strDeviceType);
		m_jposEntry.addProperty("serviceType",m_strServiceType);

		return result;
	}

	/**
	 * Adds the held entry to the registry and then saves the whole registry, returning true only
	 * when both steps finish. Any exception from either step is caught and printed, giving false;
	 * a missing entry or registry also gives false.
	 */
	public boolean saveJposEntry()
	{
		boolean result = false;

		if(null != m_jposEntry)
		{
			JposServiceManager serviceLoader = JposServiceLoader.getManager();
			JposEntryRegistry enterRegistry = serviceLoader.getEntryRegistry();

			if(null != enterRegistry)
			{
				try
				{
					//add this entry to the registry
					enterRegistry.addJposEntry(m_jposEntry);
					enterRegistry.save();
					result = true;
				}
				catch(Exception e)
				{
					System.out.println("Error saving registry.");
				}
			}
		}

		return result;
	}

	/**
	 * The property is added only when an entry is held and the value is Serializable; otherwise
	 * the call has no effect.
	 */
	public boolean addNewProperty(String strName, Object properyValue)
	{
		boolean result = false;

		if(null != m_jposEntry)
		{
			//the value must be serializable to be committable
			if(properyValue instanceof Serializable)
			{
				m_jposEntry.addProperty(strName,properyValue);
			}
		}

		return result;
	}

	/**
	 * Both fields are cleared first so a failed match never leaves an earlier service or category
	 * behind. Matching ignores case, so "msrservice" yields MSRService with category "Magnetic
	 * Stripe Reader"; a null argument throws from compareToIgnoreCase.
	 */
	private boolean setServiceType(String requestedType)
	{
		boolean result = false;
		m_strServiceType = "";
		m_strDeviceCatagory = "";

		if(0 == DISPLAYSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = DISPLAYSERVICE;
			m_strDeviceCatagory = "Line Display";
		}
		else if(0 == KEYBOARDSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = KEYBOARDSERVICE;
			m_strDeviceCatagory = "Keyboard";
		}
		else if(0 == MSRSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = MSRSERVICE;
			m_strDeviceCatagory = "Magnetic Stripe Reader";
		}
		else if(0 == MICRSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = MICRSERVICE;
			m_strDeviceCatagory = "Check Reader";
		}
		else if(0 == PINPADSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = PINPADSERVICE;
			m_strDeviceCatagory = "PIN Pad";
		}
		else if(0 == SIGCAPSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = SIGCAPSERVICE;
			m_strDeviceCatagory = "Signature Capture";
		}
		else if(0 == VFFORMSERVICE.compareToIgnoreCase(requestedType))
		{
			result = true;
			m_strServiceType = VFFORMSERVICE;
			m_strDeviceCatagory = "Form";
		}

		if(!result)
		{
			System.out.println("Unknown Service Type.");
		}

		return result;
	}

	/**
	 * The device field is cleared first so a rejected request leaves it empty; matching ignores
	 * case and stores the canonical lower-case spelling, so "PP101A" yields "pp101a".
	 */
	private boolean setDeviceType(String requestedDevice)
	{
		boolean result = false;
		m_strDeviceType = "";

		if(0 == EVERESTDEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = EVERESTDEVICE;
		}
		else if(0 == OMNI1450DEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = OMNI1450DEVICE;
		}
		else if(0 == OMNI7KDEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = OMNI7KDEVICE;
			m_strDeviceCatagory = "";
		}
		else if(0 == MX8XXDEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = MX8XXDEVICE;
			m_strDeviceCatagory = "";
		}
		else if(0 == PP1000DEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = PP1000DEVICE;
		}
		else if(0 == PP101ADEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = PP101ADEVICE;
		}
		else if(0 == PP101DEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = PP101DEVICE;
		}
		else if(0 == PP201DEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = PP201DEVICE;
		}
		else if(0 == CR600DEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = CR600DEVICE;
		}
		else if(0 == SC5000DEVICE.compareToIgnoreCase(requestedDevice))
		{
			result = true;
			m_strDeviceType = SC5000DEVICE;
		}

		if(!result)
		{
			System.out.println("Unknown Device Type.");
		}

		return result;
	}

	/**
	 * Demonstration run against the registry for an omni7k magnetic stripe reader under the
	 * "testing" configuration.
	 */
	public static void main(String args[])
	{
		System.out.println("Opening PropertiesAdmin.");

		String deviceType = OMNI7KDEVICE;
		String serviceType = MSRSERVICE;
		// This label is only used in the printed messages; the lookup itself uses the logical name
		// built inside loadJposEntry.
		String jposEntryName = new StringBuffer().append("vf.").append(serviceType).append(".").append(deviceType).toString();

		PropertiesAdmin admin = new PropertiesAdmin();

		if(admin.loadJposEntry("testing", deviceType, serviceType))
		{
			System.out.println(new StringBuffer().append("JposEntry: ").append(jposEntryName).append(" found.").toString());
			JposEntry jposEntry = admin.getJposEntry();
			// Prints every property of the found entry as "name = value".
			Enumeration propertyList = jposEntry.getPropertyNames();
			System.out.println("");
			System.out.println("");
			System.out.println("Properties");
			System.out.println("________________________________________________");
			System.out.println("| NAME:                 | VALUE:                  |");
			System.out.println("________________________________________________");

			int propertyCount = 0;
			while(propertyList.hasMoreElements())
			{
				String strPropertyName = (String)propertyList.nextElement();
				Object propertyValue = jposEntry.getPropertyValue(strPropertyName);

				System.out.println(new StringBuffer().append(strPropertyName).append(" = ").append(propertyValue.toString()).toString());
				++propertyCount;
			}
		}
		else
		{
			System.out.println(new StringBuffer().append("JposEntry: ").append(jposEntryName).append(" not found.").toString());

			//add a new jposEntry
			admin.createJposEntry("testing", deviceType, serviceType);

			try
			{
				//add some properties
				admin.addNewProperty("TestPropString","This is a String");
				admin.addNewProperty("TestPropInteger",new Integer(22));
				// The Socket constructor connects to port 9090 on localhost before addNewProperty
				// runs; if that connect throws IOException, control jumps to the catch and
				// saveJposEntry is skipped, so nothing is written.
				admin.addNewProperty("TestPropInteger",new Socket("localhost",9090));

				//now that we have added our custom properties
				//we should save it back to disk
				admin.saveJposEntry();
			}
			catch(IOException e)
			{
				//ignore
			}
		}

		System.out.println("Exiting PropertiesAdmin.");
	}
}
