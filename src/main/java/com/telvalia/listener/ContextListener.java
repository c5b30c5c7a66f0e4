/*
 * Stores the ServletContext in a static field at web application startup so that code without a
 * request can reach it through getContext.
 */
package com.telvalia.listener;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener
{

	/**
	 * Null until contextInitialized runs; contextDestroyed leaves it set.
	 */
	private static ServletContext context;
	@Override
	public void contextDestroyed(ServletContextEvent arg0)
	{
	}

	@Override
	public void contextInitialized(ServletContextEvent arg0)
	{
		context = arg0.getServletContext();
	}
	
	public static ServletContext getContext()
	{
		return context;
	}

}
