/*
 * Prints the name of every port the javax.comm driver reports, labelled serial, parallel or other
 * by its port type.
 */
package com.solralio.util;

import java.util.Enumeration;

import javax.comm.CommPortIdentifier;

/**
 * Lists the available communication ports.
 */
public class ListPorts {
    static Enumeration portList;
    static CommPortIdentifier portId;

    public static void main(String[] args) {
        portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            String port = portId.getName();
            // Each identifier is classified by its integer port type; any type other than the
            // serial and parallel constants falls through to the final branch.
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                System.out.println("Serial port = " + port);
            } else if (portId.getPortType() == CommPortIdentifier.PORT_PARALLEL) {
                System.out.println("Parallel port: " + port);
            } else {
                System.out.println("Other port: " + port);
            }
        }
    }
}
