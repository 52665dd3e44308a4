package com.solralio.httpserver.servlet;

import java.io.InputStream;

/**
 * The body of a request, as the server hands it to a servlet.
 */
public abstract class ServletInputStream extends InputStream
{
}
