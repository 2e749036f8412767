/*
 * Handles a property whose value is an ordered list of plugins. The shared base converter writes
 * and reads the common property attributes, and this class adds one nested plugin element per list
 * entry, passed to the plugin converter through the context.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Optional;

/**
 * Converts a {@link PluginListProperty} to xml and back.
 */
class PluginListPropertyConverter extends AbstractPropertyConverter<PluginListProperty> {
	static final String TAG_PROPERTY_PLUGINLIST = "pluginList";
	@Override
	protected Class<PluginListProperty> getPropertyClass() {
		return PluginListProperty.class;
	}

	@Override
    protected PluginListProperty createNewProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
		// The four common attributes come from the base converter: the name is mandatory and the
		// other three may be empty.
		return new PluginListProperty(name, envid, context, variable);
	}

    @Override
    protected void unmarshalCustomAttributes(PluginListProperty property, HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Only plugin children are allowed; any other tag ends the whole conversion, and plugins
        // are added in document order.
        while (reader.hasMoreChildren()) {
            reader.moveDown();

            if (PluginConverter.TAG_PLUGIN.equals(reader.getNodeName())) {
                property.addPlugin((Plugin) context.convertAnother(property, Plugin.class));
            } else {
                throw new ConversionException("Inner tag must be of type plugin and not " + reader.getNodeName());
            }
            reader.moveUp();
        }
    }

	@Override
	protected void marshalCustomAttributes(PluginListProperty property, HierarchicalStreamWriter writer, MarshallingContext context) {
		// Plugins are written in list order, so a round trip keeps their sequence.
		for (Plugin plugin : property.getPlugins()) {
			context.convertAnother(plugin);
		}
	}

	@Override
	protected String tagName() {
		return TAG_PROPERTY_PLUGINLIST;
	}
}
