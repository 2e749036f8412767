/*
 * Builds an XStream instance tied to the configuration model. It uses a StAX driver with a fixed
 * default namespace, converters for the configuration, history, plugin and property types, and
 * element aliases that match the tags those converters write and compare. XStream calls the
 * overridden setup methods while it is being constructed, so the aliases, converters and type
 * permission are in place once the constructor returns.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.security.NoTypePermission;

/**
 * Medusa configuration specific xstream instance.
 */
public class MedusaConfigXStream extends XStream {
	
	public MedusaConfigXStream() {
		// The driver comes from a static method because no instance member can be used before the
		// superclass constructor runs.
		super(createDriver());
		// Aliases resolve to the configuration classes of this class's loader (a webapp's own), not
		// to copies that a parent loader also holds.
		setClassLoader(MedusaConfigXStream.class.getClassLoader());
	}

	@Override
	protected void setupConverters() {
        // There is no super call, so the converters registered here take the place of the ones
        // XStream would install by default.
        registerConverter(new MedusaConfigurationElementConverter(),PRIORITY_NORMAL);
        registerConverter(new HistoryItemConverter(),PRIORITY_NORMAL);
        registerConverter(new PluginConverter(),PRIORITY_NORMAL);
        registerConverter(new SimplePropertyConverter(),PRIORITY_NORMAL);
        registerConverter(new SimpleListPropertyConverter(),PRIORITY_NORMAL);
        registerConverter(new PluginPropertyConverter(),PRIORITY_NORMAL);
        registerConverter(new PluginListPropertyConverter(),PRIORITY_NORMAL);
        registerConverter(new PluginMapPropertyConverter(),PRIORITY_NORMAL);
	}

	@Override
	protected void setupAliases() {
		alias("medusaConfiguration", MedusaConfigurationElement.class);
		alias(HistoryItemConverter.TAG_HISTORY_ITEM, HistoryItemConverter.class);
		alias(PluginConverter.TAG_PLUGIN, Plugin.class);
		// These literal tag names must stay equal to the ones PluginConverter compares when it
		// dispatches a plugin's child elements.
		alias("property", SimpleProperty.class);
		alias("propertyList", SimpleListProperty.class);
		alias("pluginProperty", PluginProperty.class);
		alias(PluginListPropertyConverter.TAG_PROPERTY_PLUGINLIST, PluginListProperty.class);
		alias(PluginMapPropertyConverter.TAG_PROPERTY_PLUGINMAP, PluginMapProperty.class);
	}

	@Override
	protected void setupSecurity() {
		// All permissions are cleared first, and then only the root configuration class is allowed
		// by type.
		addPermission(NoTypePermission.NONE);
		allowTypes(new Class[] {MedusaConfigurationElement.class});
	}

	private static HierarchicalStreamDriver createDriver() {
		QNameMap qmap = new QNameMap();
		// Elements are read and written in this namespace, and the root converter also writes it
		// as the xmlns attribute.
		qmap.setDefaultNamespace("http://www.configvendor.example");
		return new StaxDriver(qmap);
	}
}
