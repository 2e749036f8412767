/*
 * Modal Vaadin window for deploying the current configuration. It shows the validation result,
 * takes a comment through the metadata panel, and starts an ApplyConfigThread when the big apply
 * button is clicked. That thread reports back through an inner listener, which routes UI changes
 * through app.access() while the UI polls once per second. A failed run reveals a Retry button
 * that brings back the apply button. Closing the window turns polling off and refreshes the app if
 * the configuration file was replaced.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.session.ConfigEditorSessionAccessor;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.misc.config.ConfigHistoryItem;
import com.vaadin.event.MouseEvents;
import com.vaadin.server.ThemeResource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;
import java.util.function.BooleanSupplier;

public final class ApplyConfigDialog extends Window {

	private static final int DIALOG_WIDTH = 450;

	/**
	 * Taken from UI.getCurrent() when the field is initialised, so the dialog must be built on a
	 * Vaadin thread whose current UI is a ConfigEditorApplication, or the cast fails.
	 */
	private final ConfigEditorApplication app = (ConfigEditorApplication)UI.getCurrent();
	private final ConfigMetaDataPanel configCommentPanel;
	private final StatusPanel validationPanel;
	private final StatusPanel applyStatusPanel;
	private final Button retryButton;
	private final BooleanSupplier shouldLogConfigurationChanges;
	/**
	 * Set by the worker thread once the target file has been replaced and never reset, so any
	 * later close() refreshes the app.
	 */
	private boolean configurationStored;

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public ApplyConfigDialog(BooleanSupplier shouldLogConfigurationChanges) {

		super();

		setWidth(DIALOG_WIDTH, Unit.PIXELS);
		setCaption("Activate Configuration");
		this.setModal(true);
		this.setResizable(false);
		this.shouldLogConfigurationChanges = shouldLogConfigurationChanges;

		VerticalLayout mainLayout = new VerticalLayout();

		validationPanel = createValidationPanel();
		validationPanel.setId("validationPanel");
		mainLayout.addComponent(validationPanel);

		configCommentPanel = new ConfigMetaDataPanel(false, ConfigEditorSessionAccessor.getEditorUserName(), new Date());
		configCommentPanel.setConfigComment(Optional.of("Activated configuration."));
		mainLayout.addComponent(configCommentPanel);

		applyStatusPanel = new StatusPanel("Deployment Status");
		applyStatusPanel.setId("statusPanel");
		mainLayout.addComponent(applyStatusPanel);

		final HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(false);
		buttonLayout.setWidth("100%");

		retryButton = new Button("Retry");
		// The intersection cast makes the lambda Serializable so it can be stored with the Vaadin
		// session.
		retryButton.addClickListener((Button.ClickListener & Serializable)event -> {
			// Retry starts nothing itself; it unlocks the comment and shows the apply button
			// again, and the next click starts a fresh thread.
			showApplyButton();
			retryButton.setVisible(false);
		});
		retryButton.setVisible(false);
		retryButton.setId("retryButton");
		buttonLayout.addComponent(retryButton);
		buttonLayout.setComponentAlignment(retryButton, Alignment.MIDDLE_RIGHT);
		mainLayout.addComponent(buttonLayout);

		setContent(mainLayout);

		// Called only after every panel exists, because it uses both configCommentPanel and
		// applyStatusPanel.
		showApplyButton();

		configCommentPanel.focusOnCommentField();
	}

	private StatusPanel createValidationPanel() {
		StatusPanel panel = new StatusPanel("Validation");
		panel.showProgressIndicator("Validating Configuration...");
		return panel;
	}

	/**
	 * Shows whether the configuration contains validation errors.
	 */
	public void updateValidationPanel() {

		// Replaces the "Validating Configuration..." indicator set in createValidationPanel, so
		// the caller must invoke this once validation is known.
		if (app.isValidConfiguration()) {
			validationPanel.showMessage(icon(GuiResources.ICON_VALIDATION_OK),
					"The configuration is valid" + forEnvironment() + ".");
		} else {
			validationPanel.showMessage(icon(GuiResources.ICON_VALIDATION_ERROR),
					"<b>WARNING:</b> This configuration contains validation errors" +
					forEnvironment() + "! A deployment might lead to unexpected behavior.");
		}
	}

	private String forEnvironment() {

		// For the common environment the text reads "The configuration is valid."; otherwise the
		// environment name is added in bold before the final punctuation.
		if (app.getInstanceEnvironment().isCommonEnvironment()) {
			return "";
		}
		return " for environment <b>" + app.getInstanceEnvironment() + "</b>";
	}

	private void applyConfiguration() {
		applyInstanceConfig();
	}

	private void applyInstanceConfig() {

		applyStatusPanel.showProgressIndicator("Preparing...");

		// this is to avoid accidentally changing the apply comment while the thread is running
		configCommentPanel.setConfigCommentFieldReadOnly(true);

		// run as a separate thread as the deployment can be long-running.
		ApplyConfigThread applyThread =
				new ApplyConfigThread(app, new ApplyConfigListener(), getConfigMetadata(),
						ConfigEditorSessionAccessor.getEditorUserName(), shouldLogConfigChanges());

		// Polling lets the browser pick up the listener's access() updates; afterApplyConfig and
		// close() set it back to -1.
		app.setPollInterval(1000);  // poll every second for any changes from the thread
		applyThread.start();
	}

	private boolean shouldLogConfigChanges() {
		return shouldLogConfigurationChanges.getAsBoolean();
	}

	/**
	 * The ApplyConfigThread calls methods on this listener to show changes.
	 * UI updates are wrapped in an access(Runnable) block on the application,
	 * so it is safe to update UI elements from the thread.
	 */
	private class ApplyConfigListener implements ApplyConfigThreadListener {

		@Override
		public void beforeApplyConfig() {
			// The watcher stays paused while the thread writes the file and is resumed in
			// afterApplyConfig, which the thread calls from its finally block.
			app.access(app::pauseWatchingConfigFile);
		}

		@Override
		public void configurationStored() {
			// Only a flag is written here, so no access() block is used.
			configurationStored = true;
		}

		@Override
		public void updateStatusMessage(String message) {
			app.access(() -> applyStatusPanel.updateStatusMessage(message));
		}

		@Override
		public void displaySuccess(String message) {
			app.access(() -> {
				setClosable(true);
				applyStatusPanel.showMessage(icon(GuiResources.ICON_VALIDATION_OK), message);
			});
		}

		@Override
		public void displayError(String message) {
			app.access(() -> {
				setClosable(true);
				applyStatusPanel.showMessage(icon(GuiResources.ICON_VALIDATION_ERROR), message);
				// Only errors expose Retry; success leaves the dialog to be closed.
				retryButton.setVisible(true);
			});
		}

		@Override
		public void afterApplyConfig() {
			app.access(() -> {
				app.resumeWatchingConfigFile();
				app.setPollInterval(-1);  // disable polling again
			});
		}
	}

	private static Image icon(ThemeResource iconResource) {
		// A null caption keeps the icon text-free; both status states use this fixed 24×24 size.
		final Image icon = new Image(null, iconResource);
		icon.setWidth(24, Unit.PIXELS);
		icon.setHeight(24, Unit.PIXELS);
		return icon;
	}

	private void showApplyButton() {
		configCommentPanel.setConfigCommentFieldReadOnly(false);
		// Every click runs applyConfiguration, and each run creates and starts its own thread.
		applyStatusPanel.displayBigButton("Go Live!", GuiResources.ICON_APPLY,
				(MouseEvents.ClickListener & Serializable)event -> applyConfiguration());
	}

	public ConfigHistoryItem getConfigMetadata() {
		return configCommentPanel.getHistoryItem();
	}

	@Override
	public void close() {
		// Polling is switched off even if a thread is still running; the refresh follows
		// super.close() and happens only when a file was stored.
		app.setPollInterval(-1);
		super.close();
		if (configurationStored) {
			app.refresh();
		}
	}
}
