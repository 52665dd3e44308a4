/*
 * Describes jpos.LineDisplay to JavaBeans introspection as a fixed list of property names and two
 * event sets, all resolved against that class. loadClass fetches the class by name on first use,
 * and the static propertyClass keeps it for every later call. Each descriptor getter builds its
 * array inside one try, so a single bad name discards the whole list and returns what
 * SimpleBeanInfo gives instead.
 */
package com.solralio.javapos.services;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class VFFormBeanInfo extends SimpleBeanInfo
{
  /**
   * PropertyDescriptor looks for is/get and set methods built from the name on the class, and
   * throws IntrospectionException if they are not there.
   */
  public PropertyDescriptor makeProperty(String prop) throws IntrospectionException
  {
    PropertyDescriptor pd = new PropertyDescriptor(prop,
                                                   propertyClass == null?
						   (propertyClass =
						    loadClass("jpos.LineDisplay"))
                      :
							       propertyClass);

    return(pd);
  }

	public PropertyDescriptor[] getPropertyDescriptors()
	{
	  PropertyDescriptor pd[];

	  try
	  {
		pd =
			new PropertyDescriptor[]
	          { makeProperty("Properties"), makeProperty("Claimed"),
	            makeProperty("DeviceControlDescription"),
	            makeProperty("DeviceControlVersion"),
	            makeProperty("DeviceEnabled"),
	            makeProperty("DeviceServiceDescription"),
	            makeProperty("DeviceServiceVersion"),
	            makeProperty("FreezeEvents"),
	            makeProperty("PhysicalDeviceDescription"),
	            makeProperty("PhysicalDeviceName"),
	            makeProperty("State"), };
	  }
	  catch(Exception ex)
	  {
		// Only Exception is caught here. A missing jpos.LineDisplay, which loadClass reports as
		// NoClassDefFoundError, still escapes.
		pd = super.getPropertyDescriptors();
	  }
	
	  return(pd);
  }

  public EventSetDescriptor makeEvent(String evname)
         throws IntrospectionException, ClassNotFoundException
  {
	// For "DirectIO" this yields jpos.events.DirectIOListener with listener method
	// DirectIOOccurred. Class.forName throws ClassNotFoundException if that listener class is
	// absent.
	String clname =
	    "jpos.events." + evname + "Listener";
	EventSetDescriptor desc =
	    new EventSetDescriptor(propertyClass == null?
	                           (propertyClass =
	                            loadClass("jpos.LineDisplay"))
	                       :
	              propertyClass, evname, Class.forName(clname),
	              evname + "Occurred");
	return(desc);
  }

	public EventSetDescriptor[] getEventSetDescriptors()
	{
	  EventSetDescriptor esd[];

	  try
	  {
		esd =
			new EventSetDescriptor[]
	          { makeEvent("DirectIO"), makeEvent("StatusUpdate"), };
	  }
	  catch(Exception ex)
	  {
		esd = super.getEventSetDescriptors();
	  }
	
	  return(esd);
  }

  public BeanDescriptor getBeanDescriptor()
  {
    return(new BeanDescriptor(propertyClass == null?
				(propertyClass = loadClass("jpos.LineDisplay"))
				:
                    propertyClass));
  }
  
  static Class loadClass(String name)
  {
    Class cP;
    try
    {
		cP = Class.forName(name);
    }
    catch(ClassNotFoundException exP)
    {
		throw(new NoClassDefFoundError(exP.getMessage()));
    }
    return(cP);
  }
  
  static Class propertyClass = null;
}
