package de.calvito.printmanager.printclient.view;

import de.calvito.printmanager.printclient.PrintClientException;
import de.calvito.printmanager.printclient.PrintServerException;
import de.calvito.printmanager.printclient.UnknownSystemException;
import de.calvito.printmanager.printclient.model.INewsPrintServerModel;
import de.calvito.printmanager.printclient.model.PrintServerModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;

/**
 * Takes what an iNEWS window drops through INewsTransfer into the model: the location
 * "[system]queue" and, one a line after it, the ids of the selected stories; a drop without a
 * location holds story ids only. It keeps the window's queue field and print styles in step with
 * the model, whoever changes it.
 */
public class INewsDropTargetListener extends DropTargetAdapter implements PropertyChangeListener {
	private PrintClientGUI gui;
	private INewsPrintServerModel iNewsPrintServerModel;

	public INewsDropTargetListener(PrintClientGUI gui) {
		this.gui = gui;
	}

	@Override
	public void drop(DropTargetEvent event) {
		if (!(event.data instanceof String)) {
			return;
		}
		String[] lines = ((String) event.data).trim().split("\\s*[\\r\\n]+\\s*");
		int first = 0;
		int pos = lines[0].indexOf(']');
		try {
			if (lines[0].startsWith("[") && pos > 0) {
				iNewsPrintServerModel.setSystemName(lines[0].substring(1, pos));
				iNewsPrintServerModel.setQueue(lines[0].substring(pos + 1).trim());
				first = 1;
			}
		} catch (PrintServerException | UnknownSystemException | PrintClientException e) {
			gui.setExceptionMessage(e);
			return;
		}
		String[] stories = Arrays.copyOfRange(lines, first, lines.length);
		iNewsPrintServerModel.setStories(stories.length > 0 ? stories : null);
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		String name = event.getPropertyName();
		gui.setQueue(iNewsPrintServerModel.getSystemName(), iNewsPrintServerModel.getQueue(), iNewsPrintServerModel.getStories());
		if (name.equals(PrintServerModel.BoundedProperties.printServer.toString())
				|| name.equals(PrintServerModel.BoundedProperties.systemName.toString())
				|| name.equals(INewsPrintServerModel.BoundedProperties.queue.toString())) {
			try {
				gui.setAvailablePrintStyles(iNewsPrintServerModel.getAvailablePrintStyles());
			} catch (PrintServerException e) {
				gui.setExceptionMessage(e);
			}
		}
	}

	void setiNewsPrintServerModel(INewsPrintServerModel iNewsPrintServerModel) {
		if (this.iNewsPrintServerModel != null) {
			this.iNewsPrintServerModel.removePropertyChangeListener(this);
		}
		this.iNewsPrintServerModel = iNewsPrintServerModel;
		iNewsPrintServerModel.addPropertyChangeListener(this);
	}
}
