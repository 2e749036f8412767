/*
 * Shows a password property as a read-only text box that holds a mask or label, with icons to
 * change, inherit, override or undefine the value. Edits never go through the text box. The change
 * icon opens a dialog, and the confirmed value is built into a PasswordObject and written straight
 * to the ConfigurableProperty. That object is then pushed back into the display through
 * setInternalValue, which unlocks the inner field only for that write. getValue returns null, so
 * the form binding has nothing to persist from this field.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.ui.dialog.ChangePasswordDialog;
import com.taldezo.iam.plugin.configeditor.ui.dialog.ChangePasswordDialog.StorageMode;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor.PasswordObject;
import com.taldezo.iam.plugin.framework.misc.processor.PasswordPropertyProcessor.PasswordObject.PasswordObjectBuilder;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.taldezo.iam.sensitivevalues.application.service.SensitiveValuesProvider;
import com.vaadin.event.MouseEvents;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.Image;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.util.converter.Converter;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.CustomField;
import com.vaadin.v7.ui.TextField;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class MedusaPasswordField extends MedusaField<StringProperty, PasswordObject> {

	/**
	 * Mask shown for a password kept in the configuration without scrambling. SCRAMBLED_SECRET
	 * puts a marker in front of it, and getInitialStorageMode compares the displayed text against
	 * SCRAMBLED_SECRET to recognise a scrambled password.
	 */
	private static final String UNSCRAMBLED_SECRET = "******************************";
	private static final String SCRAMBLED_SECRET = "[OBFUSCATED] " + UNSCRAMBLED_SECRET;

	private static final String CHANGE_SECRET_VALUE_TOOLTIP = "Change secret value.";

	/**
	 * Built with this field as click listener, so clicks reach click(), which tells the icons
	 * apart by comparing the event source with this instance.
	 */
	private final Image changePasswordIcon = makeIcon(GuiResources.ICON_CHANGE_PASSWORD, CHANGE_SECRET_VALUE_TOOLTIP, "with-hand", this);

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public MedusaPasswordField(PropertyAdapter<StringProperty> propertyAdapter) {
		super(propertyAdapter);

		changePasswordIcon.addStyleName("changePassword");
		// The change icon is added in the constructor and the optional undefine icon only later in
		// initContent, so the undefine icon follows it in the layout.
		getFieldLayout().addComponent(changePasswordIcon);
		getFieldLayout().setComponentAlignment(changePasswordIcon, Alignment.MIDDLE_LEFT);
	}

	@Override
	protected Component initContent() {
		// Only optional properties get the undefine icon, whose click clears the display through
		// resetPassword.
		if (!getConfigurableProperty().isMandatory()) {
			getFieldLayout().addComponent(getUndefinePropertyIcon());
			getFieldLayout().setComponentAlignment(getUndefinePropertyIcon(), Alignment.MIDDLE_LEFT);
		}
		return super.initContent();
	}

	@Override
	public AbstractField<PasswordObject> createInnerField() {
		return new PasswordObjectField();
	}

	/**
	 * Helper class that is used in the GUI to display the password stored in a PasswordObject in the data model.
	 * It shows:
	 * - the external storage id, if present
	 * - an obfuscated mask, if the password is scrambled
	 * - the password itself, if it refers to an external file
	 * - otherwise a plain mask "***"
	 *
	 * It is just about display - the password object remains in its current state when used on form.
	 */
	private static class PasswordObjectField extends CustomField<PasswordObject> {
		private final TextField field = new TextField();

		protected Component initContent() {
			setSizeFull();

			field.setWidth("100%");
			field.setImmediate(true);
			field.setBuffered(false);
			field.setNullRepresentation("");
			field.setReadOnly(true);

			return field;
		}

		@Override
		public void setValue(PasswordObject newFieldValue) throws Property.ReadOnlyException, Converter.ConversionException {
			// The order of checks decides the label. An external storage id wins over scrambling
			// and external file, so an object with both an id and the scrambled flag shows
			// "[EXTERNAL] id". For an external file the stored text itself is shown, not a mask.
			if (newFieldValue == null || newFieldValue.isEmpty()) {
				field.setValue(null);
			}
			else if (newFieldValue.getExternalStorageId().isPresent()) {
				field.setValue("[EXTERNAL] " + newFieldValue.getExternalStorageId().get());
			}
			else if (newFieldValue.isScrambled()) {
				field.setValue(SCRAMBLED_SECRET);
			}
			else if (newFieldValue.isExternalFile()) {
				field.setValue(newFieldValue.getPassword());
			}
			else {
				field.setValue(UNSCRAMBLED_SECRET);
			}
		}

		@Override
		public PasswordObject getValue() {
			// Rebuilds a PasswordObject from the displayed text, so its password is a mask or a
			// label such as "[EXTERNAL] id", not the real secret. changePassword relies on this to
			// derive the dialog's initial mode and value.
			return PasswordObject.builder().password(field.getValue()).build();
		}

		@Override
		public Class<? extends PasswordObject> getType() {
			return PasswordObject.class;
		}

		/**
		 * Keeps the read-only state of the inner text field in sync with this field.
		 */
		@Override
		public void setReadOnly(boolean readOnly) {
			super.setReadOnly(readOnly);
			field.setReadOnly(readOnly);
		}
	}

	@Override
	public void setPropertyDataSource(Property newDataSource) {
		super.setPropertyDataSource(newDataSource);
		updateUiAndValidate();
	}

	@Override
	protected void setInternalValue(PasswordObject newValue) {
		AbstractField<PasswordObject> innerField = getInnerField();
		// The inner field is normally locked, so it is unlocked to accept the new value and locked
		// again after updateUiAndValidate, whatever that call left it as.
		innerField.setReadOnly(false);
		innerField.setValue(newValue);
		updateUiAndValidate();
		innerField.setReadOnly(true);
	}

	@Override
	public PasswordObject getValue() {
		// inner field is readonly - so don't return any value to never persist a modification
		return null;
	}

	@Override
	public void click(MouseEvents.ClickEvent event) {
		super.click(event);
		// Inherit and override both redisplay the ConfigurableProperty's current value after
		// super.click has handled the icon itself.
		if (event.getSource() == this.getInheritIcon()) {
			setInternalValue((PasswordObject) getConfigurableProperty().getValue());
		}
		else if (event.getSource() == this.getOverrideIcon()) {
			PasswordObject password = (PasswordObject) getConfigurableProperty().getValue();
			setInternalValue(password);
		}
		else if (event.getSource() == this.changePasswordIcon) {
			changePassword();
		}
		else if (event.getSource() == this.getUndefinePropertyIcon()) {
			resetPassword();
		}
	}

	@Override
	protected void updateUI(ConfigurableProperty property) {
		addCommonIconsForProperty(property);
		// Only the text box is made read-only here. Whether the secret can be changed depends on
		// the change icon, which is hidden for read-only properties.
		getInnerField().setReadOnly(true); //appearance of the PasswordObjectField
		boolean visible = !property.isReadOnly();
		this.changePasswordIcon.setVisible(visible);
	}

	private void changePassword() {
		// Starts from the displayed text. For example, "[EXTERNAL] db.pwd" gives EXTERNAL mode,
		// and after the prefix is removed and trimmed the initial value is "db.pwd".
		String initValue = getInnerField().getValue().getPassword();
		StorageMode initMode = getInitialStorageMode(initValue);
		if (initMode == StorageMode.EXTERNAL) {
			initValue = StringUtils.trim(Strings.CS.removeStart(initValue, "[EXTERNAL]"));
		}

		ConfigurationEnvironment instanceEnvironment = getApplication().getInstanceEnvironment();
		ChangePasswordDialog dialog = new ChangePasswordDialog(getConfigurableProperty().getDisplayName(), initMode, initValue,
				instanceEnvironment, getApplication().getEnvironmentSelection());
		// The intersection cast makes the lambda Serializable. A null confirmed value means the
		// dialog closed without confirmation: the display is relocked and nothing is stored.
		dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
			String confirmedNewPassword = dialog.getConfirmedNewValue();
			if (confirmedNewPassword == null) {
				getInnerField().setReadOnly(true);
				return;
			}
			StorageMode storageMode = dialog.getStoredAs();
			updatePassword(confirmedNewPassword, storageMode);
		});
	}

	private StorageMode getInitialStorageMode(String initValue) {

		// EXTERNAL is chosen only when a sensitive values provider exists and the display is blank
		// or an external label. A blank display without a provider gives MASKED, and any other
		// text, such as the plain mask or a file reference, gives PLAIN.
		if (getSensitiveValuesProvider().isPresent()
			&& (StringUtils.isBlank(initValue) || initValue.startsWith("[EXTERNAL]"))) {
			return StorageMode.EXTERNAL;
		}

		if (StringUtils.isBlank(initValue) || SCRAMBLED_SECRET.equals(initValue)) {
			return StorageMode.MASKED;
		}

		return StorageMode.PLAIN;
	}

	@SuppressWarnings("unchecked")
	private void updatePassword(String confirmedNewPassword, StorageMode mode) {
		ConfigurableProperty configurableProperty = getConfigurableProperty();
		// The property is unlocked for the write, and afterwards its read-only state is recomputed
		// with determineReadOnlyState rather than restored.
		configurableProperty.setReadOnly(false);

		PasswordObjectBuilder passwordObjectBuilder = PasswordObject.builder().password(confirmedNewPassword);

		// The external-file flag is set independently of the mode, so it can combine with
		// scrambled or external storage.
		if (PropertyExternalFileUtils.isStringInExternalFile(confirmedNewPassword)) {
			passwordObjectBuilder.externalFile(true);
		}

		if (mode == StorageMode.MASKED) {
			passwordObjectBuilder.scrambled(true);
		}
		else if (mode == StorageMode.EXTERNAL) {
			Optional<SensitiveValuesProvider> provider = getSensitiveValuesProvider();
			// In EXTERNAL mode the dialog value is the storage id, not the secret. The id is
			// stored, and the password becomes the provider's lookup result, or null when there is
			// no provider or no value.
			Optional<String> sensitiveValue = provider.flatMap(p -> p.getSensitiveValue(confirmedNewPassword));
			passwordObjectBuilder
				.externalStorageId(Optional.of(confirmedNewPassword))
				.password(sensitiveValue.orElse(null));
		}

		PasswordObject passwordObject = passwordObjectBuilder.build();
		configurableProperty.setValue(passwordObject);
		configurableProperty.setReadOnly(configurableProperty.determineReadOnlyState());

		// The same object is redisplayed, so the text box shows the label or mask matching the new
		// storage mode.
		setInternalValue(passwordObject);
		Notification.show(configurableProperty.getDisplayName() + " updated.", Notification.Type.TRAY_NOTIFICATION);
	}

	private Optional<SensitiveValuesProvider> getSensitiveValuesProvider() {
		return ((ConfigEditorApplication) UI.getCurrent()).getConfigurationDictionary().getSensitiveValuesProvider();
	}

	private void resetPassword() {
		setInternalValue(null);
	}

	@Override
	protected boolean isUndefineButtonVisible() {
		// The undefine icon stays hidden while the stored password is null. This includes an
		// external-storage object whose lookup found no value.
		return super.isUndefineButtonVisible() && ((PasswordObject) getConfigurableProperty().getValue()).getPassword() != null;
	}

	protected boolean shouldHideErrors() {
		// An empty or null PasswordObject is displayed as null, so for a required field with no
		// text and no component error yet, errors stay hidden.
		return isRequired() &&
			   getInnerField().getValue().getPassword() == null &&
			   getComponentError() == null;
	}

}
