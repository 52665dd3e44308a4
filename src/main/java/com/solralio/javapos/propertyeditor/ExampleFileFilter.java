package com.solralio.javapos.propertyeditor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files with one of its extensions, ignoring
 * case.
 */
public class ExampleFileFilter extends FileFilter {

    /**
     * An empty list accepts directories only. Duplicate extensions do no harm, because the first
     * match returns.
     */
    private final List<String> extensions = new ArrayList<String>();
    private String description = "";

    public ExampleFileFilter() {
    }

    /**
     * Takes the extension without the dot, for example "properties".
     */
    public void addExtension(String extension) {
        extensions.add(extension);
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName();
        // Only the text after the last dot is compared, so "a.tar.gz" is tested as "gz" and
        // ".profile" as "profile".
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String ext = name.substring(dot + 1);
        for (String known : extensions) {
            if (known.equalsIgnoreCase(ext)) {
                return true;
            }
        }
        return false;
    }

    public String getDescription() {
        return description;
    }
}
