package com.solralio.javapos.propertyeditor;

/**
 * Starts the property editor. The constructor builds, validates and shows the frame; used from
 * another UI it opens the editor hosted, so closing it does not end that program.
 */
public class PropertyEditor {

    public PropertyEditor() {
        this(false);
    }

    PropertyEditor(boolean bStandAlone) {
        CMainFrame frame = new CMainFrame(bStandAlone);
        // Lays out the frame's components before it becomes visible, so it first appears fully
        // arranged.
        frame.validate();
        frame.setVisible(true);
    }

    /**
     * Standalone start: closing the editor ends the program.
     */
    public static void main(String[] args) {
        new PropertyEditor(true);
    }
}
