/*
 * Jackson binds the top-level YAML document to this record, using a custom deserializer for the
 * type field and ModificationsDeserializer for the modifications list. validate walks the tree in
 * a fixed order: schema version, metadata, each spec plugin, then the modifications. It stops at
 * the first ConfigLoaderException. The spec and modifications accessors replace an absent YAML key
 * with an empty list, so neither callers nor validate ever see a null list.
 */
package com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.element;

import com.taldezo.iam.plugin.framework.application.service.ConfigReader;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.ModificationsDeserializer;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.Validatable;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.importer.modification.Modification;
import com.taldezo.iam.plugin.framework.infrastructure.yaml.util.YamlDocumentType;
import com.taldezo.iam.system.version.ConfigSchemaVersion;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

public record ConfigElement(@NonNull @JsonProperty("schemaVersion") String schemaVersion,
                            @NonNull @JsonProperty("type") @JsonDeserialize(using = ConfigElement.YamlDocumentTypeDeserializer.class) YamlDocumentType type,
                            @NonNull @JsonProperty("metadata") MetadataElement metadata,
                            @JsonProperty("modifications") @JsonDeserialize(using = ModificationsDeserializer.class) @Nullable List<Modification> modifications,
                            @JsonProperty("spec") @Nullable List<PluginElementOrReference> spec) implements Validatable {

    /**
     * Returns an immutable empty list when the key was missing, so a document with only metadata
     * yields zero plugins.
     */
    public List<PluginElementOrReference> spec() {
        return Objects.requireNonNullElse(spec, List.of());
    }

    public List<Modification> modifications() {
        return Objects.requireNonNullElse(modifications, List.of());
    }

    @Override
    public void validate() throws ConfigReader.ConfigLoaderException {
        // Checked first, so a document with an unsupported schema version fails before any nested
        // element is inspected.
        if (!ConfigSchemaVersion.isValidVersion(schemaVersion())) {
            throw new ConfigReader.ConfigLoaderException("Unsupported schema version: " + schemaVersion());
        }
        metadata().validate();

        for (PluginElementOrReference pluginElement : spec()) {
            // The list may hold null entries, and these are rejected here before validate would be
            // invoked on them.
            if (pluginElement == null) {
                throw new ConfigReader.ConfigLoaderException("Top-level Plugin is null");
            }
            pluginElement.validate();
        }

        // Only MAIN_DOCUMENT documents reject modifications. An empty or absent list passes for
        // every type, and any other type may carry modifications.
        if (!modifications().isEmpty() && type().equals(YamlDocumentType.MAIN_DOCUMENT)) {
            throw new ConfigReader.ConfigLoaderException("Modifications are only supported for IamSnippet documents");
        }
        for (Modification modification : modifications()) {
            modification.validate();
        }
    }

    public static class YamlDocumentTypeDeserializer extends JsonDeserializer<YamlDocumentType> {
        @Override
        public YamlDocumentType deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
            // Only a scalar string token is accepted. A mapping, list or number given for type
            // raises IllegalArgumentException instead of being converted.
            if (jsonParser.currentToken() == JsonToken.VALUE_STRING) {
                return YamlDocumentType.fromIdentifier(jsonParser.getText());
            } else {
                throw new IllegalArgumentException("Unsupported 'type' property: expected a string but found " + jsonParser.currentToken());
            }
        }
    }
}
