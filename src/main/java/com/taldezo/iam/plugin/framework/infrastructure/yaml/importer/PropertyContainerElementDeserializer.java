/*
 * Reads a YAML map of property names to values into a PropertyContainerElement, choosing the kind
 * of PropertyElement for each entry from the shape of its value. Null and string values become a
 * single simple value, and an object becomes a single plugin value. A non-empty array is
 * classified by a key that all of its entries share, then handed element by element to the
 * context, which maps each one to the matching value element type. Any other shape, such as a
 * number, boolean, empty array or array with mixed keys, is rejected with a
 * StreamConstraintsException naming the property.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer;

import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginElementOrReference;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginListPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginMapPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.PluginPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.SimpleListPropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element.SimplePropertyValueElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PluginListPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PluginMapPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PluginPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PropertyContainerElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.SimpleListPropertyElement;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.SimplePropertyElement;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PropertyContainerElementDeserializer extends StdDeserializer<PropertyContainerElement> {

  /**
   * Registers the handled type with StdDeserializer.
   */
  public PropertyContainerElementDeserializer() {
    super(PropertyContainerElement.class);
  }

  @Override
  public PropertyContainerElement deserialize(JsonParser parser, DeserializationContext ctx) throws IOException, JsonProcessingException {
    JsonNode propertiesNode = ctx.readTree(parser);
    List<PropertyElement> properties = new ArrayList<>();

    // The root must be a map; a sequence or scalar at this position is rejected before any
    // property is read.
    if (propertiesNode.getNodeType() != JsonNodeType.OBJECT) {
      throw new StreamConstraintsException("Cannot deserialize properties element: not a map");
    }

    for (Map.Entry<String, JsonNode> propertyNode : propertiesNode.properties()) {

      // An explicit null, e.g. 'name:' with nothing after it, still produces a property holding
      // one value element whose fields are all null.
      if (propertyNode.getValue().getNodeType() == JsonNodeType.NULL) {
        properties.add(new SimplePropertyElement(
            propertyNode.getKey(),
            List.of(new SimplePropertyValueElement(null, null, null, null, null))));
      }

      else if (propertyNode.getValue().getNodeType() == JsonNodeType.STRING) {
        // trimToNull strips surrounding whitespace and turns a blank string into null, so ' x '
        // stores 'x' and '  ' stores null.
        properties.add(new SimplePropertyElement(
            propertyNode.getKey(),
            List.of(new SimplePropertyValueElement(StringUtils.trimToNull(propertyNode.getValue().asText()), null, null, null, null))));
      }

      else if (propertyNode.getValue().getNodeType() == JsonNodeType.OBJECT) {
        // A lone object is read as a plugin or reference and wrapped as the only value, with the
        // remaining constructor arguments left null.
        PluginElementOrReference plugin = ctx.readTreeAsValue(
            propertyNode.getValue(),
            PluginElementOrReference.class);
        properties.add(new PluginPropertyElement(
            propertyNode.getKey(),
            List.of(new PluginPropertyValueElement(plugin, null, null, null))));
      }

      else if (propertyNode.getValue().getNodeType() == JsonNodeType.ARRAY) {
        // An empty array is rejected here because allEntriesHaveKey would return true for it and
        // classify it as a simple property.
        if (propertyNode.getValue().isEmpty()) {
          throw new StreamConstraintsException("Invalid empty property '%s' found".formatted(propertyNode.getKey()));
        }

        // The branches are tried in this order, so an array whose entries all contain both 'value'
        // and 'plugin' becomes a simple property; each call gets a fresh iterator from elements().
        if (allEntriesHaveKey(propertyNode.getValue().elements(), "value")) {
          properties.add(deserializeSimpleProperty(ctx, propertyNode));
        }

        else if (allEntriesHaveKey(propertyNode.getValue().elements(), "valueList")) {
          properties.add(deserializeSimpleListProperty(ctx, propertyNode));
        }

        else if (allEntriesHaveKey(propertyNode.getValue().elements(), "plugin")) {
          properties.add(deserializePluginProperty(ctx, propertyNode));
        }

        else if (allEntriesHaveKey(propertyNode.getValue().elements(), "pluginList")) {
          properties.add(deserializePluginListProperty(ctx, propertyNode));
        }

        else if (allEntriesHaveKey(propertyNode.getValue().elements(), "pluginMap")) {
          properties.add(deserializePluginMapProperty(ctx, propertyNode));
        }

        else {
          // Reached when no single key is shared by all entries, e.g. one entry with 'value' and
          // another with 'plugin', or when the entries are scalars rather than maps.
          throw new StreamConstraintsException("Invalid property with name '" + propertyNode.getKey() + "' of unknown type containing: " + propertyNode.getValue().toString());
        }
      }

      else {
        // Numbers, booleans and other scalar node types land here; only null, string, object and
        // array values are accepted.
        throw new StreamConstraintsException("Unsupported property with name '" + propertyNode.getKey() + "' and type: " + propertyNode.getValue().getNodeType());
      }
    }

    return new PropertyContainerElement(properties);
  }

  /**
   * Each array entry is mapped by the context to SimplePropertyValueElement, keeping entry order;
   * any mapping error propagates unchanged.
   */
  private static PropertyElement deserializeSimpleProperty(DeserializationContext ctx, Map.Entry<String, JsonNode> entry) throws IOException {
    List<SimplePropertyValueElement> values = new ArrayList<>();
    for (JsonNode simpleNode : entry.getValue()) {
      values.add(ctx.readTreeAsValue(simpleNode, SimplePropertyValueElement.class));
    }
    return new SimplePropertyElement(entry.getKey(), values);
  }

  /**
   * Same pattern as deserializeSimpleProperty, mapping each entry to
   * SimpleListPropertyValueElement.
   */
  private static PropertyElement deserializeSimpleListProperty(DeserializationContext ctx, Map.Entry<String, JsonNode> entry) throws IOException {
    List<SimpleListPropertyValueElement> values = new ArrayList<>();
    for (JsonNode simpleNode : entry.getValue()) {
      values.add(ctx.readTreeAsValue(simpleNode, SimpleListPropertyValueElement.class));
    }
    return new SimpleListPropertyElement(entry.getKey(), values);
  }

  private static PropertyElement deserializePluginProperty(DeserializationContext ctx, Map.Entry<String, JsonNode> entry) throws IOException {
    List<PluginPropertyValueElement> values = new ArrayList<>();
    for (JsonNode pluginNode : entry.getValue()) {
      values.add(ctx.readTreeAsValue(pluginNode, PluginPropertyValueElement.class));
    }
    return new PluginPropertyElement(entry.getKey(), values);
  }

  private static PropertyElement deserializePluginListProperty(DeserializationContext ctx, Map.Entry<String, JsonNode> entry) throws IOException {
    List<PluginListPropertyValueElement> values = new ArrayList<>();
    for (JsonNode pluginListNode : entry.getValue()) {
      values.add(ctx.readTreeAsValue(pluginListNode, PluginListPropertyValueElement.class));
    }
    return new PluginListPropertyElement(entry.getKey(), values);
  }

  /**
   * Same per-entry mapping, producing PluginMapPropertyValueElement values under a
   * PluginMapPropertyElement.
   */
  private static PropertyElement deserializePluginMapProperty(DeserializationContext ctx, Map.Entry<String, JsonNode> entry) throws IOException {
    List<PluginMapPropertyValueElement> values = new ArrayList<>();
    for (JsonNode pluginListNode : entry.getValue()) {
      values.add(ctx.readTreeAsValue(pluginListNode, PluginMapPropertyValueElement.class));
    }
    return new PluginMapPropertyElement(entry.getKey(), values);
  }

  /**
   * Returns false at the first element lacking the key, so it stops early; it consumes the
   * iterator and returns true when there are no elements.
   */
  private static boolean allEntriesHaveKey(Iterator<JsonNode> elements, String key) {
    while (elements.hasNext()) {
      JsonNode node = elements.next();
      if (!node.has(key)) {
        return false;
      }
    }
    return true;
  }
}
