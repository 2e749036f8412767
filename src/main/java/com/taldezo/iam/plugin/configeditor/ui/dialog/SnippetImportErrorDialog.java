/*
 * Shows an error text in a modal, fixed-size Vaadin window, in a read-only ten-row text area above
 * an OK button that closes the window. The constructor configures the window, fills the text area,
 * wires the button, sets the layout and then adds the window to the current UI, so creating the
 * object is what displays it.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

public class SnippetImportErrorDialog extends Window {

	private final TextArea errorMessageComponent = new TextArea();
	private final Button okButton = new Button("OK");

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public SnippetImportErrorDialog(String errorMessage) {
		configureWindow();
		initializeErrorMessageComponent(errorMessage);
		initializeOkButton();

		setContent(buildLayout());

		// Requires a current UI on the calling thread; the window is displayed as soon as it is
		// constructed.
		UI.getCurrent().addWindow(this);
	}

	private void configureWindow() {
		setId("importSnippetErrorDialog");
		setWidth(600, Sizeable.Unit.PIXELS);
		setCaption("Errors during snippet import");
		setResizable(false);
		setModal(true);
	}

	private void initializeErrorMessageComponent(String errorMessage) {
		errorMessageComponent.setValue(errorMessage);
		errorMessageComponent.setSizeFull();
		errorMessageComponent.setRows(10);
		// Filled before being locked, so the user can read and scroll the text but not edit it.
		errorMessageComponent.setReadOnly(true);
	}

	private void initializeOkButton() {
		okButton.setId("primaryButton");
		okButton.addStyleName("primary");
		// Closing is the button's only effect; no result is reported to the caller.
		okButton.addClickListener((Button.ClickListener & Serializable) event -> close());
	}

	private VerticalLayout buildLayout() {
		VerticalLayout main = new VerticalLayout();
		main.setSpacing(true);

		main.addComponent(errorMessageComponent);
		main.addComponent(okButton);
		main.setComponentAlignment(okButton, Alignment.MIDDLE_RIGHT);

		return main;
	}

}
