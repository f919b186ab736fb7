/*
 * Page entry point that places four widgets into host-page containers, then fires three
 * independent RPCs whose callbacks fill them. Every failure writes its message to the one shared
 * error label, so the last failure to arrive is the one shown.
 */
package de.calvito.printmanager.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class PrintServerView implements EntryPoint {
	/**
	 * Async proxy for the print server service.
	 */
	private final PrintServerServiceAsync printServerService = GWT.create(PrintServerService.class);

	/**
	 * This is the entry point method.
	 */
	public void onModuleLoad() {
		final Label license = new Label();
		final Label error = new Label();
		final Label version = new Label();
		final VerticalPanel statePanel = new VerticalPanel();

		// Each container id must exist in the host page.
		RootPanel.get("statusFieldContainer").add(statePanel);
		RootPanel.get("licenseFieldContainer").add(license);
		RootPanel.get("errorFieldContainer").add(error);
		RootPanel.get("versionFieldContainer").add(version);

		license.setText("Loading...");
		// Placeholder that the status callback removes at index 0 before adding the result lines.
		final Label loading = new Label("Loading...");
		loading.setStyleName("statePanel");
		statePanel.add(loading);

		printServerService.getLicense(new AsyncCallback<String>() {
			@Override
			public void onFailure(Throwable caught) {
				error.setText(caught.getMessage());
			}

			@Override
			public void onSuccess(String result) {
				license.setText(result);
			}
		});

		printServerService.getVersion(new AsyncCallback<String>() {
			@Override
			public void onFailure(Throwable caught) {
				error.setText(caught.getMessage());
			}

			@Override
			public void onSuccess(String result) {
				version.setText(result);
			}
		});

		printServerService.getStatus(new AsyncCallback<String[]>() {
			@Override
			public void onFailure(Throwable caught) {
				error.setText(caught.getMessage());
			}

			@Override
			public void onSuccess(String[] result) {
				statePanel.remove(0);
				for (String s : result) {
					Label l = new Label(s);
					// The suffix check ignores case, e.g. "Printer1 offline" gets style offline;
					// any other text counts as online.
					if (s.toUpperCase().endsWith("OFFLINE")) {
						l.setStyleName("offline");
					} else {
						l.setStyleName("online");
					}
					statePanel.add(l);
				}
				// An empty array leaves the panel empty once the placeholder is removed, so a
				// notice is shown instead.
				if (result.length == 0) {
					statePanel.add(new Label("No Systems configured."));
				}
			}

		});
	}
}
