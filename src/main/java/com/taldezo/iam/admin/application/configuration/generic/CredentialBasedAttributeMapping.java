/*
 * Holds optional external names for the fixed token attributes, plus an optional map of context
 * data fields, and turns them into an attribute mapping keyed by external name. getMapping pairs
 * each configured external name with an entry that writes or reads one fixed internal attribute on
 * a GenericToken, converting dates with Dates.toDate and the enabled value to Boolean. Nonempty
 * context data fields go under the single key "contextData". The static validator runs on the
 * plugin configuration rather than on an instance. It checks every top-level string property and
 * every context data field's "name" for format, for the reserved name and for uniqueness across
 * both groups.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import static java.lang.Boolean.FALSE;
import static java.lang.String.format;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isEmpty;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginMapProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PluginMapPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * Attribute mapping for a credential-based generic token repository.
 */
@Plugin(
        displayName = "Credential-based Attribute Mapping",
        description = """
                Filters and maps attributes from the outside to the generic token and vice versa.
                <p>This plugin is designed to work only with the credential-based repository that is shipped with IAM.
                For custom repository implementations, custom attribute mappings are needed.</p>""")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CredentialBasedAttributeMapping implements GenericTokenAttributeMappingConfig {

    /**
     * External names must be one or more ASCII letters, digits, underscores or hyphens, so
     * "valid_to-1" passes and "valid.to" fails; empty values never reach this check.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

    /**
     * Each string property holds the external name for one internal attribute; a null value means
     * getMapping adds no entry, so that attribute stays unmapped.
     */
    @StringProperty(description = "The serial ID of this token.", optional = true)
    private String serialNumber;

    /**
     * The only mapping getter that is public, because the repository configuration also exposes it
     * as the enabled property; getMapping marks it read-only.
     */
    @StringProperty(description = "Indicates whether this token is enabled. This is a read-only property.", optional = true)
    private String enabled;

    @StringProperty(description = "Date as of which the token is valid.", optional = true)
    private String validFrom;

    @StringProperty(description = "Expiration date of this token.", optional = true)
    private String validTo;

    @StringProperty(description = "The activation date of this token. This is a read-only property.", optional = true)
    private String generationDate;

    @StringProperty(
            description = "The actual data of this token. Binary data is converted to a base64 representation.",
            optional = true)
    private String data;

    @StringProperty(description = "Encoding of the data (BINARY or STRING).", optional = true)
    private String encoding;

    @StringProperty(description = "The token delivery date.", optional = true)
    private String deliveryDate;

    /**
     * Each map value carries its external name in a "name" property, which validateFields reads
     * from that value's own plugin configuration.
     */
    @PluginMapProperty(
            description = """
                    Maps internal credential context data keys (left side of the map, labeled KEY) under the mapped name to an external interface (right side, labeled PLUGIN).\
                    <p>Mapped context data fields are elements of a nested map with the name 'contextData'. \
                    For example an entry with external name 'myField' will be mapped to an external interface as <code>data.attributes.contextData.myField</code>.</p>""",
            optional = true)
    private Map<String, MappedContextDataField> contextDataFields;

    /**
     * Must equal the contextDataFields field name, since the validator reads the map from the
     * configuration under this property name.
     */
    private static final String CONTEXT_DATA_FIELDS_NAME = "contextDataFields";

    private Optional<String> getMappingForSerialNumber() {
        return Optional.ofNullable(serialNumber);
    }

    @Override
    public Optional<String> getMappingForEnabled() {
        return Optional.ofNullable(enabled);
    }

    private Optional<String> getMappingForValidFrom() {
        return Optional.ofNullable(validFrom);
    }

    private Optional<String> getMappingForValidTo() {
        return Optional.ofNullable(validTo);
    }

    private Optional<String> getMappingForGenerationDate() {
        return Optional.ofNullable(generationDate);
    }

    private Optional<String> getMappingForData() {
        return Optional.ofNullable(data);
    }

    private Optional<String> getMappingForEncoding() {
        return Optional.ofNullable(encoding);
    }

    private Optional<String> getMappingForDeliveryDate() {
        return Optional.ofNullable(deliveryDate);
    }

    /**
     * Gets the mapping configuration for the generic token attributes.
     *
     * @return the mapping configuration
     */
    @Override
    public GenericTokenAttributeMapping getMapping() {

        // Keyed by external name, so two attributes with the same name would overwrite each other;
        // validateFields rejects that configuration before it gets here.
        Map<String, MappingEntry> mappings = new HashMap<>();

        getMappingForSerialNumber().ifPresent(mapping -> mappings.put(mapping, mappingEntry(false, "serialNumber")));
        // Read-only, stored under internal "active"; a null value becomes FALSE and any other
        // value is cast to Boolean when written.
        getMappingForEnabled().ifPresent(mapping -> mappings.put(mapping,
                mappingEntry(true, "active", value -> (value == null) ? FALSE : (Boolean) value)));
        // Date attributes are converted with Dates.toDate only when written to the token; reads
        // return the stored value unchanged.
        getMappingForValidFrom().ifPresent(mapping -> mappings.put(mapping, mappingEntry(false, "validFrom", Dates::toDate)));
        getMappingForValidTo().ifPresent(mapping -> mappings.put(mapping, mappingEntry(false, "validTo", Dates::toDate)));
        getMappingForGenerationDate().ifPresent(mapping -> mappings.put(mapping, mappingEntry(true, "generationDate",
                Dates::toDate)));
        getMappingForData().ifPresent(mapping -> mappings.put(mapping, mappingEntry(false, "data")));
        getMappingForEncoding().ifPresent(mapping -> mappings.put(mapping, mappingEntry(false, "encoding")));
        getMappingForDeliveryDate().ifPresent(mapping -> mappings.put(mapping, mappingEntry(false, "deliveryDate",
                Dates::toDate)));
        // The whole context data map sits under one external key, which is why the validator
        // forbids a top-level attribute named "contextData".
        if (!contextDataFields.isEmpty()) {
            mappings.put("contextData", new ContextDataMappingEntry(contextDataFields));
        }

        return new TokenAttributeMapping(mappings);
    }

    /**
     * Uses an identity converter, so the value is stored exactly as given.
     */
    private MappingEntry mappingEntry(boolean readOnly, String fieldName) {
        return mappingEntry(readOnly, fieldName, v -> v);
    }

    /**
     * The anonymous entry captures fieldName: writes pass the value through the converter before
     * putAttribute, while reads return the raw token attribute with no reverse conversion.
     */
    private <T> MappingEntry mappingEntry(boolean readOnly, String fieldName, Function<Object, T> valueConverter) {
        return new MappingEntry(readOnly) {
            @Override
            void setAttributeValueOnToken(Object value, GenericToken token) {
                token.putAttribute(fieldName, valueConverter.apply(value));
            }

            @Override
            Object getAttributeValueFromToken(GenericToken token) {
                return token.getAttribute(fieldName);
            }
        };
    }

    @ConfigurationValidator
    public static void validateFields(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {
        Set<String> attributeNames = new HashSet<>();

        // Reflection picks the eight StringProperty fields; each field name doubles as the
        // configuration property name whose value is the external name.
        List<AttributeConfiguration> attributeConfigurations = Stream.of(CredentialBasedAttributeMapping.class.getDeclaredFields())
                .filter(field -> field.getAnnotation(StringProperty.class) != null)
                .map(field -> AttributeConfiguration.builder()
                        // the field name is the name of the configuration property
                        .attributeName(field.getName())
                        .parent(config)
                        .build())
                .collect(toList());

        // Resolves the effective map of context data field configurations for this environment and
        // context.
        Map<String, PluginConfiguration> contextDataFields = PluginMapPropertyValueReader.effectivePluginMapPropertyValue(config,
                CONTEXT_DATA_FIELDS_NAME, env, context);

        // Each context data field contributes its "name" property, with its own configuration as
        // parent, so an error is reported on that entry rather than on the top-level plugin.
        attributeConfigurations.addAll(contextDataFields.values().stream()
                .map(pc -> AttributeConfiguration.builder().attributeName("name").parent(pc).build())
                .toList());

        for (AttributeConfiguration ac : attributeConfigurations) {

            // An empty value comes back as null, which makes both following checks pass, so unset
            // attributes never collide.
            String attributeName = checkAttributeNameFormat(ac.getAttributeName(), ac.getParent(), env, context);

            // Only a top-level attribute may not be called "contextData"; a context data field
            // with that name passes, since its parent is not this plugin class.
            if (isAttributeNamedContextData(attributeName, ac)) {
                throw new PropertyConstraintViolationException(
                        ac.getAttributeName(),
                        ac.getParent(),
                        env,
                        context,
                        format("'%s' is a reserved name for context data fields and cannot be used.", "contextData"));
            }

            // One set spans top-level and context data names, so serialNumber="id" plus a context
            // data field named "id" fails, reported on whichever comes second in the list.
            if ((attributeName != null) && !attributeNames.add(attributeName)) {
                throw new PropertyConstraintViolationException( // NOSONAR
                        ac.getAttributeName(),
                        ac.getParent(),
                        env,
                        context,
                        format("The attribute names must be unique. An attribute with name '%s' already exists.",
                                attributeName));
            }
        }
    }

    private static boolean isAttributeNamedContextData(String attributeName, AttributeConfiguration ac)
            throws ConfigurationException {
        // is a top level attribute named contextData?
        return "contextData".equals(attributeName)
                && ac.getParent().isOfPluginClass(CredentialBasedAttributeMapping.class);
    }

    /**
     * Reads the effective string value; returns null when it is empty, throws a constraint
     * violation naming the property when it does not match the pattern, and otherwise returns it.
     */
    private static String checkAttributeNameFormat(String propertyName, PluginConfiguration config, ConfigurationEnvironment env,
            ConfigurationContext context) throws PropertyConstraintViolationException, PropertyTypeMismatchException {
        String fieldValue = StringPropertyValueReader.effectiveStringConfigValue(config, propertyName, env, context);

        if (isEmpty(fieldValue)) {
            return null;
        }

        if (!ATTRIBUTE_PATTERN.matcher(fieldValue).matches()) {
            throw new PropertyConstraintViolationException(
                    propertyName,
                    config,
                    env,
                    context,
                    format("The attribute name must match the pattern %s.", ATTRIBUTE_PATTERN.pattern()));
        }
        return fieldValue;
    }

    public enum ContextDataAttributeAccessType {READ_ONLY, WRITE_ONLY, READ_WRITE}

    public enum ContextDataType {STRING, BOOLEAN, DATE_TIME, INTEGER}

    /**
     * Pairs a property name with the configuration that holds it, so top-level properties and
     * nested context data entries go through the same checks.
     */
    @Value
    @Builder
    private static class AttributeConfiguration {
        private String attributeName;
        private PluginConfiguration parent;
    }
}
