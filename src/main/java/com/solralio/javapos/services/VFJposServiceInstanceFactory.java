package com.solralio.javapos.services;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
***********************************************************<br>
* Implements a Factory Pattern for creating the Instance of Service.<br>
* The created service instance receives the JposEntry it was created from.
* <br>
***********************************************************
*/
public final class VFJposServiceInstanceFactory implements JposServiceInstanceFactory {

    /**
     * @param devName reference to dev name in jpos.xml
     * @param entry reference to JPOS Entry
     * @throws jpos.JposException on error
     * @return service object instance
     */
    public JposServiceInstance createInstance(String devName, JposEntry entry)
            throws JposException {
        // Stays null only until the reflective creation succeeds; any failure below throws instead
        // of returning null.
        DeviceService service = null;

        // Checked before reflection so a missing property reports a clear message rather than a
        // generic class-loading failure.
        if (!entry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME)) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
             "The JposEntry does not contain the 'serviceClass' property");
        }

        try {
            String className = (String) entry.getPropertyValue(
                JposEntry.SERVICE_CLASS_PROP_NAME);

            // The class needs a public no-argument constructor and must extend DeviceService, or
            // the cast fails.
            Class cls = Class.forName(className);
            Constructor ctr = cls.getConstructor();
            service = (DeviceService) ctr.newInstance();

            service.setJposEntry(entry);
        } catch (Exception err) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                "Could not create the service instance!", err);
        }

        return service;
    }
}
