/*
 * Holds a config variable reference from YAML: a required name, and a sensitive flag that is false
 * when the key is omitted.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.NonNull;

public record ConfigVariableElement(@NonNull @JsonProperty("name") String name,
                                    @JsonProperty("sensitive") boolean sensitive) {
}
