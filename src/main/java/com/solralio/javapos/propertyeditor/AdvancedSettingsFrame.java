/*
 * Shows advanced service settings read from the JavaPOS entry registry. The constructor loads the
 * registry, and initComponents creates every widget and then passes each registry entry to
 * loadConfigValues. That method copies properties into the fields for the entry's service type:
 * signature capture, keyboard, line display, forms or MSR. The getters hand out the widgets
 * themselves, so other code reads or changes what the frame shows through them.
 */
package com.solralio.javapos.propertyeditor;

import com.solralio.javapos.admin.PropertiesAdmin;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

public class AdvancedSettingsFrame extends javax.swing.JFrame {

            
    /**
     * Registry obtained from the JposServiceLoader manager; its entries are the only source of the
     * values shown in the fields.
     */
    JposEntryRegistry registry;        
    CMainFrame mframe=null;
    /** Creates new form AdvancedSettingsFrame */
    public AdvancedSettingsFrame(CMainFrame mainframe) {
        super("Advanced Settings");
        registry = JposServiceLoader.getManager().getEntryRegistry();
        // initComponents below enumerates the entries, so the load has to come first.
        registry.load();
        mframe=mainframe;
        // Widgets are created and filled in this one call, so the fields show the registry as it
        // was at construction; later registry changes reach them only if loadConfigValues is
        // called again.
        initComponents();
    }
    
     
    /**
     * Fills only the fields that belong to the entry's serviceType, matched without regard to
     * case. An entry without serviceType is skipped. Every
     * property value is cast to String, so a value stored under another type throws
     * ClassCastException. When several entries share a service type, the last one read sets the
     * shown values.
     */
    void loadConfigValues(JposEntry entry) {
        // A serviceType of a type other than String throws ClassCastException here, before any
        // field is touched.
        String ldsvctype = (String)entry.getPropertyValue("serviceType");
        if (ldsvctype == null)
            return;
               
        // Each service block is a separate if, tested against its own PropertiesAdmin constant, so
        // an entry fills only the fields of the blocks whose constant matches its serviceType.
        if ( ldsvctype.compareToIgnoreCase(PropertiesAdmin.SIGCAPSERVICE) == 0) {
            // Text values go into the fields as they are, unchecked: a StartTimeOut of "abc" is
            // shown as "abc".
            if (entry.hasPropertyWithName("StartTimeOut"))
                timeToWaitTB.setText((String)entry.getPropertyValue("StartTimeOut"));
            if(entry.hasPropertyWithName("DoneTimeOut"))
                timeAfterSignTF.setText((String)entry.getPropertyValue("DoneTimeOut"));
            if(entry.hasPropertyWithName("StartX"))
                startXTF.setText((String)entry.getPropertyValue("StartX"));
            if(entry.hasPropertyWithName("EndX"))
                endXTF.setText((String)entry.getPropertyValue("EndX"));
            if(entry.hasPropertyWithName("StartY"))
                startYTF.setText((String)entry.getPropertyValue("StartY"));
            if(entry.hasPropertyWithName("EndY"))
                endYTF.setText((String)entry.getPropertyValue("EndY"));
            // A checkbox is set only when the value is exactly "1"; "0", "true" or any other value
            // leaves it as it was. So once one entry sets a checkbox, a later entry with "0" does
            // not clear it, while text fields are overwritten by each later entry.
            if(entry.hasPropertyWithName("ClearAreaFlag"))
                if(((String)entry.getPropertyValue("ClearAreaFlag")).equals("1"))
                    clearAreaFlagCB.setSelected(true);
            if(entry.hasPropertyWithName("SigResolution"))
                resolutionTF.setText((String)entry.getPropertyValue("SigResolution"));
            if(entry.hasPropertyWithName("DisplayMode"))
                if(((String)entry.getPropertyValue("DisplayMode")).equals("1"))
                    displayModeCB.setSelected(true);
            if(entry.hasPropertyWithName("Endian"))
                if(((String)entry.getPropertyValue("Endian")).equals("1"))
                    bigEndianCB.setSelected(true);
            // The value is also printed to standard output before it is shown.
            if(entry.hasPropertyWithName("SaveMode")){
                System.out.println("Save Mode"+(String)entry.getPropertyValue("SaveMode"));
                saveMode.setText((String)entry.getPropertyValue("SaveMode")); 
            }                
        }

        // KBFORMLOCK follows the same "1"-only rule as the signature-capture checkboxes.
        if ( ldsvctype.compareToIgnoreCase(PropertiesAdmin.KEYBOARDSERVICE) == 0) {
            if(entry.hasPropertyWithName("KBFORMLOCK"))
                if(((String)entry.getPropertyValue("KBFORMLOCK")).equals("1"))
                    kbFormLockCB.setSelected(true);            
        }
        
        // ColorOptions is also read in the forms block below; the serviceType decides whether it
        // lands in ldcolorOptionsTF or frmColorOptionsTF.
        if ( ldsvctype.compareToIgnoreCase(PropertiesAdmin.DISPLAYSERVICE) == 0) {
            if(entry.hasPropertyWithName("ColorOptions"))
                ldcolorOptionsTF.setText((String)entry.getPropertyValue("ColorOptions"));            
            if(entry.hasPropertyWithName("DeviceWindows"))
                ldMaxWindows.setText((String)entry.getPropertyValue("DeviceWindows"));            
            if(entry.hasPropertyWithName("FontName"))
                ldFontNameTF.setText((String)entry.getPropertyValue("FontName"));            
            if(entry.hasPropertyWithName("FontSizeList"))
                ldFontSizeListTF.setText((String)entry.getPropertyValue("FontSizeList"));            
            if(entry.hasPropertyWithName("ScreenModeList"))
                    ldScreenModeList.setText((String)entry.getPropertyValue("ScreenModeList"));            
            if(entry.hasPropertyWithName("XDTXOptions"))
                    ldXDTXOptionsTB.setText((String)entry.getPropertyValue("XDTXOptions"));            
        }
        
        if ( ldsvctype.compareToIgnoreCase(PropertiesAdmin.VFFORMSERVICE) == 0) {
            if(entry.hasPropertyWithName("ColorOptions"))
                frmColorOptionsTF.setText( (String)entry.getPropertyValue("ColorOptions"));
            if(entry.hasPropertyWithName("SCREENSHOT"))
                frmScrshotFNameTF.setText( (String)entry.getPropertyValue("SCREENSHOT"));
        }
        
        // msrEventComb is not editable, so setSelectedItem with a value other than "ERROREVENT" or
        // "DATAEVENT" leaves the current selection unchanged.
        if ( ldsvctype.compareToIgnoreCase(PropertiesAdmin.MSRSERVICE) == 0) {
            if(entry.hasPropertyWithName("MSRERROR") && entry.hasPropertyWithName("MSRERROR"))
               msrEventComb.setSelectedItem( (String)entry.getPropertyValue("MSRERROR"));
        }      
    }
    
    
    
