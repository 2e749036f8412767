/*
 * Converts a plugin-reference property to and from XML for XStream by filling in the hooks of
 * AbstractPropertyConverter: the property class, the constructor, the tag name and the two
 * custom-attribute methods. When reading, the nested element is handed to the XStream context to
 * be converted as a Plugin. When writing, the property's plugin value, if present, is passed back
 * to the context.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.domain.model.property.PluginProperty;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Optional;

class PluginPropertyConverter extends AbstractPropertyConverter<PluginProperty> {

  static final String TAG_PROPERTY_PLUGIN = "pluginProperty";

  @Override
  protected Class<PluginProperty> getPropertyClass() {
    return PluginProperty.class;
  }

  @Override
  protected PluginProperty createNewProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
    return new PluginProperty(name, envid, context, variable);
  }

  @Override
  protected void unmarshalCustomAttributes(PluginProperty property, HierarchicalStreamReader reader, UnmarshallingContext context) {
    // A property element with no child leaves the plugin unset. The moveUp after conversion
    // returns the reader to the property element, so the caller's position stays balanced.
    if (reader.hasMoreChildren()) {
      reader.moveDown();
      property.setPlugin((Plugin) context.convertAnother(property, Plugin.class));
      reader.moveUp();
    }
  }

  @Override
  protected void marshalCustomAttributes(PluginProperty property, HierarchicalStreamWriter writer, MarshallingContext context) {
    if (property.getValue().isPresent()) {
      context.convertAnother(property.getValue().get());
    }
  }

  @Override
  protected String tagName() {
    return TAG_PROPERTY_PLUGIN;
  }
}
