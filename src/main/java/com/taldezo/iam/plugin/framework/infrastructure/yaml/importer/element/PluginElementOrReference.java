/*
 * Holds one plugin entry that is either a bare reference, with only ref set, or a full definition
 * with type plus optional fields, since both shapes share one YAML mapping. isReference decides
 * the shape from ref alone. Callers then pick getReferenceElement or getPluginElement, each of
 * which throws IllegalArgumentException when called on the wrong shape. validate rejects mixed
 * shapes and recurses into the properties of a definition.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.domain.model.Plugin;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.PropertyContainerElementDeserializer;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.property.PropertyContainerElement;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

public final class PluginElementOrReference implements Validatable {
    @Nullable
    private final String ref;
    @Nullable
    private final String displayName;
    @Nullable
    private final String id;
    @Nullable
    private final String type;
    @Nullable
    private final String parentRef;
    @Nullable
    private final String comment;
    @Nullable
    private final PropertyContainerElement properties;

    /**
     * Jackson passes null for every absent key, and properties is read through
     * PropertyContainerElementDeserializer. No checks run here, so a malformed entry is only
     * caught by validate.
     */
    public PluginElementOrReference(@JsonProperty("ref") @Nullable String ref,
                                    @JsonProperty("displayName") @Nullable String displayName,
                                    @JsonProperty("id") @Nullable String id,
                                    @JsonProperty("type") @Nullable String type,
                                    @JsonProperty("parentRef") @Nullable String parentRef,
                                    @JsonProperty("comment") @Nullable String comment,
                                    @JsonProperty("properties") @JsonDeserialize(using = PropertyContainerElementDeserializer.class) @Nullable PropertyContainerElement properties) {
        this.ref = ref;
        this.displayName = displayName;
        this.id = id;
        this.type = type;
        this.parentRef = parentRef;
        this.comment = comment;
        this.properties = properties;
    }

    /**
     * Any non-null ref makes this a reference, whatever the other fields hold.
     */
    public boolean isReference() {
        return ref != null;
    }

    public PluginReferenceElement getReferenceElement() {
        Validate.isTrue(isReference(), "Plugin is no reference");
        return new PluginReferenceElement(ref);
    }

    public PluginElement getPluginElement() {
        Validate.isTrue(!isReference(), "Plugin is reference");
        // Missing properties become an empty container, so a definition with only type yields a
        // PluginElement that has no properties.
        return new PluginElement(displayName, id, Objects.requireNonNull(type), parentRef, comment, Objects.requireNonNullElse(properties, new PropertyContainerElement(List.of())));
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // In a reference, any additional field, such as ref together with comment, is rejected
        // rather than ignored.
        if (ref != null) {
            if (displayName != null || id != null || type != null || parentRef != null || comment != null || properties != null) {
                throw new ConfigReader.ConfigLoaderException("Invalid plugin reference; must only contain the ref property: ref: %s".formatted(ref));
            }
        } else {
            // This check must come before getPluginElement, which would otherwise fail on a null
            // type with NullPointerException instead of a ConfigLoaderException.
            if (type == null) {
                throw new ConfigReader.ConfigLoaderException("Invalid plugin definition, must either contain the type property or a reference but does neither");
            }

            // id is optional, but when given it must fully match the plugin UUID pattern.
            if (id != null && !Plugin.UUID_VALIDATION_PATTERN.matcher(id).matches()) {
                throw new ConfigReader.ConfigLoaderException("Invalid plugin id found: '%s'".formatted(id));
            }

            // Goes through getPluginElement so that absent properties are validated as an empty
            // container.
            getPluginElement().properties().validate();
        }
    }

    public record PluginReferenceElement(@NonNull String ref) {
    }

    public record PluginElement(@Nullable String displayName,
                                @Nullable String id,
                                @NonNull String type,
                                @Nullable String parentRef,
                                @Nullable String comment,
                                @NonNull PropertyContainerElement properties) {
    }
}
