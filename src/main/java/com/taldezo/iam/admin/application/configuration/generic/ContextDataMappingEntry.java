/*
 * Translates a token's "contextData" attribute between external field names and internal keys,
 * using one mapping supplied at construction and a reverse index built from it. Writing filters
 * out unknown external keys, converts each value by its declared data type and merges the result
 * into the token's existing map. Reading maps internal keys back to external names, drops null
 * values and hides write-only fields. Validation only reports external keys whose mapping is
 * read-only.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.date.Dates;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import lombok.Value;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import static java.lang.String.format;

@SuppressWarnings("PMD.LawOfDemeter")
public class ContextDataMappingEntry extends MappingEntry {

    private static final ELogger LOG = ELoggerFactory.getLogger(ContextDataMappingEntry.class);

    private final Map<String, MappedContextDataField> internalToExternal;
    private final Map<String, InternalContextData> externalToInternal;

    public ContextDataMappingEntry(Map<String, MappedContextDataField> contextDataFields) {
        super(false);
        this.internalToExternal = contextDataFields;
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two internal fields
        // mapped to the same external name make construction fail.
        this.externalToInternal = contextDataFields
                .entrySet()
                .stream()
                .collect(Collectors.toMap(entry -> entry.getValue().getName(), entry -> new InternalContextData(entry.getKey(), entry.getValue().getDataType(), entry.getValue().getAccessType())));
    }

    @Override
    void setAttributeValueOnToken(Object value, GenericToken token) {

        // The value must be a Map with String keys; any other type fails here with
        // ClassCastException.
        var externalContextData = (Map<String, Object>) value;
        Map<String, Object> transformedExternalContextData =
                externalContextData.entrySet().stream()
                .filter(externalContextDataEntry -> externalToInternal.containsKey(externalContextDataEntry.getKey()))
                .collect(HashMap::new, (map, externalContextDataEntry) -> {
                    var internal = externalToInternal.get(externalContextDataEntry.getKey());
                    map.put(internal.getInternalName(), transformValue(externalContextDataEntry.getValue(), internal.getDataType()));
                    }, HashMap::putAll);

        // Existing context data is kept and only the mapped keys are overwritten, so the stored
        // map must accept putAll.
        if (token.getAttribute("contextData") == null) {
            token.putAttribute("contextData", transformedExternalContextData);
        } else {
            ((Map<String, Object>) token.getAttribute("contextData")).putAll(transformedExternalContextData);
        }
    }

    private Object transformValue(Object value, CredentialBasedAttributeMapping.ContextDataType dataType) {
        try {
            return switch (dataType) {
                // These types pass through unchecked; only DATE_TIME is actually converted, and it
                // needs a String.
                case STRING, INTEGER, BOOLEAN -> value;
                case DATE_TIME -> Dates.toDate((String) value);
            };
        } catch (ClassCastException e) {
            // The offending value is logged only at debug level; the thrown message names the type
            // alone.
            LOG.debug(format("Cannot convert %s to type %s", value, dataType));
            throw new ViolationException(format("Cannot convert value to type %s", dataType));
        }
    }

    @Override
    Map<String, Object> getAttributeValueFromToken(GenericToken token) {
        // Returns null both when the attribute is absent and, below, when no mapped non-null entry
        // remains.
        Map<String, Object> contextData = (Map<String, Object>) token.getAttribute("contextData");

        if (contextData == null) {
            return null;
        }

        Map<String, Object> res = contextData.entrySet()
                .stream()
                .filter(entry -> internalToExternal.containsKey(entry.getKey()) && entry.getValue() != null)
                .collect(HashMap::new, (map, entry) -> map.put(internalToExternal.get(entry.getKey()).getName(), toExternalValue(entry)), HashMap::putAll);
        return res.isEmpty() ? null : res;
    }

    // Write-only values are never exposed externally.
    @Nullable
    private Object toExternalValue(Map.Entry<String, Object> internal) {
        // Never null here because the caller already filtered on internalToExternal.containsKey.
        final MappedContextDataField mapping = internalToExternal.get(internal.getKey());
        if (mapping.getAccessType() == CredentialBasedAttributeMapping.ContextDataAttributeAccessType.WRITE_ONLY) {
            return null;
        }

        return internal.getValue();
    }

    @Value
    private static class InternalContextData {
        String internalName;
        CredentialBasedAttributeMapping.ContextDataType dataType;
        /**
         * Checked only by validate; writes themselves ignore it.
         */
        CredentialBasedAttributeMapping.ContextDataAttributeAccessType accessRestriction;
    }

    @Override
    ValidationResult validate(String key, Object object) {
        ValidationResult result = ValidationResult.valid();
        final Map<String, Object> externalContextData = (Map<String, Object>) object;
        // Unmapped keys produce no error here and are later dropped on write; a READ_ONLY key such
        // as pin yields an error at "contextData.pin".
        externalContextData.forEach((contextDataKey, value) -> {
            InternalContextData internal = externalToInternal.get(contextDataKey);
            if (internal != null) {
                if (internal.getAccessRestriction() == CredentialBasedAttributeMapping.ContextDataAttributeAccessType.READ_ONLY) {
                    result.mergeWith(ValidationResult.singleError("contextData" + "." + contextDataKey,
                            GenericError.READ_ONLY));
                }
            }
        });
        return result;
    }
}
