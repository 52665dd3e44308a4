/*
 * Prints the local host's IP address and host name, each resolved by a fresh lookup in an inner
 * helper wrapping InetAddress.
 */
package com.solralio.util;

/**
 * Get the local host's IP address and host name.
 * 
 * @see java.net.InetAddress
 * @see java.net.UnknownHostException
 *
 */
public class Hosts {
    
    public void dumpAddresses() {
    	IP ip = new IP();
   		System.out.println( "IP address: " + (new IP()).getIP());
   		System.out.println( "Host name: " + (new IP()).getHN());
    }
    
    public static void main(String[] args) {
      (new Hosts()).dumpAddresses();
    }
    
    /**
     * Non-static, so it is built from a Hosts instance, as in dumpAddresses.
     */
    class IP {
        /**
         * Stays null if the lookup fails; the getters then throw NullPointerException.
         */
        java.net.InetAddress address = null;
        
        public IP() {
            try {
                address = java.net.InetAddress.getLocalHost();
            } catch (java.net.UnknownHostException uhe) {
                uhe.printStackTrace();
            }
        }
        
        public String getIP() {
            return address.getHostAddress();
        }
        
        public String getHN() {
            return address.getHostName();
        }
    }
}
