/*
 * Declares an empty package-private class with no fields, constructors or methods.
 */
package com.solralio.javapos.services.sc5000;

class MSRService$1 {}
