/*
 * Builds the table that links outside attribute names to generic token attribute keys, with one
 * optional string property per token attribute. getMapping reads each configured outside name and
 * pairs it with an entry that knows the token key, whether the attribute is read-only, and how to
 * convert values written to the token. It gathers these entries into a TokenAttributeMapping keyed
 * by outside name. validateFields runs on its own as the configuration validator: it finds the
 * annotated fields by reflection, checks each non-empty value against a character pattern, and
 * rejects names used twice. A property left unset gets no entry, so that token attribute is not
 * mapped at all.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import static java.lang.Boolean.FALSE;
import static java.lang.String.format;

/**
 * Filters and maps attributes from the outside to the generic token and vice versa.
 * <p>All token attributes must be considered optional.</p>
 * <p>This plugin is designed to work only with the token-based repository that is shipped with IAM.
 * For custom repository implementations, custom attribute mappings are needed.</p>
 */
@Builder
@NoArgsConstructor @AllArgsConstructor
@Plugin(displayName = "Token-based Attribute Mapping",
    description = "Filters and maps attributes from the outside to the generic token and vice versa.\n" +
        "<p>All token attributes must be considered optional.</p>\n" +
        "<p>This plugin is designed to work only with the token-based repository that is shipped with IAM.\n" +
        "For custom repository implementations, custom attribute mappings are needed.</p>")
public final class TokenBasedAttributeMapping implements GenericTokenAttributeMappingConfig {

    // an attribute name must only contain alphanumeric characters and '-' and '_' characters
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

    /**
     * Each property holds the outside attribute name for one token attribute, not a token value; a
     * null value leaves that attribute unmapped. The suggested value is the name that would be
     * used if the property is filled in.
     */
    @StringProperty(displayName = "Serial ID",
        description = "The serial ID of this token.",
        suggestedValues = "serialId", optional = true)
    private String serialId;

    /**
     * The token stores this attribute under the key "active", not "enabled". Its getter is the
     * only one that is public and overrides the interface.
     */
    @StringProperty(description = "Indicates whether this token is enabled. This is a read-only property.",
        suggestedValues = "enabled", optional = true)
    private String enabled;

    @StringProperty(description = "The activation date of this token. This is a read-only property.",
        suggestedValues = "activationDate", optional = true)
    private String activationDate;

    @StringProperty(description = "Date as of which the token is valid.",
        suggestedValues = "validFrom", optional = true)
    private String validFrom;

    @StringProperty(description = "Expiration date of this token.",
        suggestedValues = "validTo", optional = true)
    private String validTo;

    @StringProperty(description = "The activation date of this token. This is a read-only property.",
        suggestedValues = "generationDate", optional = true)
    private String generationDate;

    @StringProperty(description = "Date of first usage. This is a read-only property.",
        suggestedValues = "firstUsageDate", optional = true)
    private String firstUsageDate;

    @StringProperty(description = "Date of latest usage. This is a read-only property.",
        suggestedValues = "latestUsageDate", optional = true)
    private String latestUsageDate;

    @StringProperty(description = "Total number of usages. This is a read-only property.",
        suggestedValues = "totalUsages", optional = true)
    private String totalUsages;

    @StringProperty(displayName = "Tracking ID",
        description = "The tracking ID of this token.",
        suggestedValues = "trackingId", optional = true)
    private String trackingId;

    @StringProperty(description = "An array with the IDs of the other assignees of this token (excluding the current user).",
        suggestedValues = "otherAssignees", optional = true)
    private String otherAssignees;

    /**
     * This property is named "data", but getMapping writes it to the token key "tokenData", so the
     * property name and the token key differ here.
     */
    @StringProperty(description = "The actual data of this token.", optional = true)
    private String data;

    /**
     * The twelve general-purpose fields map one to one onto token keys of the same name. All of
     * them are writable and pass values through unchanged.
     */
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement1;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement2;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement3;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement4;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement5;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement6;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement7;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement8;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement9;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement10;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement11;
    @StringProperty(description = "A general purpose data field.", optional = true)
    private String genericDataElement12;

    /**
     * Each private getter wraps a nullable field in an Optional. getMapping can then use ifPresent
     * to skip unset properties without null checks.
     */
    private Optional<String> getMappingForSerialId() {
        return Optional.ofNullable(serialId);
    }

    /**
     * This is part of the interface contract, so callers outside this class can ask whether the
     * enabled flag is mapped and under which name.
     */
    @Override
    public Optional<String> getMappingForEnabled() {
        return Optional.ofNullable(enabled);
    }

