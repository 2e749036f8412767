/*
 * Turns one parsed removeListElement entry into a domain modification that removes a single list
 * entry, chosen either by position or by value. The element key goes through a custom deserializer
 * that accepts only scalars and returns their text. validate() requires the shared fields, exactly
 * one of index or element, and a non-negative index. toConfigModification() maps whichever
 * selector is set to a DeletionTarget and wraps the nullable options in Optionals.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemoveListElementModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.DeletionTarget;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public record RemoveListElementModification(
    @JsonProperty("plugin") String plugin,
    @JsonProperty("pluginType") String pluginType,
    @JsonProperty("property") String property,
    @JsonProperty("index") @Nullable Integer index,
    @JsonProperty("element") @Nullable @JsonDeserialize(using = RemoveListElementModification.ListElementDeserializer.class) String element,
    @JsonProperty("context") @Nullable String context,
    @JsonProperty("env") @Nullable String env,
    @JsonProperty("failOnError") @Nullable Boolean failOnError,
    @JsonProperty("comment") @Nullable String comment
) implements PropertyModification {

  @Override
  public void validate() throws ConfigReader.ConfigLoaderException {
    validatePropertyModification("removeListElement");
    // Counts how many of the two selectors are non-null and requires exactly one. Both set gives 2
    // and neither gives 0, and both fail. Serializable is a type that both Integer and String
    // share, so the two fit in one array.
    if (Stream.of(new Serializable[]{index, element}).filter(Objects::nonNull).count() != 1) {
      throw new ConfigReader.ConfigLoaderException("Exactly one of '%s' or '%s' must be specified.".formatted("index", "element"));
    }
    // This check is reached only when exactly one selector is set. An index of 0 is valid.
    if (index != null && index < 0) {
      throw new ConfigReader.ConfigLoaderException("Invalid modification with 'index' set to '%s'. Index must be greater or equal to 0.".formatted(index));
    }
  }

  @Override
  public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
    return ConfigRemoveListElementModification.builder()
        .plugin(plugin)
        .pluginType(shortnameToTypeConverter.apply(pluginType))
        .property(property)
        .deletionTarget(getDeletionTarget())
        .context(Optional.ofNullable(context))
        .env(Optional.ofNullable(env))
        .failOnError(Optional.ofNullable(failOnError))
        .comment(Optional.ofNullable(comment)).build();
  }

  /**
   * Index is checked first. After a passing validate() exactly one selector is non-null, so the
   * throw below is reached only when both are null, which validate() would have rejected.
   */
  private DeletionTarget getDeletionTarget() {
    if (index != null) {
      return new DeletionTarget.ByIndex(index);
    }
    if (element != null) {
      return new DeletionTarget.ByValue(element);
    }
    throw new IllegalStateException("Either index or element needs to be set.");
  }

  public static class ListElementDeserializer extends JsonDeserializer<String> {
    @Override
    public String deserialize(JsonParser parser, DeserializationContext deserializationContext) throws IOException {
      JsonNode node = deserializationContext.readTree(parser);
      // The rule matches the insert value: an object or array element fails, and a scalar such as
      // 3 is kept as the text "3".
      if (!node.isValueNode()) {
        throw new StreamConstraintsException("Parameter '%s' needs to be of type string, number or boolean".formatted("element"));
      }
      return node.asText();
    }
  }
}
