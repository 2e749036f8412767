/*
 * Turns one parsed setSimpleProperty entry into a domain modification that sets or clears a scalar
 * property. The value key has three outcomes through its deserializer: a scalar becomes
 * Optional.of(text), an explicit null becomes Optional.empty(), and a missing key makes parsing
 * fail. validate() checks only the shared fields. toConfigModification() hands the Optional value
 * through unchanged, next to the converted pluginType and the wrapped nullable options.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigSetSimplePropertyModification;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Function;

public record SetSimplePropertyModification(
    @JsonProperty("plugin") String plugin,
    @JsonProperty("pluginType") String pluginType,
    @JsonProperty("property") String property,
    @JsonProperty("value") @Nullable @JsonDeserialize(using = SetSimplePropertyModification.SimplePropertyValueDeserializer.class) Optional<String> value,
    @JsonProperty("context") @Nullable String context,
    @JsonProperty("env") @Nullable String env,
    @JsonProperty("failOnError") @Nullable Boolean failOnError,
    @JsonProperty("comment") @Nullable String comment
) implements PropertyModification {

  @Override
  public void validate() throws ConfigReader.ConfigLoaderException {
    // Value needs no check here, since its presence is already enforced while parsing.
    validatePropertyModification("setSimpleProperty");
  }

  @Override
  public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
    // Value is already an Optional, so it is passed on as is, while the nullable options are
    // wrapped here.
    return ConfigSetSimplePropertyModification.builder()
        .plugin(plugin)
        .pluginType(shortnameToTypeConverter.apply(pluginType))
        .property(property)
        .value(value)
        .context(Optional.ofNullable(context))
        .env(Optional.ofNullable(env))
        .failOnError(Optional.ofNullable(failOnError))
        .comment(Optional.ofNullable(comment)).build();
  }

  private static class SimplePropertyValueDeserializer extends JsonDeserializer<Optional<String>> {
    @Override
    public Optional<String> deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException {
      JsonNode node = deserializationContext.readTree(parser);
      // The error message lists null as allowed because explicit nulls are handled by
      // getNullValue, not by this branch.
      if (!node.isValueNode()) {
        throw new StreamConstraintsException("Parameter '%s' needs to be of type string, number, boolean or null".formatted("value"));
      }
      // A scalar such as false becomes Optional.of("false"), and the empty string gives
      // Optional.of(""), not an empty Optional.
      return Optional.ofNullable(node.asText());
    }

    // An explicit null means the property is cleared.
    @Override
    public Optional<String> getNullValue(DeserializationContext ctxt) {
      // With this override the record never receives a Java null for a value key that is present,
      // so the domain side sees Optional.empty() instead.
      return Optional.empty();
    }

    // A missing value is rejected rather than treated as null.
    public Object getAbsentValue(DeserializationContext ctxt) throws JsonMappingException {
      // When Jackson asks for the value of a missing key, throwing here stops the whole entry from
      // being built. The message names the modification and the key.
      throw JsonMappingException.from(ctxt, "Error while parsing '%s' modification. Parameter '%s' is required".formatted("setSimpleProperty", "value"));
    }
  }
}
