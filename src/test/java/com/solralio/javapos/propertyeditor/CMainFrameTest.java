/*
 * Drives the CMainFrame wizard by setting its fields and clicking its buttons, then reads the
 * results back through the JavaPOS loader's entry registry. Before each test,
 * jpos.config.populatorFile points at a file in a temporary folder, and afterwards the property is
 * restored and the registry reloaded. Every UI step runs through onEdt, which uses invokeAndWait,
 * so the asserts run only after the clicks have finished. Modal questions are answered by a
 * background thread started before the click that opens them.
 */
package com.solralio.javapos.propertyeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor's save, edit and delete paths, clicking CMainFrame's own buttons, against a registry
 * file in a temporary folder. Needs a display (Xvfb).
 */
public class CMainFrameTest {

    /**
     * This is the system property the JavaPOS loader reads to find the registry file.
     */
    private static final String POPULATOR_FILE = "jpos.config.populatorFile";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File registryFile;
    private String previousFile;
    private final List<CMainFrame> frames = new ArrayList<CMainFrame>();

    @Before
    public void useTemporaryRegistry() {
        // The loader reads the file name on every load and save, system properties first.
        registryFile = new File(tmp.getRoot(), "jpos.xml");
        // The old value is kept so restoreRegistry can put it back, or clear the property if it
        // was unset.
        previousFile = System.getProperty(POPULATOR_FILE);
        System.setProperty(POPULATOR_FILE, registryFile.getPath());
    }

    @After
    public void restoreRegistry() throws Exception {
        // Frames are disposed first, then the property is restored, then load() re-reads the
        // original file. This order keeps the temporary entries out of the registry that later
        // tests use.
        onEdt(() -> frames.forEach(Window::dispose));
        if (previousFile == null) {
            System.clearProperty(POPULATOR_FILE);
        } else {
            System.setProperty(POPULATOR_FILE, previousFile);
        }
        registry().load();
    }

    // ---- save ----

    @Test
    public void newTcpipConfigWithTwoServicesIsSaved() throws Exception {
        CMainFrame f = openEditor();
        // doClick runs the listeners synchronously, so each step finds the panel that the previous
        // click showed.
        onEdt(() -> {
            f.cboConfigName.setSelectedItem("Lane1");
            f.btnContinueFromMain.doClick();
            f.cboDeviceToConfigure.setSelectedItem("MX8XX");
            f.btnContinueFromDevice.doClick();
            f.chkTcpipComm.doClick();
            f.txtDevIP.setText("127.0.0.1");
            f.txtDevPort.setText("9760");
            f.btnContinueFromCommSettings.doClick();
            f.chkMSR.doClick();
            f.chkKeypad.doClick();
            f.btnAdvanced.doClick();
            f.cboProxyStartup.setSelectedItem("remote");
            f.txtProxyIP.setText("127.0.0.2");
            f.txtProxyPortNum.setText("9860");
            f.btnContinueFromProxySettings.doClick();
            f.btnContinueFromServiceType.doClick();
            f.txtMSRFormName.setText("MSRFORM");
            f.txtKeypadPropFile.setText("keymap.properties");
            f.btnSave.doClick();
        });

        // Checking the raw file text shows the entries reached disk, without going through the
        // registry.
        String xml = new String(Files.readAllBytes(registryFile.toPath()), "UTF-8");
        assertTrue(xml.contains("vf.Lane1.MSRService.mx8xx"));
        assertTrue(xml.contains("vf.Lane1.POSKeyboardService.mx8xx"));

        JposEntry msr = entry("vf.Lane1.MSRService.mx8xx");
        assertEquals("com.solralio.javapos.services.VFJposServiceInstanceFactory",
                     msr.getPropertyValue("serviceInstanceFactoryClass"));
        assertEquals("com.solralio.javapos.services.mx8xx.MSRService", msr.getPropertyValue("serviceClass"));
        assertEquals("com.solralio.javapos.devices.TCPIPDeviceManager", msr.getPropertyValue("PROTCLASSNAME"));
        assertEquals("127.0.0.1", msr.getPropertyValue("DEVIPADDRESS"));
        // The port is stored as an Integer, not as the text typed into the field.
        assertEquals(Integer.valueOf(9760), msr.getPropertyValue("DEVPORTNUMBER"));
        assertEquals("remote", msr.getPropertyValue("PROXYSTARTUP"));
        assertEquals("127.0.0.2", msr.getPropertyValue("PROXYIPADDRESS"));
        assertEquals(Integer.valueOf(9860), msr.getPropertyValue("PROXYPORTNUMBER"));
        assertEquals("MX8XX", msr.getPropertyValue("TERMTYPE"));
        assertEquals("MSRFORM", msr.getPropertyValue("MSRFORM"));
        assertEquals("keymap.properties", entry("vf.Lane1.POSKeyboardService.mx8xx").getPropertyValue("KEYMAPPROPS"));
        // The file started empty, so the two services chosen give exactly two entries.
        assertEquals(2, registry().getSize());
        // After a save, the configured device becomes selectable for editing.
        assertEquals("MX8XX", f.cboDeviceToEdit.getSelectedItem());
    }

