/*
 * Manages the secrets held by a SensitiveValuesProvider in a modal Vaadin window, with a list of
 * the provider's keys on top and an editor for the selected key below. loadDataSource rebuilds the
 * shared container of Secret entries from the provider, with the ADD_NEW_ID entry first, and is
 * rerun after every write. Selecting an entry passes it to the editor and puts the editor in ADD
 * mode for the ADD_NEW_ID entry and in EDIT mode for any other. The editor's Add, Change and
 * Delete buttons write to the provider, the last two only after a confirmation dialog closes
 * confirmed, and the last added or changed ID is kept for getLastModifiedItem.
 */
package com.taldezo.iam.plugin.configeditor.ui.dialog;

import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.util.FontAwesomeExtended;
import com.taldezo.iam.plugin.configeditor.util.FontIcons;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationPropertiesView;
import com.taldezo.iam.plugin.framework.misc.config.properties.SimplePropertyConfiguration;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.BeanItemContainer;
import com.vaadin.v7.ui.AbstractTextField;
import com.vaadin.v7.ui.ListSelect;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SecureExternalStorageManager extends Window {
	/**
	 * This is a special entry that signals to the user that the intention is to create a new secret.
	 */
	public static final Secret ADD_NEW_ID = new Secret("- Add new external storage ID -", null);

	/**
	 * Lists the container entries, captioned by the id property; null selection is turned off, so
	 * the user cannot deselect an entry.
	 */
	private final ListSelect idSelection = new ListSelect();
	/**
	 * A BeanItemContainer uses the Secret beans themselves as item IDs, which is why getItemWithId
	 * casts item IDs to Secret.
	 */
	private final BeanItemContainer<Secret> dataSource = new BeanItemContainer<>(Secret.class);
	private final SensitiveValuesProvider provider;
	private final SecretDetailEditor editor;

	/**
	 * Creates a new View on the {@link SensitiveValuesProvider} to manage its values.
	 *
	 * @param initialItemId the ID that should be initially selected
	 * @param provider to manage
	 */
	public SecureExternalStorageManager(Object initialItemId, SensitiveValuesProvider provider) {
		this.provider = provider;
		editor = new SecretDetailEditor(this.provider);

		loadDataSource();

		configureDialog();
		// Runs after the editor is built and the container filled: the initial select inside fires
		// the value-change listener, which calls into the editor, and getItemWithId only finds
		// entries already in the container.
		configureIdSelection(initialItemId);

		setContent(buildLayout());

		setId("secureExternalStorageManagerDialog");
	}

	/**
	 * Empty until the editor has added a key or completed a confirmed change; deleting does not
	 * set it, and each later add or change overwrites it.
	 */
	public Optional<String> getLastModifiedItem() {
		return editor.getLastModifiedId();
	}

	private void configureDialog() {
		this.setCaption("Secure External Storage Manager");
		this.setModal(true);
		this.setResizable(false);
	}

	/**
	 * Clears and refills the container: ADD_NEW_ID at index 0 so it is listed first, then one
	 * Secret per key from getAllDefinedKeys with its current value, or null when the provider
	 * returns no value.
	 */
	private void loadDataSource() {
		dataSource.removeAllItems();
		dataSource.addItemAt(0, ADD_NEW_ID);
		for (String key : provider.getAllDefinedKeys()) {
			Optional<String> value = provider.getSensitiveValue(key);
			@SuppressWarnings("squid:S3740")
			Secret item = new Secret(key, value.orElse(null));
			dataSource.addItem(item);
		}
	}

	private void configureIdSelection(Object initialItemId) {
		idSelection.setWidth("100%");
		idSelection.addStyleName("external-secret-id-select");
		idSelection.setNullSelectionAllowed(false);
		idSelection.setItemCaptionPropertyId("id");
		idSelection.setContainerDataSource(dataSource);
		idSelection.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
			if (event.getProperty() != null) {

				Secret secret = (Secret) event.getProperty().getValue();
				// Loads before switching mode: in EDIT mode the loaded ID stays and only the
				// secret fields are cleared, while in ADD mode setMode clears all fields, so the
				// ADD_NEW_ID caption written here is removed again.
				editor.load(secret);
				if (ADD_NEW_ID.equals(secret)) {
					editor.setMode(EditorMode.ADD);
				} else {
					editor.setMode(EditorMode.EDIT);
				}
			}
		});
		// Falls back to ADD_NEW_ID when no entry's id equals initialItemId, including when it is
		// null, so the dialog then opens in ADD mode. With keys "db" and "api", an initialItemId
		// of "db" selects that entry and opens in EDIT mode.
		Optional<Secret> initialEntry = getItemWithId(initialItemId);
		idSelection.select(initialEntry.orElse(ADD_NEW_ID));
	}

	/**
	 * Scans the list's item IDs in container order and returns the first Secret whose id equals
	 * the argument; the comparison is exact, so "DB" does not match "db".
	 */
	private Optional<Secret> getItemWithId(Object initialItemId) {
		return idSelection.getItemIds().stream().map(Secret.class::cast).filter(s -> s.getId().equals(initialItemId))
				.findFirst();
	}

	private VerticalLayout buildLayout() {
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.addComponent(buildIdSelectLayout());
		mainLayout.addComponent(buildEditorLayout());
		return mainLayout;
	}

	/**
	 * Wraps the editor's outer layout, in which setMode later swaps the button row, so the panel
	 * shows whichever row is current.
	 */
	private Panel buildEditorLayout() {
		Panel panel = new Panel("Secret");
		VerticalLayout layout = editor.getLayout();
		panel.setContent(layout);
		return panel;
	}

	private Panel buildIdSelectLayout() {
		Panel panel = new Panel("External Storage IDs");
		VerticalLayout layout = new VerticalLayout(idSelection);
		layout.setSpacing(false);
		layout.setMargin(new MarginInfo(true, false, true, false));
		panel.setContent(layout);
		return panel;
	}

	/**
	 * Needs a current UI on the calling thread, since the window is added to whatever
	 * UI.getCurrent() returns.
	 */
	public void show() {
		UI.getCurrent().addWindow(this);
	}

	/**
	 * EDIT applies to an existing key, ADD to the ADD_NEW_ID entry.
	 */
	enum EditorMode {
		EDIT, ADD
	}

	@AllArgsConstructor
	@Getter
	@EqualsAndHashCode
	@ToString
	public static final class Secret {
		@SuppressFBWarnings(justification = "generated code")
		private final String id;

		@SuppressFBWarnings(justification = "generated code")
		private final String value;
	}

	// NOTE This class is not static because it manages the main window.
	private class SecretDetailEditor {
		/**
		 * Width in pixels applied by configureField to the ID field and to each secret text field.
		 */
		private static final int DEFAULT_FIELD_WIDTH = 400;

		private final TextField idField = new TextField("ID");
		/**
		 * Together with valueConfirmField, switched between hidden and visible input by the eye
		 * icon.
		 */
		private final VisiblePasswordField valueField = new VisiblePasswordField("New secret");
		private final VisiblePasswordField valueConfirmField = new VisiblePasswordField("Confirmation");
		private final Button addButton = new Button("Add");
		private final Button deleteButton = new Button("Delete");
		private final Button changeButton = new Button("Change");
		private final FontIcons.FontIconComponent showPasswordIcon = FontIcons.fontIcon(FontAwesomeExtended.EYE_SLASH);
		private final VerticalLayout layout = new VerticalLayout();
		private final VerticalLayout innerLayout = new VerticalLayout();
		private final SensitiveValuesProvider provider;

		/**
		 * Only one of the two rows is in the layout at a time; buildLayout starts with the edit
		 * row and setMode swaps them with replaceComponent.
		 */
		private HorizontalLayout editButtonRow;
		private HorizontalLayout addButtonRow;
		/**
		 * Read by the outer getLastModifiedItem and set by the add handler and the confirmed
		 * change handler.
		 */
		private Optional<String> lastModifiedId = Optional.empty();
		/**
		 * Null until the first setMode call, which the outer window's initial select triggers.
		 */
		private EditorMode mode;

		/**
		 * buildLayout runs last because it places the fields, icon and buttons configured before
		 * it and creates the two button rows.
		 */
		public SecretDetailEditor(SensitiveValuesProvider provider) {
			this.provider = provider;

			configureShowPasswordIcon();
			configureAddButton();
			configureChangeButton();
			configureDeleteButton();
			configureFields();
			buildLayout();
		}

		/**
		 * In EDIT mode the ID field is read-only, so the lock is lifted for the write and put back
		 * afterwards.
		 */
		public void load(Secret secret) {
			if (idField.isReadOnly()) {
				idField.setReadOnly(false);
				idField.setValue(secret.getId());
				idField.setReadOnly(true);
			}
			idField.setValue(secret.getId());
		}

		/**
		 * Only the edit row is added here; the add row is created but stays out of the layout
		 * until setMode(ADD) swaps it in.
		 */
		private void buildLayout() {
			editButtonRow = buildEditButtonLayout();
			addButtonRow = buildAddButtonLayout();
			layout.setSpacing(false);
			layout.setMargin(new MarginInfo(true, false, true, false));
			layout.setSizeUndefined();
			innerLayout.setSpacing(false);
			innerLayout.setSizeUndefined();
			innerLayout.addStyleName("external-secret-editor");
			innerLayout.setMargin(new MarginInfo(false, false, true, false));
			innerLayout.addComponent(idField);
			idField.setId("idField");
			// The new-secret field shares a row with the eye icon, which is aligned bottom right.
			innerLayout.addComponent(buildShowPasswordLayout());
			innerLayout.addComponent(valueConfirmField);
			valueConfirmField.setId("confirmationField");
			layout.addComponent(innerLayout);
			layout.addComponent(editButtonRow);
		}

		private HorizontalLayout buildEditButtonLayout() {
			HorizontalLayout buttonLayout = new HorizontalLayout(deleteButton, changeButton);
			buttonLayout.setSizeFull();
			buttonLayout.setComponentAlignment(deleteButton, Alignment.BOTTOM_LEFT);
			buttonLayout.setComponentAlignment(changeButton, Alignment.BOTTOM_RIGHT);
			return buttonLayout;
		}

		private HorizontalLayout buildAddButtonLayout() {
			HorizontalLayout buttonLayout = new HorizontalLayout(addButton);
			buttonLayout.setSpacing(false);
			buttonLayout.setSizeFull();
			buttonLayout.setComponentAlignment(addButton, Alignment.BOTTOM_RIGHT);
			return buttonLayout;
		}

		private HorizontalLayout buildShowPasswordLayout() {
			HorizontalLayout showPwdLayout = new HorizontalLayout(valueField, showPasswordIcon);
			showPasswordIcon.addStyleName("showPassword");
			showPwdLayout.setComponentAlignment(showPasswordIcon, Alignment.BOTTOM_RIGHT);
			valueField.setId("newSecretField");
			return showPwdLayout;
		}

		/**
		 * Each text field that the password fields return from fields() gets the width, required
		 * flag and tooltip, so the settings hold for whichever of them is shown. The ID field is
		 * locked after being configured and is unlocked only by setMode(ADD).
		 */
		private void configureFields() {
			configureField(idField);
			idField.setReadOnly(true);

			for (AbstractTextField field : valueField.fields()) {
				configureField(field);
				field.setDescription("Please enter the new secret.");
			}

			for (AbstractTextField field : valueConfirmField.fields()) {
				configureField(field);
				field.setDescription("Please enter the new secret again to confirm the change.");
			}
		}

		private void configureField(AbstractTextField field) {
			field.setWidth(DEFAULT_FIELD_WIDTH, Sizeable.Unit.PIXELS);
			field.setRequired(true);
		}

		/**
		 * In EDIT mode the ID is kept and locked while the secret fields are emptied and the
		 * delete/change row is shown; in ADD mode the add row is shown and every field is emptied.
		 */
		private void setMode(EditorMode mode) {
			this.mode = mode;

			if (EditorMode.EDIT == this.mode) {
				clearValueFields();
				layout.replaceComponent(addButtonRow, editButtonRow);
				idField.setReadOnly(true);
				valueField.focus();
			} else {
				layout.replaceComponent(editButtonRow, addButtonRow);
				// Unlocked before clearAllFields, which also writes an empty value into the ID
				// field.
				idField.setReadOnly(false);
				clearAllFields();
				idField.focus();
			}
		}

		private void configureShowPasswordIcon() {
			showPasswordIcon.setDescription("Show the password.");
			showPasswordIcon.addStyleName("with-hand");
			// The listener keeps its own flag, where true means the next click reveals the input;
			// it starts true to match the hidden input and the EYE_SLASH icon, and each click
			// flips it.
			showPasswordIcon.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {

				private boolean showPassword = true;

				@Override
				public void layoutClick(LayoutEvents.LayoutClickEvent event) {
					if (showPassword) {
						showPassword();
					} else {
						hidePassword();
					}
				}

				private void showPassword() {
					valueField.showInput();
					valueConfirmField.showInput();
					showPasswordIcon.setDescription("Hide the password.");
					showPasswordIcon.setFontIcon(FontAwesomeExtended.EYE);
					showPassword = false;
				}

				private void hidePassword() {
					valueField.hideInput();
					valueConfirmField.hideInput();
					showPasswordIcon.setDescription("Show the password.");
					showPasswordIcon.setFontIcon(FontAwesomeExtended.EYE_SLASH);
					showPassword = true;
				}
			});
		}

		private void configureAddButton() {
			addButton.addStyleName("primary");
			addButton.setId("addExternalSecretButton");
			addButton.setClickShortcut(KeyCode.ENTER);
			// Both checks run on each click; when both fail, the ID message is the one shown.
			addButton.addClickListener((Button.ClickListener & Serializable) event -> {
				ValidationResult validIdResult = validateId();
				ValidationResult validPasswordResult = validatePassword();
				if (validIdResult.isValid() && validPasswordResult.isValid()) {
					setNewValueInProvider();
					// Taken before clearAllFields empties the ID field. With ID "db", secret "x"
					// entered twice and no existing key "db" in any case, the provider gets "db" →
					// "x" and lastModifiedId becomes "db".
					lastModifiedId = Optional.of(idField.getValue());
					// The list is refreshed without a new selection, so the editor stays in ADD
					// mode for the next entry.
					loadDataSource();
					clearAllFields();
					Notification.show("New ID successfully added", Notification.Type.HUMANIZED_MESSAGE);
					idField.focus();
					updateValidation();
				} else {
					Notification.show(
							!validIdResult.isValid() ? validIdResult.getMessage()
									: validPasswordResult.getMessage(),
							Notification.Type.WARNING_MESSAGE);
				}
			});
		}

		private void configureChangeButton() {
			String message = "<p>Be aware that the secret will be changed directly in the referenced external storage "
					+ "that may also be in use by other instances." + "<p>Are you sure you want to change the secret?";
			changeButton.addStyleName("primary");
			changeButton.setId("changeExternalSecretButton");
			changeButton.addClickListener((Button.ClickListener & Serializable) event -> {
				// Only the secret is checked, since in EDIT mode the ID is locked to an existing
				// key.
				ValidationResult validPasswordResult = validatePassword();
				if (validPasswordResult.isValid()) {
					ConfirmationDialog dialog = new ConfirmationDialog("Change Secret", message, "Change", "Cancel");
					dialog.setId("secureExternalStorageManagerConfirmDialog");
					dialog.addCloseListener((CloseListener & Serializable) e -> {
						// The write happens only when the dialog closes confirmed; cancelling
						// leaves the provider and fields as they are.
						if (dialog.isConfirmed()) {
							setNewValueInProvider();
							loadDataSource();
							lastModifiedId = Optional.of(idField.getValue());
							// The reload replaced the Secret beans, and the one for this ID now
							// carries the new value, so it is looked up by ID; ADD_NEW_ID is the
							// fallback if the ID is no longer listed.
							idSelection.select(getItemWithId(lastModifiedId.get()).orElse(ADD_NEW_ID));
							Notification.show("Secret successfully changed",
									Notification.Type.HUMANIZED_MESSAGE);
						}
					});
				} else {
					Notification.show(validPasswordResult.getMessage(),
							Notification.Type.WARNING_MESSAGE);
				}
			});
		}

		private void configureDeleteButton() {
			String message = "<p>Be aware that the selected ID will be deleted directly in the referenced external "
					+ "storage that may also be in use by other instances." + "<p>Are you sure you want to delete the "
					+ "secret?";
			deleteButton.addStyleName("button-delete");
			deleteButton.setId("deleteExternalSecretButton");
			deleteButton.addClickListener(new Button.ClickListener() {
				@Override
				public void buttonClick(Button.ClickEvent event) {
					// Built on each click from the current ID, so the list of referencing plugins
					// reflects the configuration at that moment.
					final String warning = getReferencedExternalStorageIdsWarning();
					ConfirmationDialog dialog = new ConfirmationDialog("Delete External Storage ID",
							message + warning, "Delete", "Cancel");
					dialog.setId("secureExternalStorageManagerConfirmDialog");
					dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
						if (dialog.isConfirmed()) {
							// Deletes the key shown in the ID field; lastModifiedId is left
							// unchanged.
							provider.deleteSensitiveValue(idField.getValue());
							loadDataSource();
							Notification.show("ID successfully deleted", Notification.Type.HUMANIZED_MESSAGE);

							// Selecting ADD_NEW_ID switches the editor to ADD mode and clears the
							// fields of the deleted entry.
							idSelection.select(ADD_NEW_ID);
							idField.focus();
							updateValidation();
						}
					});
				}

				@SuppressFBWarnings("POTENTIAL_XML_INJECTION")
				private String getReferencedExternalStorageIdsWarning() {
					final List<String> pluginNames = getPluginNamesReferencingExternalStorageWithId(idField.getValue());
					StringBuilder warningText = new StringBuilder();
					if (!pluginNames.isEmpty()) {
						int refs = pluginNames.size();
						if (refs == 1) {
							warningText.append(String.format("<p>There is %s plugin that references the ID you want to delete!", refs));
						} else {
							warningText.append(String.format("<p>There are %s plugins that reference the ID you want to delete!", refs));
						}
						warningText.append(String.format("<p>Showing %s out of %s plugins:", refs > 5 ? "5" : refs, refs)).append("<ul>")
								.append(pluginNames.stream().map(id -> "<li>" + id + "</li>").limit(5).collect(Collectors.joining()))
								.append("</ul></p>");
					}
					return warningText.toString();
				}
			});
		}

		/**
		 * Casts the current UI to ConfigEditorApplication, so this editor works only inside that
		 * application's UI.
		 */
		private void updateValidation() {
			((ConfigEditorApplication) UI.getCurrent()).updateValidationState();
		}

		private List<String> getPluginNamesReferencingExternalStorageWithId(
				String externalStorageId) {
			// Returns the class-and-display name of each plugin configuration in the dictionary
			// whose resolved properties reference the ID, in dictionary order.
			return getConfigEditorApplication().getConfigurationDictionary()
					.getAllPluginConfigurations().stream()
					.filter(hasPropertyWithExternalStorageId(externalStorageId))
					.map(PluginConfiguration::getClassNameAndDisplayName)
					.collect(Collectors.toList());
		}

		private Predicate<MutablePluginConfiguration> hasPropertyWithExternalStorageId(
				String externalStorageId) {
			// The view adds properties inherited from the parent and from the common environment
			// for the instance environment, so a reference defined only there also counts. Only
			// SimplePropertyConfiguration entries with an external storage ID are checked, and the
			// match is case-sensitive, unlike the case-insensitive uniqueness check in validateId.
			return pc -> new PluginConfigurationPropertiesView(pc, Config.getInstanceEnvironment())
					.inheritFromParent()
					.inheritFromCommonEnvironment()
					.getProperties()
					.allProperties()
					.filter(SimplePropertyConfiguration.class::isInstance)
					.map(SimplePropertyConfiguration.class::cast)
					.filter(p -> p.getExternalStorageId().isPresent())
					.anyMatch(p -> p.getExternalStorageId().get().equals(externalStorageId));
		}

		private ConfigEditorApplication getConfigEditorApplication() {
			return (ConfigEditorApplication) UI.getCurrent();
		}

		private void setNewValueInProvider() {
			// Shared by add and change: the key is the ID field's text and the value is the
			// new-secret field's password.
			provider.setSensitiveValue(idField.getValue(), valueField.getPassword());
		}

		@SuppressWarnings({"squid:S2234", "squid:S1213"})
		private ValidationResult validatePassword() {
			boolean emptyPassword = valueField.getPassword().isEmpty();
			boolean nonEqualPasswords = !valueField.getPassword().equals(valueConfirmField.getPassword());
			String message = "";
			if (emptyPassword) {
				message = "Secrets must not be empty";
			} else if (nonEqualPasswords) {
				message = "Secrets are not equal";
			}
			boolean valid = !emptyPassword && !nonEqualPasswords;
			return new ValidationResult(message, valid);
		}

		@SuppressWarnings({"squid:S2234", "squid:S1213"})
		private ValidationResult validateId() {
			// Uniqueness ignores case, so "DB" is rejected when the provider already holds "db";
			// an empty ID is reported before a duplicate.
			boolean emptyId = idField.isEmpty();
			boolean notUniqueId = provider.getAllDefinedKeys().stream()
					.anyMatch(key -> key.equalsIgnoreCase(idField.getValue()));
			String message = "";
			if (emptyId) {
				message = "ID must not be empty";
			} else if (notUniqueId) {
				message = "ID is already present in the external storage";
			}
			boolean valid = !emptyId && !notUniqueId;
			return new ValidationResult(message, valid);
		}

		private void clearAllFields() {
			// Writes the ID field, so the caller must have unlocked it, as setMode(ADD) does.
			idField.clear();
			clearValueFields();
		}

		private void clearValueFields() {
			valueField.clear();
			valueConfirmField.clear();
		}

		@FieldDefaults(level = AccessLevel.PRIVATE)
		@AllArgsConstructor
		@Getter
		private class ValidationResult {
			String message;
			boolean valid;
		}
		@SuppressFBWarnings(justification = "generated code")
		public TextField getIdField() {
			return idField;
		}

		@SuppressFBWarnings(justification = "generated code")
		public VisiblePasswordField getValueField() {
			return valueField;
		}

		@SuppressFBWarnings(justification = "generated code")
		public VisiblePasswordField getValueConfirmField() {
			return valueConfirmField;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Button getAddButton() {
			return addButton;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Button getDeleteButton() {
			return deleteButton;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Button getChangeButton() {
			return changeButton;
		}

		@SuppressFBWarnings(justification = "generated code")
		public FontIcons.FontIconComponent getShowPasswordIcon() {
			return showPasswordIcon;
		}

		@SuppressFBWarnings(justification = "generated code")
		public VerticalLayout getLayout() {
			return layout;
		}

		@SuppressFBWarnings(justification = "generated code")
		public VerticalLayout getInnerLayout() {
			return innerLayout;
		}

		@SuppressFBWarnings(justification = "generated code")
		public SensitiveValuesProvider getProvider() {
			return provider;
		}

		@SuppressFBWarnings(justification = "generated code")
		public HorizontalLayout getEditButtonRow() {
			return editButtonRow;
		}

		@SuppressFBWarnings(justification = "generated code")
		public HorizontalLayout getAddButtonRow() {
			return addButtonRow;
		}

		@SuppressFBWarnings(justification = "generated code")
		public Optional<String> getLastModifiedId() {
			return lastModifiedId;
		}

		@SuppressFBWarnings(justification = "generated code")
		public EditorMode getMode() {
			return mode;
		}
	}

}
