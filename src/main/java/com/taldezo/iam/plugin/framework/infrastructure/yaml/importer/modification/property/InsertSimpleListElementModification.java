/*
 * Turns one parsed insertSimpleListElement entry into a domain modification that inserts a scalar
 * into a list property. Jackson fills the record from its named keys, and the value key goes
 * through a custom deserializer that accepts only scalar nodes and returns their text. validate()
 * rejects a missing plugin, pluginType, property or value and a negative index.
 * toConfigModification() then resolves pluginType through the supplied converter, turns index into
 * an insertion position and wraps each nullable option in an Optional.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.connect.InsertionPosition;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigInsertSimpleListElementModification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

public record InsertSimpleListElementModification(
    @JsonProperty("plugin") String plugin,
    @JsonProperty("pluginType") String pluginType,
    @JsonProperty("property") String property,
    @JsonProperty("value") @JsonDeserialize(using = InsertSimpleListElementModification.SimpleListPropertyValueDeserializer.class) String value,
    @JsonProperty("index") @Nullable Integer index,
    @JsonProperty("context") @Nullable String context,
    @JsonProperty("env") @Nullable String env,
    @JsonProperty("failOnError") @Nullable Boolean failOnError,
    @JsonProperty("comment") @Nullable String comment
) implements PropertyModification {

  @Override
  public void validate() throws ConfigReader.ConfigLoaderException {
    // The shared checks run first, so a missing plugin, pluginType or property is reported before
    // a missing value.
    validatePropertyModification("insertSimpleListElement");
    if (value == null) {
      throw new ConfigReader.ConfigLoaderException(exceptionMessageForMissingProperty("insertSimpleListElement", "value"));
    }
    // Zero is accepted as the first slot, and null is allowed here because it means appending at
    // the end. No upper bound is checked.
    if (index != null && index < 0) {
      throw new ConfigReader.ConfigLoaderException("Invalid modification with 'index' set to '%s'. Index must be greater or equal to 0.".formatted(index));
    }
  }

  @Override
  public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
    // Only pluginType passes through the converter; plugin and property are copied as written.
    // Absent context, env, failOnError and comment become Optional.empty().
    return ConfigInsertSimpleListElementModification.builder()
        .plugin(plugin)
        .pluginType(shortnameToTypeConverter.apply(pluginType))
        .property(property)
        .value(value)
        .position(getInsertionPosition())
        .context(Optional.ofNullable(context))
        .env(Optional.ofNullable(env))
        .failOnError(Optional.ofNullable(failOnError))
        .comment(Optional.ofNullable(comment)).build();
  }

  /**
   * For example, index 2 gives AtIndex(2), and a missing index gives AtEnd().
   */
  private InsertionPosition getInsertionPosition() {
    if (index != null) {
      return new InsertionPosition.AtIndex(index);
    }
    return new InsertionPosition.AtEnd();
  }

  public static class SimpleListPropertyValueDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException {
      JsonNode node = deserializationContext.readTree(parser);
      // Objects and arrays are rejected, while numbers and booleans become text: 42 becomes "42"
      // and true becomes "true".
      if (!node.isValueNode()) {
        throw new StreamConstraintsException("Parameter '%s' needs to be of type string, number or boolean".formatted("value"));
      }
      return node.asText();
    }
  }
}
