/*
 * Runs as a single process-wide instance that checks the license, prepares the XSLT factory and
 * stylesheet manager, and configures INewsBuilder from inewsconf.xml in the print server home. It
 * records each configured system as ONLINE or OFFLINE and registers itself as a listener, so
 * stateChanged keeps that map current. A daemon timer re-checks the license every hour. Each print
 * request passes a license gate and then goes to a new PrintJob that shares this instance's
 * TransletManager and TransformerFactory.
 */
package de.calvito.printmanager.printserver;

import de.calvito.inews.IINewsSystem;
import de.calvito.inews.INewsBuilder;
import de.calvito.inews.INewsListener;
import de.calvito.printmanager.server.license.License;
import de.calvito.printmanager.server.license.NoLicenseRequestChecker;

import calvito.printmanager.server.TransletManager;
import calvito.printmanager.server.configuration.HomeConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.transform.TransformerFactory;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

public class PrintServer implements INewsListener{
	
	public static enum SYSTEM_STATE {ONLINE,OFFLINE};
	String inewsConfigFileName = "inewsconf.xml";
	Logger logger = Logger.getLogger(PrintServer.class.getCanonicalName());
	
	TransletManager transletManager;
	TransformerFactory tFactory;
	/**
	 * Hashtable synchronizes each call, so puts from state callbacks and reads from callers do not
	 * corrupt the map.
	 */
	Map<String,SYSTEM_STATE> systemStates = new Hashtable<String, PrintServer.SYSTEM_STATE>();
	
	private static PrintServer singleton;
	/**
	 * volatile because the timer thread writes this flag while request threads read it in print.
	 */
	private volatile boolean licenseIsValid = false;
	
	/**
	 * The license is checked first, so the flag is set before any request can arrive; the system
	 * states are filled only after the builder has been configured.
	 */
	private PrintServer() {
		License.removeLicense();
		licenseIsValid = License.isValid();
		if(!licenseIsValid) {
			logger.error("License is not installed. PrintServer funcionality will be limited.");
		}
		else {
			logger.info(License.expirationString());
		}
		initLicenseCheck();
		
		String baseDir = HomeConfiguration.getInstance().getPrintServerHome()+"stylesheets";
		tFactory = TransformerFactory.newInstance();
		transletManager = new TransletManager(baseDir,null,tFactory,0);

		String conf = HomeConfiguration.getInstance().getPrintServerHome() + inewsConfigFileName;
		File iNEWSConfigFile = new File(conf);
		// When the file is missing or cannot be parsed, only an error is logged, and startup goes
		// on without configured systems.
		if(iNEWSConfigFile.exists()) {
			try {
				INewsBuilder builder = INewsBuilder.getInstance();
				builder.configure(iNEWSConfigFile);
			} catch (ConfigurationException e) {
				logger.error(e.getMessage(),e);
			}
		}
		else {
			logger.error("iNEWS configuration file could not be found: " + conf);
		}
		updateSystemStatus();
		
		INewsBuilder builder = INewsBuilder.getInstance();
		if(builder.isConfigured()) {
			List<IINewsSystem> systemList = builder.getINewsSystems();
			for(IINewsSystem system : systemList) {
				system.addINewsListener(this);
			}
		}
	}
	
	/**
	 * Creates the instance on the first call, which runs the whole constructor setup; later calls
	 * return that same object.
	 */
	public static PrintServer getInstance() {
		if(singleton==null) {
			singleton = new PrintServer();
		}
		return singleton;
	}
	
	protected void updateSystemStatus() {
		INewsBuilder builder = INewsBuilder.getInstance();
		
		if(builder.isConfigured()) {
			List<IINewsSystem> systemList = builder.getINewsSystems();
			for(IINewsSystem system : systemList) {
				// A system state of 1 maps to ONLINE, and every other value maps to OFFLINE.
				systemStates.put(system.getName(),system.getSystemState()==1?SYSTEM_STATE.ONLINE:SYSTEM_STATE.OFFLINE);
			}
		}
	}

	/**
	 * Returns the live map, so callers see later state changes.
	 */
	public Map<String,SYSTEM_STATE> getSystemStates() {
		return systemStates;
	}
	
	/**
	 * 
	 * @return content of iNewsSystems.txt
	 * @throws PrintServerException
	 */
	public String getPrintStyles() throws PrintServerException {
		String name = HomeConfiguration.getInstance().getPrintServerHome() + "iNewsSystems.txt";
		
	    File f = new File(name);
	    // FileReader decodes with the platform default charset, reading 2048 characters at a time
	    // until read returns -1.
	    StringBuffer buffer = new StringBuffer();
	    FileReader fr = null;
		try {
			fr = new FileReader(f);
		    char[] cbuf = new char[2048];
		    int i;
		    while((i=fr.read(cbuf))>0) {
		    	buffer.append(cbuf, 0, i);
		    }
		} catch (FileNotFoundException e) {
			throw new PrintServerException("Could not find PrintStyles configuration file: " + name);
		} catch (IOException e) {
			throw new PrintServerException("An exception occured while readeing the PrintStyles configuration file: " + name);
		}
		finally {
			// The reader is closed even when reading fails, and an error while closing is ignored.
			if(fr!=null) {
				try {
					fr.close();
				} catch (IOException e) {
					//don't care
				}
			}
		}
				
		return buffer.toString();
	}
	
	public List<ResponseAttachment> print(PrintRequest request) throws PrintServerException {
		
		// Without a valid license, NoLicenseRequestChecker decides whether this request may still
		// run.
		if(!licenseIsValid && !NoLicenseRequestChecker.checkRequest(request)) {
			throw new PrintServerException("This PrintServer has no valid license installed.");
		}
		
		return new PrintJob(transletManager, tFactory).print(request);
	}
	
	private void initLicenseCheck() {
		
		/**
		 * Every hour, the license gets a check-up.
		 * The first check runs after 10 minutes.
		 */
		Timer t = new Timer("L",true);
		// The second Timer argument makes its thread a daemon, so the hourly check does not keep
		// the JVM alive on its own.
		TimerTask tt = new TimerTask() {
			
			@Override
			public void run() {
				License.removeLicense();
				licenseIsValid = License.isValid();
			}
		};
		
		t.scheduleAtFixedRate(tt, 600000l, 3600000l);
	}

	@Override
	public void stateChanged(IINewsSystem system, int state) {
		// Same mapping as updateSystemStatus: 1 means ONLINE, and any other state means OFFLINE.
		systemStates.put(system.getName(),state==1?SYSTEM_STATE.ONLINE:SYSTEM_STATE.OFFLINE);
	}
}
