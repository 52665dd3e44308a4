/*
 * Loads an MSR registry entry into AdvancedSettingsFrame and checks that its MSRERROR value is the
 * one selected in the card-reader event combo box.
 */
package com.solralio.javapos.propertyeditor;

import static org.junit.Assert.assertEquals;

import jpos.config.simple.SimpleEntry;

import org.junit.Test;

/** The advanced settings shown for a registry entry. Needs a display (Xvfb). */
public class AdvancedSettingsFrameTest {

    @Test
    public void cardReaderErrorSettingIsSelected() {
        AdvancedSettingsFrame frame = new AdvancedSettingsFrame(null);
        try {
            SimpleEntry entry = new SimpleEntry(null);
            entry.addProperty("serviceType", "MSRService");
            entry.addProperty("MSRERROR", "DATAEVENT");
            frame.loadConfigValues(entry);
            assertEquals("DATAEVENT", frame.getMsrEventComb().getSelectedItem());
        } finally {
            // Disposing in finally releases the frame's window even when the assertion fails.
            frame.dispose();
        }
    }
}
