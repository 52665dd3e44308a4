package com.solralio.javapos;

/**
 * This class returns the Java POS version.
 */
final public class Version {
    /**
     * This is the only source of the version text, and both main and getVersionString read it.
     */
    private static final String VF_JAVAPOS_VERSION_STRING = "2.35b";
    /**
        Prints the VFJavapos version
    */
    public static void main(String args[]) {
        // Prints the product name followed by the version, for example "... version 2.35b".
        System.out.println("SolraLio JavaPOS version " + VF_JAVAPOS_VERSION_STRING);
    }

    /**
        Returns VFJavapos version as a String
     */
    public static String getVersionString() {
        return (VF_JAVAPOS_VERSION_STRING);
    }
}
