/*
 * Asks for the identifier of a new configuration environment in a modal window and checks it
 * against the set the caller passes in. Create rejects blank input and any identifier whose
 * environment is already in that set; otherwise it stores the environment and closes. The caller
 * reads getConfigurationEnvironment, which stays empty until a Create succeeds.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NewEnvironmentDialog extends Window {
	/**
	 * Width of the identifier field in pixels, inside the 350 pixel window.
	 */
	private static final int DEFAULT_FIELD_WIDTH = 300;

	private final TextField identifier;
	/**
	 * Empty until a Create passes both checks.
	 */
	private Optional<ConfigurationEnvironment> configurationEnvironment = Optional.empty();

	public NewEnvironmentDialog(final Set<ConfigurationEnvironment> existing) {
		setWidth(350f, Sizeable.Unit.PIXELS);
		setCaption("Create new configuration environment");
		setResizable(false);
		setModal(true);

		VerticalLayout vl = new VerticalLayout();

		identifier = new TextField("Identifier");
		identifier.setWidth(DEFAULT_FIELD_WIDTH, Sizeable.Unit.PIXELS);
		identifier.setRequired(true);

		vl.addComponent(identifier);

		HorizontalLayout hl = new HorizontalLayout();
		hl.setWidth("100%");

		Button createButton = new Button("Create");
		createButton.setId("primaryButton");
		createButton.addClickListener((Button.ClickListener & Serializable) event -> {
			final String newEnvironmentIdentifier = identifier.getValue();
			// isBlank also rejects input made only of whitespace, unlike the check in the context
			// dialog.
			if (StringUtils.isBlank(newEnvironmentIdentifier)) {
				Notification.show("Required values are missing.", Notification.Type.HUMANIZED_MESSAGE);
			}
			else {
				final ConfigurationEnvironment env = ConfigurationEnvironment.configurationEnvironment(newEnvironmentIdentifier);
				// Duplicates are found with the set's contains, so the result depends on how
				// ConfigurationEnvironment defines equality.
				if (existing.contains(env)) {
					Notification.show("Configuration environment already exists.", Notification.Type.HUMANIZED_MESSAGE);
				}
				else {
					configurationEnvironment = Optional.of(env);
					// The result is stored before close, so a caller that reacts to the window
					// closing already sees the new environment.
					close();
				}
			}
		});
		createButton.setClickShortcut(KeyCode.ENTER);
		createButton.addStyleName(ValoTheme.BUTTON_PRIMARY);

		hl.addComponent(createButton);
		hl.setComponentAlignment(createButton, Alignment.MIDDLE_RIGHT);

		vl.addComponent(hl);

		setContent(vl);
		setId("createConfigEnvironmentDialog");

		identifier.focus();
	}

	@SuppressFBWarnings(justification = "generated code")
	public Optional<ConfigurationEnvironment> getConfigurationEnvironment() {
		return configurationEnvironment;
	}
}
