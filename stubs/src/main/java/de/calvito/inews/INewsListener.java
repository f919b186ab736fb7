/*
 * Stand-in for the iNEWS access library, which can't be had here.
 */
package de.calvito.inews;

public interface INewsListener {
	void stateChanged(IINewsSystem system, int state);
}
