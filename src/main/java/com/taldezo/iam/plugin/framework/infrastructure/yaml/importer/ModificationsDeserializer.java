/*
 * Turns the YAML 'modifications' sequence into a list of Modification objects. The whole node is
 * read as a tree and checked to be an array. Each element must be a non-null object with exactly
 * one key taken from ALLOWED_TYPES before the codec maps it to Modification. Every rejection is
 * raised as a StreamConstraintsException whose message carries the entry's position, for example
 * 'modifications[2]', so a bad entry can be found in the source file.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer;

import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.Modification;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ModificationsDeserializer extends JsonDeserializer<List<Modification>> {
  /**
   * Accepted single keys of a modification entry; the list order is the order printed in error
   * messages.
   */
  private static final List<String> ALLOWED_TYPES =
      List.of(
          "connectPlugin",
          "connectToList",
          "connectToMap",
          "removeProperty",
          "setSimpleProperty",
          "insertSimpleListElement",
          "removeListElement");

  @Override
  public List<Modification> deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException, JacksonException {
    final ObjectCodec codec = parser.getCodec();
    var modificationsNode = deserializationContext.readTree(parser);

    if (modificationsNode.getNodeType() != JsonNodeType.ARRAY) {
      throw new StreamConstraintsException(
          "'%s' must be a YAML array".formatted("modifications"));
    }

    List<Modification> result = new ArrayList<>();
    // Zero-based position used only in error messages; it advances after an entry is added, and
    // since every failure throws, it always equals the current entry's position.
    var index = 0;
    for (JsonNode modificationNode : modificationsNode) {
      if (modificationNode.isNull()) {
        throw new StreamConstraintsException(
            "Parsing error at 'modifications[%s]'. Each modification must not be null".formatted(index));
      }
      if (modificationNode.getNodeType() != JsonNodeType.OBJECT) {
        throw new StreamConstraintsException(
            "Parsing error at 'modifications[%s]'. Each modification must be a YAML object".formatted(index));
      }
      Set<Map.Entry<String, JsonNode>> modificationNodeProperties = modificationNode.properties();
      // An entry such as {removeProperty: {...}} passes; {a: 1, b: 2} or an empty object fails
      // here, before the key itself is checked.
      if (modificationNodeProperties.size() != 1) {
        throw new StreamConstraintsException(
            "Parsing error at 'modifications[%s]'. Each modification must define exactly one modification key of %s".formatted(index, ALLOWED_TYPES));
      }

      var modification = modificationNodeProperties.iterator().next();
      var modificationType = modification.getKey();

      if (ALLOWED_TYPES.stream().noneMatch(modificationType::equals)) {
        throw new StreamConstraintsException(
            "Parsing error at 'modifications[%s]'. Unknown modification key '%s'. Allowed values are %s".formatted(index, modificationType, ALLOWED_TYPES));
      }

      // Mapping failures are rethrown with the path narrowed to the key, e.g.
      // 'modifications[0].connectPlugin', followed by the original message without its location
      // details.
      try {
        Modification mod = codec.treeToValue(modificationNode, Modification.class);
        result.add(mod);
        index++;
      } catch (JsonMappingException e) {
        // Propagate the original exception message together with the modification location.
        throw new StreamConstraintsException("Parsing error at 'modifications[%d].%s'. %s"
            .formatted(index, modificationType, e.getOriginalMessage()));
      }
    }
    // An empty array yields an empty list.
    return result;
  }

}
