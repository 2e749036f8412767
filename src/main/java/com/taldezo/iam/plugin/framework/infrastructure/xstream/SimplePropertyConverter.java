/*
 * Converts a single-valued property to and from an XML property element. The element's text is the
 * value, and an optional secureExternalStorageId attribute is carried alongside it. Construction,
 * class and tag name are supplied to AbstractPropertyConverter, which calls the two hooks below
 * for the element's own content.
 */
package com.taldezo.iam.plugin.framework.infrastructure.xstream;

import com.taldezo.iam.plugin.framework.domain.model.property.SimpleProperty;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class SimplePropertyConverter extends AbstractPropertyConverter<SimpleProperty> {

  static final String TAG_PROPERTY_SIMPLE = "property";
  private static final String SECURE_EXTERNAL_STORAGE_ID_ATTR = "secureExternalStorageId";

  @Override
  protected Class<SimpleProperty> getPropertyClass() {
    return SimpleProperty.class;
  }

  @Override
  protected SimpleProperty createNewProperty(String name, Optional<String> envid, Optional<String> context, Optional<String> variable) {
    return new SimpleProperty(name, envid, context, variable);
  }

  @Override
  protected void unmarshalCustomAttributes(SimpleProperty property, HierarchicalStreamReader reader, UnmarshallingContext context) {
    // trimToNull turns a missing, empty or whitespace-only attribute or text into null, so "  "
    // and an absent value are stored the same way.
    property.setSecureExternalStorageId(StringUtils.trimToNull(reader.getAttribute(SECURE_EXTERNAL_STORAGE_ID_ATTR)));
    property.setValue(StringUtils.trimToNull(reader.getValue()));
  }

  @Override
  protected void marshalCustomAttributes(SimpleProperty property, HierarchicalStreamWriter writer, MarshallingContext context) {
    // An absent value writes no element text, and the attribute is written only when its Optional
    // holds a value.
    if (property.getValue().isPresent()) {
      writer.setValue(property.getValue().get());
    }
    XStreamHelper.writeAttributeIfValueIsPresent(writer, SECURE_EXTERNAL_STORAGE_ID_ATTR, property.getSecureExternalStorageId());
  }

  @Override
  protected String tagName() {
    return TAG_PROPERTY_SIMPLE;
  }
}
