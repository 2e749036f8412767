/*
 * Base for a single attribute mapping entry, whose read-only flag is fixed at construction.
 */
package com.taldezo.iam.admin.application.configuration.generic;

import com.taldezo.iam.admin.api.domain.model.token.generic.GenericToken;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

public abstract class MappingEntry {
    private final boolean readOnly;

    protected MappingEntry(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * These abstract members are package-private, so concrete entries must live in this package to
     * implement them.
     */
    abstract void setAttributeValueOnToken(Object value, GenericToken genericToken);

    @Nullable
    abstract Object getAttributeValueFromToken(GenericToken genericToken);

    @SuppressFBWarnings("NM_CONFUSING")
    protected boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Accepts any key and value unless a subclass overrides it.
     */
    ValidationResult validate(String key, Object value) {
        return ValidationResult.valid();
    }
}
