/*
 * Writes a plugin as a plugin element that carries its identifying attributes, followed by one
 * child element per property, and reads it back the same way. Properties are converted through the
 * context, so a property that holds plugins calls this converter again and plugins can nest to any
 * depth. On reading, each child tag is matched against the property tag names and turned into the
 * matching property type; a tag outside that set ends the conversion with a ConversionException.
 * The protected hook for extra attributes is how the plugin map converter adds each entry's key.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginMapProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for xStream that allows to map an plugin to xml and vi-versa.
 */
class PluginConverter implements Converter {
	static final String TAG_PLUGIN = "plugin";
	private static final String PROP_UUID = "uuid";
	private static final String PROP_COMMENT = "comment";
	/**
	 * The plugin's name is stored in the id attribute, its template in ref and its type in class.
	 */
	private static final String PROP_NAME = "id";
	private static final String PROP_UUIDREF = "uuidref";
	private static final String PROP_PARENTREF = "ref";
	private static final String PROP_TYPE = "class";

	/**
	 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
	 */
	public final boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		// Exact class match: lookup does not pick this converter for subclasses of Plugin, though
		// a subclass of this converter can still be handed to the context directly.
		return Plugin.class.equals(type);
	}

	/**
	 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters
	 *      .MarshallingContext)
	 */
    public final void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		final Plugin plugin = (Plugin) source;
		writer.startNode(TAG_PLUGIN);
		// Attributes are written before the property children, because attributes can be added
		// only while the element has no child yet.
		writeAttributes(writer, plugin);
		writeInnerNodes(context, plugin);
		writer.endNode();
	}

	private void writeAttributes(HierarchicalStreamWriter writer, final Plugin plugin) {
		writeStandardAttributes(writer, plugin);
		writeAdditionalAttriutes(writer, plugin);
	}

	/** Method that could be implemented to write additional attributes. */
    protected void writeAdditionalAttriutes(HierarchicalStreamWriter writer, Plugin plugin) {
    }

    private void writeStandardAttributes(HierarchicalStreamWriter writer, final Plugin plugin) {
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_TYPE, plugin.getType());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_NAME, plugin.getName());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_UUID, plugin.getUuid());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_PARENTREF, plugin.getTemplate());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_UUIDREF, plugin.getUuidRef());
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_COMMENT, plugin.getComment());
    }

    private void writeInnerNodes(MarshallingContext context, final Plugin plugin) {
		// Properties are written in the order the plugin returns them, and each property converter
		// opens its own element.
		for (Property property : plugin.getProperties()) {
			context.convertAnother(property);
		}
	}

	/**
	 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
	 */
	public final Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		XStreamHelper.ensureInNode(TAG_PLUGIN, reader);

		Plugin plugin = new Plugin();
		// Attributes are read from the plugin element itself before moving into any child; missing
		// ones are stored as null.
		unmarshalAttributes(reader, plugin);

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Properties are added in document order, and moveUp returns the reader to the plugin
			// element before the next child.
			plugin.addProperty(unmarshalProperties(reader, context, plugin));
			reader.moveUp();
		}

		return plugin;
	}

    private Property unmarshalProperties(HierarchicalStreamReader reader, UnmarshallingContext context, Plugin plugin) {
		final String nodeName = reader.getNodeName();
        // These literals must match the aliases registered in MedusaConfigXStream.
        if ("property".equals(nodeName)) {
            return (Property) context.convertAnother(plugin, SimpleProperty.class);
        } else if ("propertyList".equals(nodeName)) {
            return (SimpleListProperty) context.convertAnother(plugin, SimpleListProperty.class);
        } else if ("pluginProperty".equals(nodeName)) {
            return (PluginProperty) context.convertAnother(plugin, PluginProperty.class);
        } else if (PluginListPropertyConverter.TAG_PROPERTY_PLUGINLIST.equals(nodeName)) {
            return (PluginListProperty) context.convertAnother(plugin, PluginListProperty.class);
        } else if (PluginMapPropertyConverter.TAG_PROPERTY_PLUGINMAP.equals(nodeName)) {
            return (PluginMapProperty) context.convertAnother(plugin, PluginMapProperty.class);
        }
        throw new ConversionException(reader.getNodeName() + " is unknown");
    }

	private void unmarshalAttributes(HierarchicalStreamReader reader, Plugin plugin) {
		// The key attribute that a plugin map writes on this same element is not read here; the
		// map converter reads it before converting the plugin.
		plugin.setTemplate(reader.getAttribute(PROP_PARENTREF));
		plugin.setUuid(reader.getAttribute(PROP_UUID));
		plugin.setUuidRef(reader.getAttribute(PROP_UUIDREF));
		plugin.setComment(reader.getAttribute(PROP_COMMENT));
		plugin.setName(reader.getAttribute(PROP_NAME));
		plugin.setType(reader.getAttribute(PROP_TYPE));
	}
}
