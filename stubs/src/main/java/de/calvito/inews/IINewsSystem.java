/*
 * Stand-in for the iNEWS access library, which can't be had here: a newsroom system whose
 * queues are folders below the system's folder.
 */
package de.calvito.inews;

import de.calvito.inews.queue.IQueue;
import de.calvito.inews.queue.QueueIOException;

public interface IINewsSystem {
	String getName();

	/** 1 while the system is online, else 0. */
	int getSystemState();

	void addINewsListener(INewsListener listener);

	IQueue getQueue(String queue) throws INewsStateException, QueueIOException;
}