    @Test
    public void continueWithoutConfigNameShowsError() throws Exception {
        CMainFrame f = openEditor();
        onEdt(() -> f.btnContinueFromMain.doClick());
        // Continuing without a name shows an error and leaves the main panel in place.
        assertEquals("Error: Please select or enter a config name", f.lblMainError.getText());
        assertTrue(f.jPanelMain.isVisible());
    }

    // ---- edit ----

    @Test
    public void editedEntryIsLoadedChangedAndSaved() throws Exception {
        // The first frame writes Lane1 to the file. A second, fresh frame then has to load it back
        // from there.
        newConfig("Lane1", "5000", openEditor());

        CMainFrame f = openEditor();
        onEdt(() -> {
            f.cboConfigName.setSelectedItem("Lane1");
            f.btnContinueFromMain.doClick();
            f.cboDeviceToEdit.setSelectedItem("MX8XX");
            f.btnEdit.doClick();
        });
        // Edit fills the wizard with the saved communication settings.
        assertTrue(f.chkTcpipComm.isSelected());
        assertEquals("5000", f.txtDevPort.getText());

        onEdt(() -> {
            f.txtDevPort.setText("5001");
            f.btnContinueFromCommSettings.doClick();
        });
        // Services saved earlier show up already checked.
        assertTrue(f.chkMSR.isSelected());
        assertTrue(f.chkKeypad.isSelected());

        onEdt(() -> {
            // Unchecking the keypad here means saving removes its entry.
            f.chkKeypad.doClick();
            f.btnContinueFromServiceType.doClick();
            f.txtMSRFormName.setText("FORM2");
            f.btnSave.doClick();
        });

        JposEntry msr = entry("vf.Lane1.MSRService.mx8xx");
        assertEquals(Integer.valueOf(5001), msr.getPropertyValue("DEVPORTNUMBER"));
        assertEquals("FORM2", msr.getPropertyValue("MSRFORM"));
        assertNull(registry().getJposEntry("vf.Lane1.POSKeyboardService.mx8xx"));
        // The edited device stays listed once for editing; nothing else moves there.
        assertEquals(1, f.cboDeviceToEdit.getItemCount());
        assertEquals("MX8XX", f.cboDeviceToEdit.getItemAt(0));
    }

    // ---- delete ----

    @Test
    public void deleteRemovesOnlyTheSelectedConfig() throws Exception {
        // Two configs with two services each give four entries, so after deleting Lane2 two must
        // remain.
        newConfig("Lane1", "5000", openEditor());
        newConfig("Lane2", "5002", openEditor());

        CMainFrame f = openEditor();
        onEdt(() -> f.cboConfigName.setSelectedItem("Lane2"));
        // The answering thread has to start before the click, because the click shows a modal
        // dialog and blocks inside invokeAndWait until that dialog is dismissed.
        answerDialog(null);   // the question closed: nothing is deleted
        onEdt(() -> f.btnDelete.doClick());
        // Reloading shows the file as it is on disk, not the registry held in memory.
        registry().load();
        assertNotNull(registry().getJposEntry("vf.Lane2.MSRService.mx8xx"));
        answerDialog("Yes");
        onEdt(() -> f.btnDelete.doClick());

        registry().load();
        assertNull(registry().getJposEntry("vf.Lane2.MSRService.mx8xx"));
        assertNotNull(registry().getJposEntry("vf.Lane1.MSRService.mx8xx"));
        assertEquals(2, registry().getSize());
        // Only Lane1 remains in the config list, and it becomes the selected one.
        assertEquals(1, f.cboConfigName.getItemCount());
        assertEquals("Lane1", f.cboConfigName.getSelectedItem());
    }

