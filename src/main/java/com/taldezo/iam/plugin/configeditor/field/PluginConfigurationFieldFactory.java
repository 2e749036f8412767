/*
 * Builds the form editor for one property of a plugin configuration form item, choosing by the
 * property id string. Only "parentConfiguration", "displayName", "comment", "identifier" and
 * "uuid" get a field; any other id returns null. Every call first clears read-only on the item's
 * property, and the chosen branch may change that again.
 */
package com.taldezo.iam.plugin.configeditor.field;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.plugin.configeditor.ConfigEditorApplication;
import com.taldezo.iam.plugin.configeditor.data.PluginConfigurationFormItem;
import com.taldezo.iam.plugin.configeditor.util.PluginDocumentation;
import com.taldezo.iam.plugin.framework.application.configuration.MutablePluginConfiguration;
import com.vaadin.server.Sizeable;
import com.vaadin.v7.data.fieldgroup.DefaultFieldGroupFieldFactory;
import com.vaadin.v7.ui.DefaultFieldFactory;
import com.vaadin.v7.ui.Field;
import com.vaadin.v7.ui.TextArea;

public class PluginConfigurationFieldFactory extends DefaultFieldGroupFieldFactory {

	private static final ELogger LOG = ELoggerFactory.getLogger(PluginConfigurationFieldFactory.class);

	/**
	 * Pixel width for the name field, visible within the package.
	 */
	static final int FIELD_WIDTH_WIDE = 360;
	private final ConfigEditorApplication app;

	public PluginConfigurationFieldFactory(ConfigEditorApplication app) {
		this.app = app;
	}

	public Field<?> createField(PluginConfigurationFormItem pcfItem, Object propertyId) {
		Object o = null;
		// Cleared before branching, so the "identifier" branch, through `PluginDisplayNameField`,
		// can set it back to read-only for the module tree root.
		pcfItem.getItemProperty(propertyId).setReadOnly(false);
		if (propertyId.equals("parentConfiguration")) {

			MutablePluginConfiguration child = pcfItem.getBean();

			ParentConfigurationField pcf = new ParentConfigurationField(child, app);
			try {
				// Candidates are limited by the bean's own plugin class and the selected
				// environment, and entries without a display name are then dropped; if init
				// throws, the error is logged and the field is still returned.
				pcf.getInnerField().initSelectablePlugins(child,
														child.getPluginClass(),
														app.getSelectedConfigurationEnvironment());
				pcf.getInnerField().removePluginsWithoutDisplayName();
			} catch (InitializeException e) {
				LOG.error(LogTypes.CONFIGURATION_ERROR, "Initialize Exception: " + e.getMessage(), e);
			}

			pcf.setCaption(null);

			o = pcf;
		} else if (propertyId.equals("displayName")) {
			PluginNameField pcf = new PluginNameField();

			// Add the plugin documentation of the current configuration to the name field.
			createPluginDocumentation(pcfItem, pcf);

			pcf.setWidth(FIELD_WIDTH_WIDE, Sizeable.Unit.PIXELS);
			pcf.setCaption(null);

			o = pcf;
		} else if (propertyId.equals("comment")) {
			TextArea rta = new TextArea();

			rta.setWidth("100%");
			rta.setHeight(124, Sizeable.Unit.PIXELS);

			rta.setCaption(null);
			// With no caption, the description carries a caption built from the property id.
			rta.setDescription(DefaultFieldFactory.createCaptionByPropertyId(propertyId));
			// A null comment is shown as empty text.
			rta.setNullRepresentation("");
			rta.setWordwrap(true);

			o = rta;
		} else if (propertyId.equals("identifier")) {
			// The "identifier" property is edited by `PluginDisplayNameField`, while "uuid" below
			// uses `PluginIdentifierField`.
			o = new PluginDisplayNameField(pcfItem, propertyId).getField();
		} else if (propertyId.equals("uuid")) {
			o = new PluginIdentifierField(pcfItem).getField();
		}

		return (Field<?>) o;
	}

	/**
	 * Sets the documentation of the configured plugin class as info on the name field.
	 *
	 * @param pcfItem the form item containing details about the currently selected
	 *            configuration
	 * @param pcf     the created plugin name field that should get the documentation
	 */
	private void createPluginDocumentation(PluginConfigurationFormItem pcfItem, PluginNameField pcf) {
		try {
			// If the plugin class cannot be loaded, the error is logged and the name field gets no
			// info.
			String documentation =
			                     PluginDocumentation.buildDocumentation(pcfItem
																										   .getBean()
																																	.getPluginClass());
			pcf.setInfo(documentation);
		} catch (InitializeException e) {

			LOG.error(LogTypes.CONFIGURATION_ERROR, "Initialize Exception: " + e.getMessage(), e);
		}
	}
}
