/*
 * Declares an empty package-private class, which has no fields, constructors or methods.
 */
package com.solralio.javapos.services.mx8xx;

class POSKeyboardService$1
{
} // POSKeyboardService$1