    // ---- start ----

    @Test
    public void hostedEditorClosesWithoutEndingTheProgram() throws Exception {
        // PropertyEditor creates its frame itself, so the frame is found by scanning for a showing
        // CMainFrame. If several are showing, the last one in the list wins.
        onEdt(() -> new PropertyEditor());
        CMainFrame f = null;
        for (Frame w : Frame.getFrames()) {
            if (w instanceof CMainFrame && w.isShowing()) {
                f = (CMainFrame) w;
            }
        }
        assertNotNull(f);
        CMainFrame hosted = f;
        // Tracking the frame means @After disposes it even if an assert fails.
        frames.add(hosted);
        assertFalse(hosted.m_bStandAloneMode);
        // A standalone editor would call System.exit here and end the test run.
        onEdt(() -> hosted.dispatchEvent(new WindowEvent(hosted, WindowEvent.WINDOW_CLOSING)));
        assertFalse(hosted.isShowing());
    }

    // ---- helpers ----

    /** New config with MX8XX over TCP/IP and the MSR and keypad services, through the wizard. */
    private void newConfig(String name, String devPort, CMainFrame f) throws Exception {
        // This follows the same path as the save test but without proxy settings or service
        // fields, and it leaves MSR and keyboard entries named after the config.
        onEdt(() -> {
            f.cboConfigName.setSelectedItem(name);
            f.btnContinueFromMain.doClick();
            f.cboDeviceToConfigure.setSelectedItem("MX8XX");
            f.btnContinueFromDevice.doClick();
            f.chkTcpipComm.doClick();
            f.txtDevIP.setText("127.0.0.1");
            f.txtDevPort.setText(devPort);
            f.btnContinueFromCommSettings.doClick();
            f.chkMSR.doClick();
            f.chkKeypad.doClick();
            f.btnContinueFromServiceType.doClick();
            f.btnSave.doClick();
        });
    }

    private CMainFrame openEditor() throws Exception {
        // The one-slot array lets the lambda hand the frame out. The frame is built and shown on
        // the EDT, as Swing requires.
        CMainFrame[] f = new CMainFrame[1];
        onEdt(() -> {
            f[0] = new CMainFrame(false);
            f[0].setVisible(true);
        });
        frames.add(f[0]);
        return f[0];
    }

    private static JposEntryRegistry registry() {
        return JposServiceLoader.getManager().getEntryRegistry();
    }

    private static JposEntry entry(String logicalName) {
        // Each lookup reloads first, so it sees what the editor just saved. The assertion message
        // is the logical name that was not found.
        registry().load();
        JposEntry e = registry().getJposEntry(logicalName);
        assertNotNull(logicalName, e);
        return e;
    }

    private static void onEdt(Runnable r) throws Exception {
        // This must be called from a thread other than the EDT. An exception thrown inside r comes
        // back wrapped in an InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks the named button of the next modal dialog, or closes it for null, from another thread. */
    private static void answerDialog(String button) {
        // The thread polls 100 times at 100 ms intervals, about ten seconds in all. If no dialog
        // shows up in that time, it ends without acting.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    // For null, the first showing dialog gets WINDOW_CLOSING, the same as the user
                    // closing it. The delete test expects this to delete nothing.
                    if (button == null && w instanceof JDialog && w.isShowing()) {
                        SwingUtilities.invokeLater(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
                        return;
                    }
                    JButton b = w instanceof JDialog && w.isShowing() ? find(w, button) : null;
                    if (b != null) {
                        // The click is posted with invokeLater because the modal dialog's loop
                        // keeps dispatching events on the EDT.
                        SwingUtilities.invokeLater(b::doClick);
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, a poll thread that finds no dialog does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static JButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            // The text must match exactly. A non-matching JButton is still searched as a
            // container.
            if (child instanceof JButton && text.equals(((JButton) child).getText())) {
                return (JButton) child;
            }
            if (child instanceof Container) {
                JButton b = find((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