    private Optional<String> getMappingForActivationDate() {
        return Optional.ofNullable(activationDate);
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

    private Optional<String> getMappingForFirstUsageDate() {
        return Optional.ofNullable(firstUsageDate);
    }

    private Optional<String> getMappingForLatestUsageDate() {
        return Optional.ofNullable(latestUsageDate);
    }

    private Optional<String> getMappingForTotalUsages() {
        return Optional.ofNullable(totalUsages);
    }

    private Optional<String> getMappingForTrackingId() {
        return Optional.ofNullable(trackingId);
    }

    private Optional<String> getMappingForOtherAssignees() {
        return Optional.ofNullable(otherAssignees);
    }

    private Optional<String> getMappingForData() {
        return Optional.ofNullable(data);
    }

    private Optional<String> getMappingForGenericDataElement1() {
        return Optional.ofNullable(genericDataElement1);
    }

    private Optional<String> getMappingForGenericDataElement2() {
        return Optional.ofNullable(genericDataElement2);
    }

    private Optional<String> getMappingForGenericDataElement3() {
        return Optional.ofNullable(genericDataElement3);
    }

    private Optional<String> getMappingForGenericDataElement4() {
        return Optional.ofNullable(genericDataElement4);
    }

    private Optional<String> getMappingForGenericDataElement5() {
        return Optional.ofNullable(genericDataElement5);
    }

    private Optional<String> getMappingForGenericDataElement6() {
        return Optional.ofNullable(genericDataElement6);
    }

    private Optional<String> getMappingForGenericDataElement7() {
        return Optional.ofNullable(genericDataElement7);
    }

    private Optional<String> getMappingForGenericDataElement8() {
        return Optional.ofNullable(genericDataElement8);
    }

    private Optional<String> getMappingForGenericDataElement9() {
        return Optional.ofNullable(genericDataElement9);
    }

    private Optional<String> getMappingForGenericDataElement10() {
        return Optional.ofNullable(genericDataElement10);
    }

    private Optional<String> getMappingForGenericDataElement11() {
        return Optional.ofNullable(genericDataElement11);
    }

    private Optional<String> getMappingForGenericDataElement12() {
        return Optional.ofNullable(genericDataElement12);
    }

    @Override
    public GenericTokenAttributeMapping getMapping() {
        // Keys are the configured outside names. If two properties held the same name, the later
        // put would silently replace the earlier entry. validateFields rejects that case when the
        // configuration is checked.
        Map<String, MappingEntry> mappings = new HashMap<>();

        getMappingForSerialId().ifPresent(m -> mappings.put(m, mappingEntry(false,"serialId")));
        // Read-only entry. When a value is written, null becomes Boolean FALSE and anything else
        // is cast to Boolean. For example, null is stored as false and TRUE stays TRUE, while a
        // String value would fail the cast with ClassCastException.
        getMappingForEnabled().ifPresent(m -> mappings.put(m, mappingEntry(true,
            "active", value -> value == null ? FALSE : (Boolean) value)));

        // Every date attribute converts incoming values with Dates.toDate before storing them.
        // Only the write direction is converted; reads return whatever object the token holds.
        getMappingForActivationDate().ifPresent(m -> mappings.put(m, mappingEntry(true,
            "activationDate", Dates::toDate)));
        // validFrom and validTo are the only date entries marked writable (readOnly false). The
        // activation, generation and usage dates are marked read-only.
        getMappingForValidFrom().ifPresent(m -> mappings.put(m, mappingEntry(false,
            "validFrom", Dates::toDate)));
        getMappingForValidTo().ifPresent(m -> mappings.put(m, mappingEntry(false,
            "validTo", Dates::toDate)));
        getMappingForGenerationDate().ifPresent(m -> mappings.put(m, mappingEntry(true,
            "generationDate", Dates::toDate)));
        getMappingForFirstUsageDate().ifPresent(m -> mappings.put(m, mappingEntry(true,
            "firstUsageDate", Dates::toDate)));
        getMappingForLatestUsageDate().ifPresent(m -> mappings.put(m, mappingEntry(true,
            "latestUsageDate", Dates::toDate)));

        // totalUsages and otherAssignees are read-only and use the identity converter. trackingId
        // is writable.
        getMappingForTotalUsages().ifPresent(m -> mappings.put(m, mappingEntry(true,"totalUsages")));
        getMappingForTrackingId().ifPresent(m -> mappings.put(m, mappingEntry(false,"trackingId")));
        getMappingForOtherAssignees().ifPresent(m -> mappings.put(m, mappingEntry(true,"otherAssignees")));

        getMappingForData().ifPresent(m -> mappings.put(m, mappingEntry(false,"tokenData")));

        getMappingForGenericDataElement1().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement1")));
        getMappingForGenericDataElement2().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement2")));
        getMappingForGenericDataElement3().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement3")));
        getMappingForGenericDataElement4().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement4")));
        getMappingForGenericDataElement5().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement5")));
        getMappingForGenericDataElement6().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement6")));
        getMappingForGenericDataElement7().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement7")));
        getMappingForGenericDataElement8().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement8")));
        getMappingForGenericDataElement9().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement9")));
        getMappingForGenericDataElement10().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement10")));
        getMappingForGenericDataElement11().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement11")));
        getMappingForGenericDataElement12().ifPresent(m -> mappings.put(m, mappingEntry(false,"genericDataElement12")));

        // The map holds only the properties that were set. If none were configured, the mapping is
        // empty.
        return new TokenAttributeMapping(mappings);
    }

    /**
     * This overload supplies an identity converter (v -> v), so written values reach the token
     * unchanged.
     */
    private MappingEntry mappingEntry(final boolean readOnly, final String fieldName) {
        return mappingEntry(readOnly, fieldName, v->v);
    }

    /**
     * Returns an anonymous MappingEntry that captures fieldName and valueConverter, and passes the
     * readOnly flag to the MappingEntry constructor. The two overridden methods are the only place
     * where token keys are read or written.
     */
    private <T> MappingEntry mappingEntry(final boolean readOnly, final String fieldName,
                                          final Function<Object, T> valueConverter) {
        return new MappingEntry(readOnly) {
            @Override
            void setAttributeValueOnToken(Object value, GenericToken token) {
                // The converter runs only here, on the write path. For example, with Dates::toDate
                // the raw outside value is turned into a date before putAttribute stores it under
                // fieldName.
                token.putAttribute(fieldName, valueConverter.apply(value));
            }

            @Override
            Object getAttributeValueFromToken(GenericToken token) {
                // Reads the raw token attribute with no reverse conversion. Any formatting for the
                // outside is left to the caller of MappingEntry.
                return token.getAttribute(fieldName);
            }
        };
    }

    /**
     * Check that all attribute names match the pattern and are different from each other.
     *
     * @throws ConfigurationException if the invariants are broken
     */
    @ConfigurationValidator
    public static void validateFields(PluginConfiguration config,
                                      ConfigurationEnvironment env,
                                      ConfigurationContext context,
                                      Environment validationEnvironment) throws ConfigurationException {

        // Holds the names accepted so far. Set.add returning false is what detects a duplicate.
        Set<String> attributeNames = new HashSet<>();

        // Reflection picks up every declared field that carries StringProperty, so a new annotated
        // field is validated with no change here. ATTRIBUTE_PATTERN has no StringProperty
        // annotation and is skipped. The Java field name is used as the configuration property
        // name, so the two must match.
        for (Field field : TokenBasedAttributeMapping.class.getDeclaredFields()) {
            if (field.getAnnotation(StringProperty.class) != null) {
                // Returns null for an unset or empty property, otherwise the name after it has
                // passed the pattern check. A pattern violation throws from inside that call
                // before the uniqueness check runs.
                String attributeName = checkAttributeNameFormat(field.getName(), config, env, context);
                // Null results are skipped, so several unset properties never count as duplicates
                // of one another. Example: serialId="id" and trackingId="id" leads to a false add
                // for whichever field getDeclaredFields returns second. The exception then names
                // that field.
                if (attributeName != null && !attributeNames.add(attributeName)) {
                    throw new PropertyConstraintViolationException(field.getName(), config, env, context,
                        format("The attribute names must be unique. An attribute with name '%s' already exists.",
                            attributeName));
                }
            }
        }
    }

    private static String checkAttributeNameFormat(final String propertyName,
                                                   final PluginConfiguration config,
                                                   final ConfigurationEnvironment env,
                                                   final ConfigurationContext context)
        throws PropertyConstraintViolationException, PropertyTypeMismatchException {

        // Reads the effective value for this property under the given environment and context,
        // which is not necessarily the literal stored value. The reader may itself throw
        // PropertyTypeMismatchException, which is declared here.
        final String fieldValue = StringPropertyValueReader.effectiveStringConfigValue(config, propertyName, env, context);

        // isEmpty is true for both null and "". Returning null tells validateFields to treat the
        // property as unmapped rather than as the name "".
        if (StringUtils.isEmpty(fieldValue)) {
            // empty value: nothing to check
            return null;
        }

        // matches() requires the whole value to fit the pattern. For example, "serial_id-2"
        // passes, while "serial.id" or "serial id" fails because of the dot or the space, and the
        // message quotes the pattern.
        if (!ATTRIBUTE_PATTERN.matcher(fieldValue).matches()) {
            throw new PropertyConstraintViolationException(propertyName, config, env, context,
                format("The attribute name must match the pattern %s.", ATTRIBUTE_PATTERN.pattern()));
        }

        // The value is returned unchanged and unnormalized, so "serialId" and "SerialId" count as
        // different names in the uniqueness check.
        return fieldValue;
    }
}