    /**
     * Every widget field is created before the registry loop, because loadConfigValues calls
     * setText and setSelected on them and would throw NullPointerException on one still null.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel2 = new javax.swing.JPanel();
        jPanel6 = new javax.swing.JPanel();
        jLabel25 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        startXTF = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        startYTF = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        endXTF = new javax.swing.JTextField();
        endYTF = new javax.swing.JTextField();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel8 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        timeToWaitTB = new javax.swing.JTextField();
        jLabel11 = new javax.swing.JLabel();
        timeAfterSignTF = new javax.swing.JTextField();
        jLabel13 = new javax.swing.JLabel();
        resolutionTF = new javax.swing.JTextField();
        jLabel14 = new javax.swing.JLabel();
        saveMode = new javax.swing.JTextField();
        displayModeCB = new javax.swing.JCheckBox();
        bigEndianCB = new javax.swing.JCheckBox();
        fileSaveFlashCB = new javax.swing.JCheckBox();
        clearAreaFlagCB = new javax.swing.JCheckBox();
        jPanel3 = new javax.swing.JPanel();
        jLabel16 = new javax.swing.JLabel();
        kbFormLockCB = new javax.swing.JCheckBox();
        jPanel4 = new javax.swing.JPanel();
        jLabel18 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        ldcolorOptionsTF = new javax.swing.JTextField();
        jLabel12 = new javax.swing.JLabel();
        jLabel15 = new javax.swing.JLabel();
        ldFontNameTF = new javax.swing.JTextField();
        jLabel19 = new javax.swing.JLabel();
        ldFontSizeListTF = new javax.swing.JTextField();
        jLabel20 = new javax.swing.JLabel();
        ldScreenModeList = new javax.swing.JTextField();
        jLabel21 = new javax.swing.JLabel();
        ldXDTXOptionsTB = new javax.swing.JTextField();
        ldXDTXRespCB = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();
        ldMaxWindows = new javax.swing.JTextField();
        jPanel5 = new javax.swing.JPanel();
        jLabel22 = new javax.swing.JLabel();
        jLabel23 = new javax.swing.JLabel();
        jLabel24 = new javax.swing.JLabel();
        // the MSR services fire a data event for a bad read only with DATAEVENT, else an error event
        msrEventComb = new javax.swing.JComboBox(new String[] {"ERROREVENT", "DATAEVENT"});
        jPanel7 = new javax.swing.JPanel();
        jLabel26 = new javax.swing.JLabel();
        jLabel27 = new javax.swing.JLabel();
        frmColorOptionsTF = new javax.swing.JTextField();
        jLabel28 = new javax.swing.JLabel();
        frmScrshotFNameTF = new javax.swing.JTextField();
        // A second wait field, separate from timeToWaitTB; loadConfigValues fills only
        // timeToWaitTB.
        timeToWaitTF = new javax.swing.JTextField();
        backButton = new javax.swing.JButton();

        /////////Loading config values from the JavaPOS entry registry /////
        
        java.util.Enumeration t = registry.getEntries();
        // Entries are visited in the order getEntries returns them. Example: two signature-capture
        // entries with StartX "10" and then "20" leave startXTF showing "20".
        while (t.hasMoreElements()) {
            JposEntry entry = (JposEntry) t.nextElement();        
            loadConfigValues(entry);
        }          
        


    }//GEN-END:initComponents

    private void startXTFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_startXTFActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_startXTFActionPerformed

    private void displayModeCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_displayModeCBActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_displayModeCBActionPerformed

    private void kbFormLockCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_kbFormLockCBActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_kbFormLockCBActionPerformed

    private void ldcolorOptionsTFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ldcolorOptionsTFActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_ldcolorOptionsTFActionPerformed

    private void ldXDTXRespCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ldXDTXRespCBActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_ldXDTXRespCBActionPerformed

    private void frmColorOptionsTFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_frmColorOptionsTFActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_frmColorOptionsTFActionPerformed

    private void timeToWaitTBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_timeToWaitTBActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_timeToWaitTBActionPerformed

    private void clearAreaFlagCBActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_clearAreaFlagCBActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_clearAreaFlagCBActionPerformed

    private void msrEventCombActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_msrEventCombActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_msrEventCombActionPerformed

    private void ldFontSizeListTFActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_ldFontSizeListTFActionPerformed
        // Add your handling code here:
    }//GEN-LAST:event_ldFontSizeListTFActionPerformed
    
    
       /**
        * The getters return the widgets themselves, not copies of their values, so text or a
        * selection set through them appears in this frame at once.
        */
       public javax.swing.JCheckBox getBigEndianCB() {
        return bigEndianCB;
    }

