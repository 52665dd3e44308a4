package com.solralio.httpserver.servlet;

/**
 * Thrown by a servlet that cannot handle a request.
 */
public class ServletException extends Exception
{
}
