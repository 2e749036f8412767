/*
 * Shows a drop-down list of plugin configurations, filled by a `SelectablePluginConfigurations`
 * helper. The helper is built from a target configuration, a base class, the current application's
 * dictionary and an environment. Each init method replaces the helper and fills the list.
 * `updateSelectablePluginConfigurations` and `removePluginsWithoutDisplayName` reuse the last
 * helper and do nothing if none was set. A built-in value change handler locks text input while a
 * value is chosen and sets or removes the "deprecated" and "unlicensed" style names for the
 * selected configuration.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.taldezo.iam.plugin.framework.misc.config.PluginConfigurationDictionary;
import com.vaadin.ui.UI;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.shared.ui.combobox.FilteringMode;
import com.vaadin.v7.ui.ComboBox;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Optional;

/**
 * Drop-down combo box for {@link MutablePluginConfiguration} objects.
 */
@SuppressWarnings("serial")
public class PluginComboBox extends ComboBox {

	private static final ELogger LOG = ELoggerFactory.getLogger(PluginComboBox.class);
	/**
	 * Empty until an init method runs; the single-argument init stores empty when given null.
	 */
	private Optional<SelectablePluginConfigurations> selectablePluginConfs = Optional.empty();

	@SuppressFBWarnings(value = "MC_OVERRIDABLE_METHOD_CALL_IN_CONSTRUCTOR")
	public PluginComboBox() {
		// Typing matches configurations whose caption contains the text anywhere, not only at its
		// start.
		setFilteringMode(FilteringMode.CONTAINS);
		addValueChangeListener((Serializable & Property.ValueChangeListener) this::handleValueChange);

		// The drop-down shows 20 items per page.
		setPageLength(20);
	}

	@Override
	public Class<?> getType() {
		// Reports the configuration type, so values bound to this box are treated as
		// configurations.
		return MutablePluginConfiguration.class;
	}

	public void initSelectablePluginsWithGlobalPluginReference(MutablePluginConfiguration target,
															   Class<?> baseClass,
															   ConfigurationEnvironment env)
			throws InitializeException {
		// The three helper-building init variants differ only in which fill method they call on
		// the new helper.
		selectablePluginConfs = Optional.of(new SelectablePluginConfigurations(target,
																			 baseClass,
																			 getDictionary(),
																			 env));
		selectablePluginConfs.get().fillComboBoxWithGlobalPluginReference(this);
	}

	public void initSelectablePluginsWithDefaultPlugin(MutablePluginConfiguration target,
													   Class<?> baseClass,
													   Class<?> defaultValue,
													   ConfigurationEnvironment env)
			throws InitializeException {
		selectablePluginConfs = Optional.of(new SelectablePluginConfigurations(target,
																			 baseClass,
																			 getDictionary(),
																			 env));
		selectablePluginConfs.get().fillComboBoxWithDefaultPlugin(this, defaultValue);
	}

	public void initSelectablePlugins(MutablePluginConfiguration target,
									  Class<?> baseClass,
									  ConfigurationEnvironment env)
			throws InitializeException {
		selectablePluginConfs = Optional.of(new SelectablePluginConfigurations(target,
																			 baseClass,
																			 getDictionary(),
																			 env));
		selectablePluginConfs.get().fillComboBox(this);
	}

	public void initSelectablePlugins(SelectablePluginConfigurations selectablePluginConfigurations) {
		selectablePluginConfs = Optional.ofNullable(selectablePluginConfigurations);
		selectablePluginConfs.ifPresent(pc -> pc.fillComboBox(this));
	}

	private PluginConfigurationDictionary getDictionary() {
		// Requires that the current UI is a `ConfigEditorApplication`, because the result is cast
		// without a check.
		return ((ConfigEditorApplication) UI.getCurrent()).getConfigurationDictionary();
	}

	private MutablePluginConfiguration getSelectedPluginConfig() {
		return (MutablePluginConfiguration) this.getValue();
	}

	private void handleValueChange(Property.ValueChangeEvent event) {
		if (event.getProperty().getValue() != null) {
			// Once a value is chosen, free typing is switched off, so the box acts as a pure
			// selector.
			setTextInputAllowed(false);

			try {
				// If loading the plugin class throws here, the error is logged and the license
				// style is not updated either, since both checks share one try block.
				if (isSelectedPluginDeprecated()) {
					addStyleName("deprecated");
				} else {
					removeStyleName("deprecated");
				}

				if (!isSelectedPluginLicensed()) {
					addStyleName("unlicensed");
				} else {
					removeStyleName("unlicensed");
				}
			} catch (InitializeException e) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, "Could not load plugin class: " + e.getMessage(), e);
			}
		} else {
			// Allow free text input unless the field has a global plugin reference
			if (selectablePluginConfs
					.map(configurations -> !configurations.hasGlobalReference())
					.orElse(true)) {
				setTextInputAllowed(true);
			}
		}
	}

	public void updateSelectablePluginConfigurations() {
		if (selectablePluginConfs.isPresent()) {
			selectablePluginConfs.get().fillComboBox(this);
		}
	}

	private boolean isSelectedPluginDeprecated() throws InitializeException {
		// A configuration counts as deprecated when its plugin class carries the
		// `DeprecatedPlugin` annotation.
		return getSelectedPluginConfig().getPluginClass().isAnnotationPresent(DeprecatedPlugin.class);
	}

	private boolean isSelectedPluginLicensed() {
		ConfigEditorApplication configEditor = (ConfigEditorApplication) UI.getCurrent();
		// Licensing is checked by plugin class name through the application's license manager.
		return configEditor.getLicenseManager().isPluginClassLicensed(getSelectedPluginConfig().getPluginClassName());
	}

	public void removePluginsWithoutDisplayName() {
		if (selectablePluginConfs.isPresent()) {
			selectablePluginConfs.get().removePluginsWithoutDisplayName(this);
		}
	}

}
