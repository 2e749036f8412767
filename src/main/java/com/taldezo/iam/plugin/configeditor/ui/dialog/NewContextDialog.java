/*
 * Asks for the identifier of a new configuration context in a modal window and creates the context
 * only if the identifier is non-empty and not used by any context in the application's
 * configuration dictionary. On success the context is stored and the window removed.
 * getConfigurationContext then returns it, or null if the dialog was cancelled or nothing was
 * created. Enter triggers Create.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Set;

/**
 * The dialog to create a new configuration context
 */
public class NewContextDialog extends Window {

	private final TextField identifier;
	/**
	 * Stays null until createButtonClick succeeds.
	 */
	private ConfigurationContext context;

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public NewContextDialog() {
		configureMainWindow();

		VerticalLayout vl = new VerticalLayout();

		identifier = new TextField("Identifier");
		identifier.setWidth("100%");
		identifier.setRequired(true);
		vl.addComponent(identifier);

		HorizontalLayout hl = new HorizontalLayout();
		hl.setWidth("100%");
		Button createButton = new Button("Create");
		createButton.setId("primaryButton");
		createButton.addClickListener((Button.ClickListener & Serializable) this::createButtonClick);
		createButton.setClickShortcut(KeyCode.ENTER);
		createButton.addStyleName(ValoTheme.BUTTON_PRIMARY);

		Button cancelButton = new Button("Cancel");
		cancelButton.setId("cancelButton");
		cancelButton.addClickListener((Button.ClickListener & Serializable) this::cancelButtonClick);
		hl.addComponent(cancelButton);
		hl.addComponent(createButton);
		hl.setComponentAlignment(createButton, Alignment.MIDDLE_RIGHT);
		vl.addComponent(hl);

		setContent(vl);

		// Focus is set last so the field has the cursor when the window opens.
		identifier.focus();
	}


	public void cancelButtonClick(Button.ClickEvent event) {
		// Removes the window without setting the context, so the result stays null.
		UI.getCurrent().removeWindow(this);
	}


	public void createButtonClick(Button.ClickEvent event) {
		String identifierValue = identifier.getValue();
		// Checks run in order; a failed check shows a notice and keeps the window open for another
		// try.
		if (!hasRequiredValues(identifierValue)) {
			Notification.show("Required values are missing.", Notification.Type.HUMANIZED_MESSAGE);
		}
		else if (!isContextIdentifierUnique(identifierValue)) {
			Notification.show("Context identifier already exists.", Notification.Type.HUMANIZED_MESSAGE);
		}
		else {
			context = ConfigurationContext.configurationContext(identifierValue);
			UI.getCurrent().removeWindow(this);
		}
	}

	public ConfigurationContext getConfigurationContext() {
		return context;
	}

	private void configureMainWindow() {
		setWidth(300f, Sizeable.Unit.PIXELS);
		setCaption("Create new configuration context");
		setResizable(false);
		setModal(true);
	}

	private boolean hasRequiredValues(String identifierValue) {
		// Only null and the empty string are rejected; an identifier made of spaces passes.
		return identifierValue != null && !identifierValue.isEmpty();
	}

	private boolean isContextIdentifierUnique(String identifierValue) {
		for (ConfigurationContext aContext : getAllContexts()) {
			// Compares the raw strings exactly, so a change in case or surrounding spaces makes a
			// different identifier; contexts with a null identifier are skipped.
			if (aContext.getIdentifier() != null && aContext.getIdentifier().equals(identifierValue)) {
				return false;
			}
		}

		return true;
	}

	private Set<ConfigurationContext> getAllContexts() {
		// Read again on each check, so contexts added in the meantime are taken into account.
		return ((ConfigEditorApplication)UI.getCurrent()).getConfigurationDictionary().getConfigurationContexts();
	}
}
