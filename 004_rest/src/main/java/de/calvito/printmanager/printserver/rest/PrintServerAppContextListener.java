/*
 * Creates the PrintServer instance through getInstance as soon as the servlet context starts, so
 * it exists before the first request arrives; context shutdown does nothing.
 */
package de.calvito.printmanager.printserver.rest;

import de.calvito.printmanager.printserver.PrintServer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class PrintServerAppContextListener implements ServletContextListener {
	
	@Override
	public void contextDestroyed(ServletContextEvent event) {}

	  @Override
	  public void contextInitialized(ServletContextEvent event) {
		  //PrintServer singleton is instantiated
       PrintServer.getInstance();
	  }
}
