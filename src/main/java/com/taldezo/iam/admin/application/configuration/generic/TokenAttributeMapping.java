/*
 * Maps generic token attributes by key through a map of MappingEntry objects. Reading builds a
 * key-to-value map from the token, writing pushes incoming values onto the token, and validation
 * checks the read-only flag for each key. Only keys present in the mappings take part; every other
 * key is skipped or treated as writable.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.admin.api.domain.model.token.generic.GenericTokenAttributeMapping;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public final class TokenAttributeMapping implements GenericTokenAttributeMapping {

    private final Map<String, MappingEntry> mappings;

    public TokenAttributeMapping(Map<String, MappingEntry> mappings) {
        // The map is kept as passed in, with no copy made here.
        this.mappings = mappings;
    }

    public boolean isReadOnly(String key, Object value) {
        // The result depends only on key; a key with no entry counts as writable, so the method
        // returns false.
        return entry(key).map(MappingEntry::isReadOnly).orElse(false);
    }

    @Override
    public ValidationResult validate(String key, Object value) {
        // For a read-only key the result starts as a READ_ONLY error on that key, otherwise as
        // valid; the entry's own validation is reached only when the key is mapped.
        ValidationResult resultEntryReadOnly = isReadOnly(key, value) ?
                ValidationResult.singleError(key, GenericError.READ_ONLY) : ValidationResult.valid();

        entry(key).ifPresent(mappingEntry -> resultEntryReadOnly.mergeWith(mappingEntry.validate(key, value)));
        return resultEntryReadOnly;
    }

    @Override
    public Map<String, Object> getMappedAttributes(GenericToken genericToken) {
        Map<String, Object> mappedAttributes = new HashMap<>();
        // Every configured key appears in the result, even when its entry yields null, which
        // HashMap accepts as a value.
        mappings.forEach((k, v) -> mappedAttributes.put(k, v.getAttributeValueFromToken(genericToken)));

        return mappedAttributes;
    }

    private Optional<MappingEntry> entry(String key) {
        return Optional.ofNullable(mappings.get(key));
    }

    @Override
    public void addMappedAttributes(Map<String, Object> mappedAttributes, GenericToken genericToken) {
        // A null input map does nothing. Keys without an entry are skipped silently, and the
        // read-only flag is not consulted here.
        if (mappedAttributes == null) return;
        mappedAttributes.forEach(
                (k, v) -> {
                    MappingEntry mappingEntry = mappings.get(k);
                    if(mappingEntry != null) {
                        mappingEntry.setAttributeValueOnToken(v, genericToken);
                    }
                }
        );
    }
}
