/*
 * Builds and shows a modal dialog for entering a new secret value and choosing how it is stored:
 * as plain or masked text in the config file, or as an identifier in secure external storage. The
 * storage-mode combobox drives the dialog. Its value decides which inner layout fills the "Secret"
 * panel, which controls are visible, which field gets focus and which check runs when Change is
 * clicked. External storage offers a picklist of provider keys only when a sensitive values
 * provider exists and the edited environment matches the selection; otherwise the identifier is
 * typed in. On a valid Change the chosen value and mode are kept for the getters and the window
 * closes; Cancel closes it without setting them.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.EnvironmentSelection;
import com.taldezo.iam.plugin.configeditor.util.FontAwesomeExtended;
import com.taldezo.iam.plugin.configeditor.util.FontIcons;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.ComboBox;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ChangePasswordDialog extends Window
{

	/**
	 * Pixel width shared by the password fields and both external-identifier controls.
	 */
	private static final int DEFAULT_FIELD_WIDTH = 300;
	private final VisiblePasswordField passwordField = new VisiblePasswordField();
	private final VisiblePasswordField passwordConfirmField = new VisiblePasswordField();
	private final ComboBox externalStorageSelect = new ComboBox("Secure external storage ID");
	private final TextField externalStorageInputField = new TextField("Secure external storage ID");
	private final ComboBox storageModeSelect = new ComboBox();
	private final Button changeButton = new Button("Change");
	private final Button cancelButton = new Button("Cancel");
	private final FontIcons.FontIconComponent showPasswordIcon = FontIcons.fontIcon(FontAwesomeExtended.EYE_SLASH);
	private final Embedded showExternalSecretManager = new Embedded(null, GuiResources.ICON_SECURE_STORAGE_MANAGER);
	/**
	 * True means the next click on the eye icon reveals the input; each click flips it.
	 */
	private boolean showPassword = true;
	/**
	 * Set only by storePassword, so this and storedAs stay null when the dialog is cancelled or
	 * closed.
	 */
	private String confirmedNewValue;
	private StorageMode storedAs;
	private final ConfigurationEnvironment instanceEnvironment;
	private final EnvironmentSelection environmentSelection;

	/**
	 * Filled in by buildSecretLayout; the mode listener swaps externalStorageLayout and
	 * configSecretLayout in and out of it, so both are built once and reused.
	 */
	private VerticalLayout secretLayout;
	private HorizontalLayout externalStorageLayout;
	private VerticalLayout configSecretLayout;

	@SuppressFBWarnings (value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public ChangePasswordDialog(String propertyName, StorageMode initialMode, String initialValue, ConfigurationEnvironment instanceEnvironment, EnvironmentSelection environmentSelection)
	{
		this.environmentSelection = environmentSelection;
		this.instanceEnvironment = instanceEnvironment;
		configureDialog(propertyName);
		configureStorageModeCombobox(initialMode);
		configureNewPasswordField();
		configurePasswordConfirmationField();
		configureExternalStorageSelect(initialValue);
		configureExternalStorageInput(initialValue);
		configureShowPasswordIcon();
		configureShowExternalSecretManager();
		configureChangeButton();
		configureCancelButton();
		setContent(buildLayout());
		focusFirstField();
		UI.getCurrent().addWindow(this);
	}

	private void configureDialog(String propertyName)
	{
		setCaption("Change " + propertyName);
		setModal(true);
		setResizable(false);
	}

	private VerticalLayout buildLayout()
	{
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.addComponent(buildStorageModeLayout());
		mainLayout.addComponent(buildSecretLayout());
		mainLayout.addComponent(buildButtonLayout());
		return mainLayout;
	}

	private Panel buildSecretLayout()
	{
		Panel panel = new Panel("Secret");

		secretLayout = new VerticalLayout();
		secretLayout.setSpacing(false);
		secretLayout.addStyleName("external-secret-editor");
		secretLayout.setMargin(new MarginInfo(true, false, true, false));

		configSecretLayout = buildConfigSecretLayout();
		externalStorageLayout = buildExternalStorageLayout();
		// The initial choice only tests the mode; secure-store availability is handled inside
		// externalStorageLayout by the visibility of its controls.
		if (isSecretStoredExternally())
		{
			secretLayout.addComponent(externalStorageLayout);
		}
		else
		{
			secretLayout.addComponent(configSecretLayout);
		}

		panel.setContent(secretLayout);
		return panel;
	}

	private VerticalLayout buildConfigSecretLayout()
	{
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(false);
		layout.setMargin(false);
		layout.addComponent(buildNewPasswordFieldLayout());
		layout.addComponent(passwordConfirmField);
		return layout;
	}

	private Panel buildStorageModeLayout()
	{
		Panel panel = new Panel("Storage Mode");
		VerticalLayout layout = new VerticalLayout(storageModeSelect);
		layout.setSpacing(false);
		layout.setMargin(new MarginInfo(true, false, true, false));
		panel.setContent(layout);
		return panel;
	}

	private HorizontalLayout buildNewPasswordFieldLayout()
	{
		HorizontalLayout layout = new HorizontalLayout(passwordField, showPasswordIcon);
		layout.setComponentAlignment(showPasswordIcon, Alignment.BOTTOM_RIGHT);
		return layout;
	}

	private HorizontalLayout buildButtonLayout()
	{
		HorizontalLayout buttonLayout = new HorizontalLayout();
		buttonLayout.setSpacing(false);
		buttonLayout.setSizeFull();
		buttonLayout.addComponent(cancelButton);
		buttonLayout.addComponent(changeButton);
		buttonLayout.setComponentAlignment(changeButton, Alignment.MIDDLE_RIGHT);
		return buttonLayout;
	}

	private HorizontalLayout buildExternalStorageLayout()
	{
		HorizontalLayout layout = new HorizontalLayout();
		layout.addComponent(externalStorageSelect);
		// The manager icon is added only if the secure store is available when the dialog is
		// built. A later mode change can make it visible but never adds it.
		if (isSecureExternalStoreEnabled())
		{
			layout.addComponent(showExternalSecretManager);
			layout.setComponentAlignment(showExternalSecretManager, Alignment.BOTTOM_CENTER);
		}
		// Both the picklist and the free-text field sit in the same layout; visibility decides
		// which one the user sees.
		layout.addComponent(externalStorageInputField);
		layout.setSizeUndefined();
		return layout;
	}

	private boolean isSecretStoredExternally()
	{
		return storageModeSelect.getValue() == StorageMode.EXTERNAL;
	}

	private void configureStorageModeCombobox(StorageMode initialMode)
	{
		storageModeSelect.setSizeFull();
		storageModeSelect.addItem(StorageMode.EXTERNAL);
		storageModeSelect.setItemCaption(StorageMode.EXTERNAL, StorageMode.EXTERNAL.getCaption());
		storageModeSelect.addItem(StorageMode.MASKED);
		storageModeSelect.addItem(StorageMode.PLAIN);
		storageModeSelect.setItemCaption(StorageMode.MASKED, StorageMode.MASKED.getCaption());
		storageModeSelect.setItemCaption(StorageMode.PLAIN, StorageMode.PLAIN.getCaption());
		storageModeSelect.setValue(initialMode);
		storageModeSelect.setTextInputAllowed(false);
		storageModeSelect.setNullSelectionAllowed(false);
		storageModeSelect.setId("storageModeSelect");

		// Hides every optional control and empties the secret panel, then rebuilds it for the new
		// mode. With a provider, EXTERNAL shows the picklist with freshly loaded keys and the
		// manager icon. Without one, it shows the free-text field. PLAIN and MASKED show the two
		// password fields and the eye icon.
		storageModeSelect.addValueChangeListener((Property.ValueChangeListener & Serializable)event -> {
			externalStorageSelect.setVisible(false);
			showExternalSecretManager.setVisible(false);
			externalStorageInputField.setVisible(false);
			showPasswordIcon.setVisible(false);
			secretLayout.removeAllComponents();

			if (isSecretStoredExternally() && isSecureExternalStoreEnabled())
			{
				secretLayout.addComponent(externalStorageLayout);
				externalStorageSelect.setVisible(true);
				loadSensitiveValuesKeys();
				showExternalSecretManager.setVisible(true);
			}
			else if (isSecretStoredExternally())
			{
				secretLayout.addComponent(externalStorageLayout);
				externalStorageInputField.setVisible(true);
			}
			else
			{
				secretLayout.addComponent(configSecretLayout);
				showPasswordIcon.setVisible(true);
				focusFirstField();
			}
		});
	}

	private void configureShowPasswordIcon()
	{
		showPasswordIcon.setDescription("Show the password.");
		showPasswordIcon.addStyleName("with-hand");
		// The eye icon only makes sense next to the password fields, so it starts hidden in
		// external mode.
		showPasswordIcon.setVisible(!isSecretStoredExternally());
		showPasswordIcon.addStyleName("showPassword");

		showPasswordIcon.addLayoutClickListener(new LayoutEvents.LayoutClickListener()
		{
			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event)
			{
				if (showPassword)
				{
					showPassword();
				}
				else
				{
					hidePassword();
				}
			}

			// Reveals both fields together so the entry and its confirmation stay in the same
			// state.
			private void showPassword()
			{
				passwordField.showInput();
				passwordConfirmField.showInput();
				showPasswordIcon.setDescription("Hide the password.");
				showPasswordIcon.setFontIcon(FontAwesomeExtended.EYE);
				passwordField.focus();
				showPassword = false;
			}

			private void hidePassword()
			{
				passwordField.hideInput();
				passwordConfirmField.hideInput();
				showPasswordIcon.setDescription("Show the password.");
				showPasswordIcon.setFontIcon(FontAwesomeExtended.EYE_SLASH);
				focusFirstField();
				showPassword = true;
			}
		});
	}

	private void configureShowExternalSecretManager()
	{
		showExternalSecretManager.addStyleName("with-hand");
		showExternalSecretManager.setId("secureExternalStorageManagerOpener");
		showExternalSecretManager.setHeight(20, Sizeable.Unit.PIXELS);
		showExternalSecretManager.setWidth(20, Sizeable.Unit.PIXELS);
		showExternalSecretManager.setVisible(isSecretStoredExternally() && isSecureExternalStoreEnabled());
		// Opens the manager on the currently selected key. When it closes, the keys are reloaded
		// and the selection moves to the item last modified in the manager, or else back to the
		// key that was selected before.
		showExternalSecretManager.addClickListener((MouseEvents.ClickListener & Serializable)event -> {
			Object selectedItemId = externalStorageSelect.getValue();
			SecureExternalStorageManager manager = new SecureExternalStorageManager(selectedItemId, getSensitiveValuesProvider().get());
			manager.show();
			manager.addCloseListener((Window.CloseListener & Serializable)e -> {
				String idBeforeUpdate = (String)externalStorageSelect.getValue();
				loadSensitiveValuesKeys();
				Optional<String> lastModifiedId = manager.getLastModifiedItem();
				externalStorageSelect.select(lastModifiedId.orElse(idBeforeUpdate));
			});
		});
	}

	private boolean isSecureExternalStoreEnabled()
	{
		// All three must hold: a provider is configured, the dialog's environment equals the
		// selected one, and it is not the common environment of a config with several
		// environments.
		return getSensitiveValuesProvider().isPresent() && instanceEnvironment.equals(environmentSelection.getSelectedEnvironment()) && !isInstanceCommonEnvironmentAndMultiEnvironmentConfig();
	}

	private boolean isInstanceCommonEnvironmentAndMultiEnvironmentConfig()
	{
		// For example, editing the common environment when two environments were initially loaded
		// gives true, which turns the secure store off.
		return instanceEnvironment.isCommonEnvironment() && environmentSelection.getInitialEnvironments().size() > 1;
	}

	private void configureNewPasswordField()
	{
		passwordField.setWidth("100%");
		passwordField.setId("newSecretField");
		// The caption, width, required flag and hint go on every field returned by fields(), so
		// each of them shows the same labels.
		for (AbstractField<?> field : passwordField.fields())
		{
			field.setCaption("New secret");
			field.setWidth(DEFAULT_FIELD_WIDTH, Sizeable.Unit.PIXELS);
			field.setRequired(true);
			field.setDescription("Please enter the new secret.");
		}
	}

	private void configurePasswordConfirmationField()
	{
		passwordConfirmField.setWidth("100%");
		passwordConfirmField.setId("confirmPassword");
		for (AbstractField<?> field : passwordConfirmField.fields())
		{
			field.setCaption("Confirmation");
			field.setWidth(DEFAULT_FIELD_WIDTH, Sizeable.Unit.PIXELS);
			field.setRequired(true);
			field.setDescription("Please enter the new secret again to confirm the change.");
		}
	}

	private void configureExternalStorageSelect(String value)
	{
		externalStorageSelect.setWidth(DEFAULT_FIELD_WIDTH, Sizeable.Unit.PIXELS);
		externalStorageSelect.setRequired(true);
		externalStorageSelect.setNullSelectionAllowed(false);
		externalStorageSelect.setVisible(isSecretStoredExternally() && isSecureExternalStoreEnabled());
		externalStorageSelect.setDescription("Select an identifier to use as reference for the secret.");
		externalStorageSelect.setId("externalSecretCombobox");

		// Keys are loaded and the initial value selected only when the picklist will actually be
		// shown.
		if (isSecretStoredExternally() && isSecureExternalStoreEnabled())
		{
			loadSensitiveValuesKeys();
			externalStorageSelect.select(value);
		}
	}

	private void configureExternalStorageInput(String value)
	{
		externalStorageInputField.setWidth(DEFAULT_FIELD_WIDTH, Sizeable.Unit.PIXELS);
		externalStorageInputField.setVisible(false);

		// Without a usable provider, an external identifier is edited as plain text, prefilled
		// with the initial value.
		if (isSecretStoredExternally() && !isSecureExternalStoreEnabled())
		{
			externalStorageInputField.setVisible(true);
			externalStorageInputField.setValue(Objects.toString(value));
		}

	}

	private void configureCancelButton()
	{
		cancelButton.setId("cancelButton");
		cancelButton.addClickListener((Button.ClickListener & Serializable)event -> cancelButtonClick());
	}

	private void configureChangeButton()
	{
		changeButton.addClickListener((Button.ClickListener & Serializable)event -> changeButtonClick());
		changeButton.setId("primaryButton");
		// Enter submits the dialog from any field.
		changeButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
		changeButton.addStyleName("primary");
	}

	private void focusFirstField()
	{
		if (isSecretStoredExternally())
		{
			if (isSecureExternalStoreEnabled())
			{
				externalStorageSelect.focus();
			}
			else
			{
				externalStorageInputField.focus();
			}
		}
		else
		{
			passwordField.focus();
		}
	}

	private void loadSensitiveValuesKeys()
	{
		externalStorageSelect.removeAllItems();
		// Optional.get() fails if no provider exists. The call sites at setup and at mode change
		// are reached only when isSecureExternalStoreEnabled() is true.
		externalStorageSelect.addItems(getSensitiveValuesProvider().get().getAllDefinedKeys());
	}

	private void cancelButtonClick()
	{
		UI.getCurrent().removeWindow(this);
	}

	private void changeButtonClick()
	{
		if (isSecretStoredExternally())
		{
			// An empty result leaves the dialog open after the warning, so the user can correct
			// the input.
			checkSecureExternalId().ifPresent(this::storePassword);
		}
		else
		{
			checkPasswords().ifPresent(this::storePassword);
		}
	}

	private Optional<String> checkSecureExternalId()
	{
		String value;
		if (isSecretStoredExternally() && isSecureExternalStoreEnabled())
		{
			value = (String) externalStorageSelect.getValue();
		}
		else
		{
			value = Objects.toString(externalStorageInputField.getValue());
		}

		// isBlank rejects null, empty and whitespace-only identifiers.
		if(StringUtils.isBlank(value))
		{
			Notification.show("Secure external storage requires a value to be selected", Notification.Type.WARNING_MESSAGE);
			return Optional.empty();
		}
		return Optional.of(value);
	}

	private Optional<String> checkPasswords()
	{
		String password = passwordField.getPassword();
		String passwordConfirm = passwordConfirmField.getPassword();
		// Unlike the identifier check, isEmpty accepts a secret made only of spaces.
		if(StringUtils.isEmpty(password) || StringUtils.isEmpty(passwordConfirm))
		{
			Notification.show("Please enter the same value twice.");
			return Optional.empty();
		}

		if(!password.equals(passwordConfirm))
		{
			Notification.show("The values do not match.", Notification.Type.WARNING_MESSAGE);
			return Optional.empty();
		}

		return Optional.of(password);
	}

	private void storePassword(String password)
	{
		confirmedNewValue = password;
		// The mode is read at confirmation time, so it is whatever the combobox shows when Change
		// is clicked.
		storedAs = (StorageMode)storageModeSelect.getValue();
		UI.getCurrent().removeWindow(this);
	}

	private Optional<SensitiveValuesProvider> getSensitiveValuesProvider()
	{
		// Assumes the current UI is a ConfigEditorApplication; the provider is optional in its
		// configuration dictionary.
		return ((ConfigEditorApplication)UI.getCurrent()).getConfigurationDictionary().getSensitiveValuesProvider();
	}

	@SuppressFBWarnings(justification = "generated code")
	public String getConfirmedNewValue()
	{
		return confirmedNewValue;
	}

	@SuppressFBWarnings(justification = "generated code")
	public StorageMode getStoredAs()
	{
		return storedAs;
	}

	public enum StorageMode
	{
		PLAIN("Config file - plain"),
		MASKED("Config file - obfuscated (not encrypted)"),
		EXTERNAL("Secure external storage");

		private final String caption;

		public String getCaption()
		{
			return caption;
		}

		StorageMode(String caption)
		{
			this.caption = caption;
		}
	}
}
