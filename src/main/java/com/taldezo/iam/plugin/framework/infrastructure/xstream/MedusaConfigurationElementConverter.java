/*
 * Maps the root configuration element. Marshalling adds namespace, schema, version and optional
 * template attributes to the node XStream has already opened for the root, then hands each
 * top-level plugin, and the history entries if there are any, to their converters. Unmarshalling
 * reads those attributes back, walks the children and dispatches on each tag name. Plugins and the
 * history container are converted, while any other tag, including the retired base configuration
 * tag, ends the read with a ConversionException. The plugin and history converters, reached
 * through the context, each open their own element.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.ConfigHistoryMetaDataItem;
import com.taldezo.iam.plugin.framework.domain.model.ConfigTemplateMetaData;
import com.taldezo.iam.plugin.framework.domain.model.MedusaConfigurationElement;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Converter for xStream that allows to map an config file to xml and vi-versa.
 */
class MedusaConfigurationElementConverter implements Converter {

    static final String TAG_MEDUSA_CONFIGURATION = "medusaConfiguration";

    private static final String PROP_MEDUSA_VERSION = "medusa-version";
    private static final String PROP_MEDUSA_TEMPLATE_NAME = "templateName";
    private static final String PROP_MEDUSA_TEMPLATE_DESCRIPTION = "templateDescription";
    private static final String PROP_MEDUSA_TEMPLATE_TAGS = "templateTags";

    private static final String TAG_BASE_IDENTIFIER = "baseConfiguration";
    private static final String TAG_HISTORY_CONTAINER = "configHistoryMetaData";

    /**
     * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
     */
    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        return MedusaConfigurationElement.class.equals(type);
    }

    /**
     * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object, com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters
     *      .MarshallingContext)
     */
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        // Attributes must be written before any child node, so the top-level attributes come
        // first, then the plugins, then the history.
        MedusaConfigurationElement config = (MedusaConfigurationElement) source;
        writeToplevelNode(writer, config);
        writePlugins(context, config.getToplevelPlugins());
        writeHistory(writer, context, config.getHistory());
    }

    private void writeToplevelNode(HierarchicalStreamWriter writer, MedusaConfigurationElement config) {
        writer.addAttribute("xmlns", "http://www.configvendor.example");
        writer.addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.addAttribute("xsi:schemaLocation", "http://www.configvendor.example medusa-config.xsd");
        XStreamHelper.writeAttributeIfValueIsPresent(writer, PROP_MEDUSA_VERSION, config.getIamVersion());
        // Template name, description and tags are written together or not at all, and the tags are
        // joined with commas, so a list of x and y becomes "x,y".
        config.getTemplateMetaData().ifPresent(template -> {
            writer.addAttribute(PROP_MEDUSA_TEMPLATE_NAME, template.getName());
            writer.addAttribute(PROP_MEDUSA_TEMPLATE_DESCRIPTION, template.getDescription());
            writer.addAttribute(PROP_MEDUSA_TEMPLATE_TAGS, String.join(",", template.getTags()));
        });
    }

    private void writePlugins(MarshallingContext context, List<Plugin> toplevelPlugins) {
        for (Plugin plugin : toplevelPlugins) {
            context.convertAnother(plugin);
        }
    }

    private void writeHistory(HierarchicalStreamWriter writer, MarshallingContext context, List<ConfigHistoryMetaDataItem> history) {
        // An empty history writes no container element; reading such a file leaves the history as
        // the new configuration holds it.
        if (history.isEmpty()) {
            return;
        }
        writer.startNode(TAG_HISTORY_CONTAINER);
        for (ConfigHistoryMetaDataItem historyItem : history) {
            context.convertAnother(historyItem);
        }
        writer.endNode();
    }

    /**
     * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        XStreamHelper.ensureInNode(TAG_MEDUSA_CONFIGURATION, reader);
        MedusaConfigurationElement config = new MedusaConfigurationElement();
        config.setIamVersion(reader.getAttribute(PROP_MEDUSA_VERSION));
        // The schema version is set to the XML schema constant whatever the file contains.
        config.setSchemaVersion(ConfigSchemaVersion.XML_CONFIG_SCHEMA);
        String templateName = reader.getAttribute(PROP_MEDUSA_TEMPLATE_NAME);
        String templateDescription = reader.getAttribute(PROP_MEDUSA_TEMPLATE_DESCRIPTION);
        String templateTags = reader.getAttribute(PROP_MEDUSA_TEMPLATE_TAGS);
        // Template metadata is built only when both name and description are non-blank.
        // StringUtils.split drops empty tokens, so "x,,y" gives x and y, and a missing tags
        // attribute passes null to the metadata.
        if (StringUtils.isNotBlank(templateName) && StringUtils.isNotBlank(templateDescription)) {
            config.setTemplateMetaData(new ConfigTemplateMetaData(templateName, templateDescription, StringUtils.split(templateTags, ",")));
        }

        // Each moveDown is paired with a moveUp, so the child parsers must leave the reader on the
        // child they were given.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            parseInnerNodes(reader, context, config);
            reader.moveUp();
        }

        return config;
    }

    private void parseInnerNodes(HierarchicalStreamReader reader, UnmarshallingContext context, MedusaConfigurationElement config) {
        if (PluginConverter.TAG_PLUGIN.equals(reader.getNodeName())) {
            // With the configuration as parent and Plugin as type, XStream picks the plugin
            // converter, which reads the child the reader is on.
            config.addToplevelPlugin((Plugin) context.convertAnother(config, Plugin.class));
        } else if (TAG_BASE_IDENTIFIER.equals(reader.getNodeName())) {
            // A file that still uses the base configuration tag is rejected outright rather than
            // skipped.
            throw new ConversionException("'" + TAG_BASE_IDENTIFIER + "' is not supported any longer. Please refer to the documentation on how to " +
                "migrate your configuration to use configuration environments.");
        } else if (TAG_HISTORY_CONTAINER.equals(reader.getNodeName())) {
            parseHistory(reader, context, config);
        } else {
            throw new ConversionException(reader.getNodeName() + " is unknown");
        }
    }

    private void parseHistory(HierarchicalStreamReader reader, UnmarshallingContext context, MedusaConfigurationElement config) {
        // Every child of the history container is converted as a history item, whatever its tag
        // name.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            config.addHistoryItem((ConfigHistoryMetaDataItem) context.convertAnother(config, ConfigHistoryMetaDataItem.class));
            reader.moveUp();
        }
    }

}