   public javax.swing.JCheckBox getClearAreaFlagCB() {
        return clearAreaFlagCB;
    }


   public javax.swing.JCheckBox getDisplayModeCB() {
        return displayModeCB;
    }


   public javax.swing.JTextField getEndXTF() {
        return endXTF;
    }


    public javax.swing.JTextField getEndYTF() {
        return endYTF;
    }


    /**
     * loadConfigValues never sets this checkbox, so it starts unselected whatever the registry
     * holds.
     */
    public javax.swing.JCheckBox getFileSaveFlashCB() {
        return fileSaveFlashCB;
    }


    public javax.swing.JTextField getFrmColorOptionsTF() {
        return frmColorOptionsTF;
    }

 
    public javax.swing.JTextField getFrmScrshotFNameTF() {
        return frmScrshotFNameTF;
    }


    public javax.swing.JCheckBox getKbFormLockCB() {
        return kbFormLockCB;
    }

   
    public javax.swing.JTextField getLdcolorOptionsTF() {
        return ldcolorOptionsTF;
    }

 
    public javax.swing.JTextField getLdFontNameTF() {
        return ldFontNameTF;
    }
   
 
    public javax.swing.JTextField getLdFontSizeListTF() {
        return ldFontSizeListTF;
    }
   

 
    public javax.swing.JTextField getLdMaxWindows() {
        return ldMaxWindows;
    }
   

 
    public javax.swing.JTextField getLdScreenModeList() {
        return ldScreenModeList;
    }
    

 
    public javax.swing.JTextField getLdXDTXOptionsTB() {
        return ldXDTXOptionsTB;
    }
    

