/*
 * Turns one parsed removeProperty entry into a domain modification that deletes a plugin property.
 * It carries only the target fields and the shared options, so validation is just the common
 * plugin, pluginType and property check. Conversion resolves pluginType through the supplied
 * converter and wraps context, env, failOnError and comment in Optionals, empty when the key was
 * absent.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.property;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.modification.ConfigModification;
import com.taldezo.iam.plugin.framework.domain.model.modification.property.ConfigRemovePropertyModification;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.function.Function;

public record RemovePropertyModification(
    @JsonProperty("plugin") String plugin,
    @JsonProperty("pluginType") String pluginType,
    @JsonProperty("property") String property,
    @JsonProperty("context") @Nullable String context,
    @JsonProperty("env") @Nullable String env,
    @JsonProperty("failOnError") @Nullable Boolean failOnError,
    @JsonProperty("comment") @Nullable String comment
) implements PropertyModification {
  @Override
  public void validate() throws ConfigReader.ConfigLoaderException {
    // There is nothing specific to check beyond the shared required fields.
    validatePropertyModification("removeProperty");
  }

  @Override
  public ConfigModification toConfigModification(Function<String, String> shortnameToTypeConverter) {
    // Only pluginType is converted. The other required fields are copied as they are.
    return ConfigRemovePropertyModification.builder()
        .plugin(plugin)
        .pluginType(shortnameToTypeConverter.apply(pluginType))
        .property(property)
        .context(Optional.ofNullable(context))
        .env(Optional.ofNullable(env))
        .failOnError(Optional.ofNullable(failOnError))
        .comment(Optional.ofNullable(comment)).build();
  }
}
