package de.calvito.printmanager.printclient;

import de.calvito.printmanager.printclient.messages.Messages;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Use this class if you have to print into one printing system by using redundant PrintServers.
 * This decorator chooses the first ONLINE PrintServer and uses it for all incoming requests.
 * As long as a PrintServer is not ONLINE again, this decorator will always choose from all available PrintServers
 * the first ONLINE PrintServer.
 * 
 */
public class RedundantPrintServer implements PrintServer {

	/**
	 * The array order sets preference: the first ONLINE server reporting the system ONLINE becomes
	 * the delegate.
	 */
	private PrintServer[] delegates;
	private PrintServer delegate;
	private String systemID;
	// remember failed print servers together with the cause
	private Map<PrintServer, Throwable> dirty;
	boolean systemIsKnown = false;
	
	Logger logger = Logger.getLogger(RedundantPrintServer.class.getCanonicalName());
	
	public RedundantPrintServer (PrintServer[] printServers, String systemID) throws PrintClientException, PrintServerException, UnknownSystemException {
		delegates = printServers;
		this.systemID = systemID;
		// A delegate is chosen eagerly, so construction throws when no server is usable.
		dirty = new Hashtable<PrintServer, Throwable>();
		delegate = getPrintServer();
	}

	@Override
	public List<PrintStyle> getPrintStyles(Request request) throws PrintServerException {
		// The dirty set is reset on every call, so servers that failed earlier get another chance.
		// Within the loop, each failing delegate is marked dirty and another is chosen until one
		// answers or getDelegate throws.
		cleanDirty();
		while (true) {
			try {
				return getDelegate().getPrintStyles(request);
			}
			catch (PrintClientException e) {
				throw new PrintServerException(e.getMessage(), e);
			}
			catch (PrintServerException e) {
				setAsDirty(delegate, e);
			}
		}
	}

	@Override
	public SystemState getSystemState(String systemID) throws PrintServerException, UnknownSystemException {
		cleanDirty();
		while (true) {
			try {
				return getDelegate().getSystemState(systemID);
			}
			catch (PrintClientException e) {
				throw new PrintServerException(e.getMessage(), e);
			}
			catch (PrintServerException e) {
				setAsDirty(delegate, e);
			}
		}
	}

	@Override
	public List<RequestType> getTypes(Request request) throws PrintServerException {
		cleanDirty();
		while (true) {
			try {
				return getDelegate().getTypes(request);
			}
			catch (PrintClientException e) {
				throw new PrintServerException(e.getMessage(), e);
			}
			catch (PrintServerException e) {
				setAsDirty(delegate, e);
			}
		}
	}

	@Override
	public List<String> getSystemIDs() throws PrintServerException {
		List<String> s = new ArrayList<String>();
		s.add(systemID);
		return s;
	}

	@Override
	public PrintServerState getPrintServerState() throws PrintServerException {
		cleanDirty();
		while (true) {
			try {
				return getDelegate().getPrintServerState();
			}
			catch (PrintClientException e) {
				throw new PrintServerException(e.getMessage(), e);
			}
			catch (PrintServerException e) {
				setAsDirty(delegate, e);
			}
		}
	}

	@Override
	public Response sendRequest(Request request) throws PrintServerException {
		cleanDirty();
		while (true) {
			try {
				return getDelegate().sendRequest(request);
			}
			catch (PrintClientException e) {
				throw new PrintServerException(e.getMessage(), e);
			}
			catch (PrintServerException e) {
				setAsDirty(delegate, e);
			}
		}
	}
	
	/**
	 * On PrintServerException this retries recursively. Every such exception marks at least one
	 * more server dirty, so once all are dirty getPrintServer throws PrintClientException instead.
	 */
	PrintServer getDelegate () throws PrintClientException {
		if (delegate == null) {
			try {
				delegate = getPrintServer();
			}
			catch (PrintServerException e) {
				delegate = null;
				delegate = getDelegate();
			}
			catch (UnknownSystemException e) {
				throw new PrintClientException (Messages.getString("RedundantPrintServer.0") + systemID); //$NON-NLS-1$
			}
		}
		return delegate;
	}
	
	/**
	 * Clearing delegate forces getDelegate to choose again, skipping dirty servers.
	 */
	void setAsDirty(PrintServer p, Throwable cause) {
		if (dirty == null)
			dirty = new Hashtable<PrintServer, Throwable>();
		dirty.put(p, cause);
		delegate = null;
	}
	
	void cleanDirty () {
		dirty = new Hashtable<PrintServer, Throwable>();
	}

	public PrintServer getPrintServer () throws PrintClientException, PrintServerException, UnknownSystemException {
		PrintServer result = null;
		// failing printServers are marked as dirty: break up with the first ONLINE PrintServer
		boolean printserverIsOnline = false;
		boolean printServerError = false;
		systemIsKnown = false;
		// Dirty servers are skipped. An UnknownSystemException from one server just moves on to
		// the next.
		for (PrintServer p: delegates) {
			if (!dirty.containsKey(p)) {
				try {
					if (p.getPrintServerState() == PrintServerState.ONLINE) {
						printserverIsOnline = true;
						SystemState state = p.getSystemState(systemID);
						// A server that answers, ONLINE or OFFLINE, knows the system.
						systemIsKnown = true;
						if (state == SystemState.ONLINE) {
							result = p;
							break;
						}
					}
				} catch (PrintServerException e) {
					logger.error(Messages.getString("RedundantPrintServer.1") + systemID, e); //$NON-NLS-1$
					printServerError = true;
					setAsDirty(p, e);
				}
				catch (UnknownSystemException e) {
				}
			}
		}
		// If some servers failed but others were left unchecked, PrintServerException lets the
		// caller retry. Otherwise a PrintClientException or UnknownSystemException explains why
		// nothing was found.
		if (result == null) {
			//at least one PrintServer was not reachable
			if (printServerError && dirty.size() < delegates.length) {
				// we were not able to check all printServers since their integrity could not be determined.
				throw new PrintServerException (Messages.getString("RedundantPrintServer.2") + systemID + Messages.getString("RedundantPrintServer.3")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			else {
				if (dirty.size() == 0 && !printserverIsOnline) {
					throw new PrintClientException (Messages.getString("RedundantPrintServer.4") + systemID); //$NON-NLS-1$
				}
				if (dirty.size() == 0 && !systemIsKnown) {
					throw new UnknownSystemException(Messages.getString("RedundantPrintServer.5") + systemID); //$NON-NLS-1$
				}
				else {
					if (dirty.size() != 0) {
					// one or more PrintServer threw an exception
						String message = Messages.getString("RedundantPrintServer.6"); //$NON-NLS-1$
						for (Map.Entry<PrintServer, Throwable> entry: dirty.entrySet()) {
							message += "\n"+entry.getKey().toString() + ": " + entry.getValue().getMessage() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
						}
						throw new PrintClientException(message);
					}
					else {
						// no PrintServer went OFFLINE or DOWN, but however no ONLINE PrintServer has been found
						// -> check status of Printsystem
						throw new PrintClientException (Messages.getString("RedundantPrintServer.10") + systemID); //$NON-NLS-1$
					}
				}
			}
		}
		return result;
	}
}
