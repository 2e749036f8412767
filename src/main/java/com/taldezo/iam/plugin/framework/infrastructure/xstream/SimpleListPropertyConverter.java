/*
 * Reads and writes a list of plain string values as XML, nested under a propertyList element with
 * one propertyValue child per entry. Construction, class and tag lookups are supplied to
 * AbstractPropertyConverter. This class only fills in how the child values are parsed and written,
 * keeping the order in which they are read or iterated.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.property.SimpleListProperty;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class SimpleListPropertyConverter extends AbstractPropertyConverter<SimpleListProperty> {

  static final String TAG_PROPERTY_SIMPLELIST = "propertyList";
  private static final String TAG_PROPERTY_VALUE = "propertyValue";

  @Override
  protected Class<SimpleListProperty> getPropertyClass() {
    return SimpleListProperty.class;
  }

  @Override
  protected SimpleListProperty createNewProperty(String name, Optional<String> envid, Optional<String> context,
      Optional<String> variable) {
    return new SimpleListProperty(name, envid, context, variable);
  }

  @Override
  protected void unmarshalCustomAttributes(SimpleListProperty property, HierarchicalStreamReader reader, UnmarshallingContext context) {
    while (reader.hasMoreChildren()) {
      reader.moveDown();
      // Any other child tag stops the whole read with a ConversionException rather than being
      // skipped, for example a propertyList containing a foo element fails on foo.
      if (!TAG_PROPERTY_VALUE.equals(reader.getNodeName())) {
        throw new ConversionException("Only " + TAG_PROPERTY_VALUE + " tags are allowed here. Unexpected tag " + reader.getNodeName());
      }
      // Each value is trimmed before it is added, so " a " becomes "a"; StringUtils.trim returns
      // null for a null input.
      property.addValue(
          StringUtils.trim(reader.getValue()));
      reader.moveUp();
    }
  }

  @Override
  protected void marshalCustomAttributes(SimpleListProperty property, HierarchicalStreamWriter writer, MarshallingContext context) {
    for (String value : property.getValues()) {
      writer.startNode(TAG_PROPERTY_VALUE);
      writer.setValue(value);
      writer.endNode();
    }
  }

  @Override
  protected String tagName() {
    return TAG_PROPERTY_SIMPLELIST;
  }
}