    /**
     * Like fileSaveFlashCB, this checkbox is created but never filled from the registry.
     */
    public javax.swing.JCheckBox getLdXDTXRespCB() {
        return ldXDTXRespCB;
    }
    
  
    /**
     * The items are fixed at "ERROREVENT" and "DATAEVENT", and the first stays selected until an
     * MSR entry with MSRERROR selects another.
     */
    public javax.swing.JComboBox getMsrEventComb() {
        return msrEventComb;
    }
    

   
    public javax.swing.JTextField getResolutionTF() {
        return resolutionTF;
    }
   
    public javax.swing.JTextField getSaveMode() {
        return saveMode;
    }
   
    public javax.swing.JTextField getStartXTF() {
        return startXTF;
    }
    
    public javax.swing.JTextField getStartYTF() {
        return startYTF;
    }

    public javax.swing.JTextField getTimeAfterSignTF() {
        return timeAfterSignTF;
    }

    /**
     * Returns the field filled from the StartTimeOut property in the signature-capture block.
     */
    public javax.swing.JTextField getTimeToWaitTB() {
        return timeToWaitTB;
    }
    
    
    /**
     * loadConfigValues never fills this field; the registry's StartTimeOut value is in the field
     * returned by getTimeToWaitTB.
     */
    public javax.swing.JTextField getTimeToWaitTF() {
        return timeToWaitTF;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox bigEndianCB;
    /**
     * The checkbox fields start unselected, and loadConfigValues only ever selects them, never
     * clears them.
     */
    private javax.swing.JCheckBox clearAreaFlagCB;
    private javax.swing.JCheckBox displayModeCB;
    private javax.swing.JTextField endXTF;
    private javax.swing.JTextField endYTF;
    private javax.swing.JCheckBox fileSaveFlashCB;
    private javax.swing.JTextField frmColorOptionsTF;
    private javax.swing.JTextField frmScrshotFNameTF;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel13;
    private javax.swing.JLabel jLabel14;
    private javax.swing.JLabel jLabel15;
    private javax.swing.JLabel jLabel16;
    private javax.swing.JLabel jLabel18;
    private javax.swing.JLabel jLabel19;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel20;
    private javax.swing.JLabel jLabel21;
    private javax.swing.JLabel jLabel22;
    private javax.swing.JLabel jLabel23;
    private javax.swing.JLabel jLabel24;
    private javax.swing.JLabel jLabel25;
    private javax.swing.JLabel jLabel26;
    private javax.swing.JLabel jLabel27;
    private javax.swing.JLabel jLabel28;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JPanel jPanel7;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JCheckBox kbFormLockCB;
    private javax.swing.JTextField ldFontNameTF;
    private javax.swing.JTextField ldFontSizeListTF;
    private javax.swing.JTextField ldScreenModeList;
    private javax.swing.JTextField ldXDTXOptionsTB;
    private javax.swing.JCheckBox ldXDTXRespCB;
    private javax.swing.JTextField ldcolorOptionsTF;
    private javax.swing.JTextField resolutionTF;
    /**
     * Filled from SaveMode, the one signature-capture value that is also printed to standard
     * output.
     */
    private javax.swing.JTextField saveMode;
    private javax.swing.JTextField startXTF;
    private javax.swing.JTextField startYTF;
    private javax.swing.JTextField timeAfterSignTF;
    private javax.swing.JTextField timeToWaitTF;
    private javax.swing.JTextField ldMaxWindows;
    /**
     * Target of StartTimeOut in the signature-capture block.
     */
    private javax.swing.JTextField timeToWaitTB;
    /**
     * Non-editable combo holding the MSR event choice, limited to the two items given in
     * initComponents.
     */
    private javax.swing.JComboBox msrEventComb;
    private javax.swing.JButton backButton;
    // End of variables declaration//GEN-END:variables
    
}
