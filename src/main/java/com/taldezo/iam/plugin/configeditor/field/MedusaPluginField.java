/*
 * Edits a property that points to another plugin configuration through a combo box, with icons to
 * create a new connected plugin, jump to the referenced one, inherit or override. When the value
 * comes from a global reference, the data source is wrapped so the combo shows nothing. Selection
 * changes pass through valueChange into updateValueInConfiguration. That method compares the
 * selection with the stored value and runs a ChangePropertyConfigurationCommand only when they
 * differ. A cleared selection is replaced by the annotation's default plugin class, if one is
 * declared.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.command.ChangePropertyConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.command.CreateNewConnectedPluginConfigurationCommand;
import com.taldezo.iam.plugin.configeditor.data.ConfigurableProperty;
import com.taldezo.iam.plugin.configeditor.data.PropertyAdapter;
import com.taldezo.iam.plugin.configeditor.ui.dialog.NewPluginDialog;
import com.taldezo.iam.plugin.configeditor.util.GuiResources;
import com.taldezo.iam.plugin.framework.application.configuration.DefaultPluginConfiguration;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.event.MouseEvents;
import com.vaadin.ui.Image;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.data.Validator;
import com.vaadin.v7.ui.AbstractField;
import com.vaadin.v7.ui.ComboBox;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Optional;

public class MedusaPluginField extends MedusaField<PluginProperty, Object> {

	// 'follow' icon
	private final Image followIcon;

	// 'new plugin' icon
	private final Image newIcon = makeIcon(GuiResources.ICON_NEW, "Create a new plugin.", "with-hand", this);

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public MedusaPluginField(PropertyAdapter<PluginProperty> propertyAdapter) {
		super(propertyAdapter, true);

		newIcon.addStyleName("newPluginIcon");

		followIcon = makeIcon(GuiResources.ICON_FOLLOW, "Navigate to this plugin.", "with-hand", this);
		followIcon.addStyleName("navigateToPluginIcon");
	}

	@Override
	public AbstractField<Object> createInnerField() {
		ComboBox combo = new PluginComboBox();
		combo.setWidth("100%");
		// Invalid entries are refused but clearing is allowed. updateValueInConfiguration turns a
		// cleared selection into the default plugin or null.
		combo.setInvalidAllowed(false);
		combo.setNullSelectionAllowed(true);
		combo.setBuffered(false);
		combo.setImmediate(true);

		return combo;
	}

	@Override
	public void setPropertyDataSource(Property newDataSource) {
		// The mapper makes globally referenced values appear as null. When no adapter can be
		// built, the original source is bound unchanged.
		Optional<Property<?>> adapter = ValueMapperPropertyAdapter.fromPropertyDataSource(newDataSource, this::mapGlobalPluginValueToNull);
		super.setPropertyDataSource(adapter.orElse(newDataSource));

		// The drop handler is rebuilt on every rebind, so it targets the current inner field.
		getDndWrapper().setDropHandler(new PluginDropHandler(getApplication(), getInnerField()));

		updateUiAndValidate();
	}

	private Object mapGlobalPluginValueToNull(ConfigurableProperty configurableProperty) {
		if (configurableProperty.isValueFromGlobalReference()) {
			return null;
		}
		return configurableProperty.getValue();
	}

	@Override
	public Class<?> getType() {
		// Reports the plugin configuration type instead of the Object type of the inner combo box.
		return MutablePluginConfiguration.class;
	}

	@Override
	protected void setInternalValue(Object newValue) {
		super.setInternalValue(newValue);

		// The combo's read-only state is taken from the data source, not from the combo's previous
		// state.
		boolean backupReadonly = getPropertyDataSource().isReadOnly();
		getInnerField().setReadOnly(false);
		getInnerField().setValue(newValue);
		getInnerField().setReadOnly(backupReadonly);
	}

	@Override
	public Object getValue() {
		return getInnerField().getValue();
	}

	@Override
	public PluginComboBox getInnerField() {
		return (PluginComboBox) super.getInnerField();
	}

	@Override
	public void click(MouseEvents.ClickEvent event) {
		super.click(event);

		if (event.getSource() == getInheritIcon()) {
			updateSelectablePluginConfigurations();
			setInternalValue(getPropertyAdapter().getValue().orElse(null));
			updateUiAndValidate();
		}
		else if (event.getSource() == getOverrideIcon()) {
			// The value is captured before the items are refreshed, because refreshing may change
			// the combo selection. It is then restored and written through
			// updateValueInConfiguration, which stores it only if it differs from the mapped
			// stored value.
			Object valueBeforeChangeOfInnerField = getPropertyAdapter().getValue().orElse(null);
			updateSelectablePluginConfigurations();
			setInternalValue(valueBeforeChangeOfInnerField);

			updateValueInConfiguration();
		}
		else if (event.getSource() == newIcon) {
			createNewPlugin();
		}
		else if (event.getSource() == followIcon) {
			getApplication().selectConfiguration((MutablePluginConfiguration) getConfigurableProperty().getValue());
		}
	}

	private void updateSelectablePluginConfigurations() {
		// The combo is unlocked only to refresh its items, and its prior read-only state is
		// restored afterwards.
		boolean readOnlyState = getInnerField().isReadOnly();
		getInnerField().setReadOnly(false);
		getInnerField().updateSelectablePluginConfigurations();
		getInnerField().setReadOnly(readOnlyState);
	}

	private void createNewPlugin() {
		NewPluginDialog dialog;
		try {
			// InitializeException is checked and click() declares no exceptions, so it is rethrown
			// unchecked.
			dialog = new NewPluginDialog(getPropertyAdapter().getPluginConfiguration(), null, getPropertyAdapter().getConfigFieldType());
		}
		catch (InitializeException e) {
			throw new IllegalStateException(e);
		}
		UI.getCurrent().addWindow(dialog);

		// A null plugin configuration means the dialog was cancelled. Otherwise the command
		// connects the new plugin to this property, validation and form fields are refreshed, and
		// the editor navigates to it if the user asked.
		dialog.addCloseListener((Window.CloseListener & Serializable) e -> {
			MutablePluginConfiguration pc = ((NewPluginDialog) e.getSource()).getPluginConfiguration();
			if (pc != null) {
				new CreateNewConnectedPluginConfigurationCommand(getApplication().getConfigurationDictionary(), pc, getConfigurableProperty())
						.execute();
				getApplication().updateValidationState();
				getApplication().updateFormFields();
				if (dialog.isEditAfterCreatingPlugin()) {
					getApplication().selectConfiguration(pc);
				}
			}
		});
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		// super.valueChange runs only when a change was actually stored. A cleared selection in
		// inherited mode, or an unchanged selection, ends here.
		if (!updateValueInConfiguration()) {
			return;
		}
		super.valueChange(event);
	}


	private boolean updateValueInConfiguration() {
		MutablePluginConfiguration newSelectedItem = (MutablePluginConfiguration) getInnerField().getValue();
		// The comparison uses the mapped value, so a globally referenced value counts as null. For
		// example, with global reference X, explicitly selecting X differs from null and is stored
		// as an explicit value.
		MutablePluginConfiguration itemBeforeChange = (MutablePluginConfiguration) mapGlobalPluginValueToNull(getConfigurableProperty());

		if (newSelectedItem == null) {
			if (getConfigurableProperty().getValueStatus().equals(ConfigurableProperty.ValueStatus.INHERITED_FROM_PARENT)) {
				return false; //value in inherited mode, no dropdown change, nothing to do
			}
			newSelectedItem = getDefaultIfAvailable(); // set to default if there is one, or null
		}
		else if (newSelectedItem.equals(itemBeforeChange)) {
			return false; //same value, nothing to do
		}

		// New selected item is different to existing value. This new value "newSelectedItem" will be stored,
		// either the explicitly connected one, or the default, or null.
		executePropertyChangedCommand(newSelectedItem);
		return true;
	}

	private MutablePluginConfiguration getDefaultIfAvailable() {
		Class<?> defaultValue = ((PluginProperty) getPropertyAdapter().getFieldAnnotation()).defaultValue();
		// Object.class means no default was declared. For example, a defaultValue of some
		// implementation class gives a synthetic DefaultPluginConfiguration named by that class's
		// fully qualified name.
		if (defaultValue != Object.class) {
			// showing FQN of the concrete class, although it would be better to show the display name given via @PluginClass
			MutablePluginConfiguration defaultPc = new DefaultPluginConfiguration(null, defaultValue.getName());
			defaultPc.setSynthetic(true); //marker just for GUI processing
			defaultPc.setGlobalConfiguration(getApplication().getConfigurationDictionary());
			return defaultPc;
		}
		return null;
	}

	private void executePropertyChangedCommand(MutablePluginConfiguration newValue) {
		ChangePropertyConfigurationCommand<MutablePluginConfiguration> command =
				ChangePropertyConfigurationCommand.<MutablePluginConfiguration> createChangePluginPropertyConfigurationCmdBuilder()
						.property(getConfigurableProperty()).newValue(newValue).build();
		command.execute();
	}

	@Override
	protected boolean isDefaultIconVisible(Object value) {
		// The value argument is ignored; visibility depends only on whether the value comes from
		// the default and the property is not inherited.
		return isValueFromDefault() && !getConfigurableProperty().isInherited();
	}

	@Override
	protected void updateUI(ConfigurableProperty property) {
		addCommonIconsForProperty(property);

		// The new-plugin icon is hidden for read-only properties, and the follow icon is shown
		// only while the property has a value to navigate to.
		setIconVisible(newIcon, !getConfigurableProperty().isReadOnly(), false);
		setIconVisible(followIcon, getConfigurableProperty().getValue() != null, false);
	}

	public void addValidator(Validator validator) {
		// validators are ignored for this field
	}

}
