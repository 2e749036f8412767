/*
 * Handles a property whose value maps string keys to plugins. Each map entry becomes a nested
 * plugin element with an extra key attribute. On writing, a converter made for that one entry adds
 * the key through the plugin converter's hook. On reading, the key is taken from the plugin
 * element before the plugin itself is converted.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;
import java.util.Optional;

/**
 * Converts a {@link PluginMapProperty} to xml and back.
 */
class PluginMapPropertyConverter extends AbstractPropertyConverter<PluginMapProperty> {
    static final String TAG_PROPERTY_PLUGINMAP = "pluginMap";
    private static final String PROP_KEY = "key";

    @Override
    protected Class<PluginMapProperty> getPropertyClass() {
        return PluginMapProperty.class;
    }

    @Override
    protected PluginMapProperty createNewProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
        return new PluginMapProperty(name, envid, context, variable);
    }

    @Override
    protected void unmarshalCustomAttributes(PluginMapProperty property, HierarchicalStreamReader reader, UnmarshallingContext context) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (PluginConverter.TAG_PLUGIN.equals(reader.getNodeName())) {
				String key = XStreamHelper.readMandatoryAttribute(reader, PROP_KEY);
                // The duplicate check runs before the plugin is converted, so a second plugin with
                // key a fails without its contents being parsed.
                if (property.getPluginMap().containsKey(key)) {
					throw new ConversionException("Plugin has already key " + key + " defined. A pluginMap does not allow duplicates.");
				}
                Plugin plugin = (Plugin) context.convertAnother(property, Plugin.class);
                property.putPlugin(key, plugin);
            } else {
                throw new ConversionException("Inner tag must be of type plugin and not " + reader.getNodeName());
            }
            reader.moveUp();
        }
    }

    @Override
    protected void marshalCustomAttributes(PluginMapProperty property, HierarchicalStreamWriter writer, MarshallingContext context) {
        for (Map.Entry<String, Plugin> entry : property.getPluginMap().entrySet()) {
            // Passing a converter bypasses lookup, so this entry's plugin is written by a
            // PluginMapConverter that puts the key on the plugin element; entries appear in the
            // map's iteration order.
            context.convertAnother(entry.getValue(), new PluginMapConverter(entry));
		}
	}

    @Override
    protected String tagName() {
        return TAG_PROPERTY_PLUGINMAP;
    }

    /**
     * Not registered with XStream; one is created per entry and used only to write that entry.
     */
    private static final class PluginMapConverter extends PluginConverter {
        private final Map.Entry<String, Plugin> entry;

        private PluginMapConverter(Map.Entry<String, Plugin> entry) {
            this.entry = entry;
        }

        @Override
        protected void writeAdditionalAttriutes(HierarchicalStreamWriter writer, Plugin plugin) {
            writer.addAttribute(PROP_KEY, entry.getKey());
        }
    }

}
