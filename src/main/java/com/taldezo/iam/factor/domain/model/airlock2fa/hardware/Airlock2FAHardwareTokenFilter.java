/*
 * Holds optional query criteria for hardware tokens (archived and assigned flags, a serial-number
 * substring, and paging limit and offset) and validates them once in the constructor, so every
 * built instance already satisfies them. Getters wrap nulls in Optional, and the boolean helpers
 * read each nullable flag as three states: true selects only matching tokens, false only
 * non-matching ones, and null applies no restriction.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.hardware;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

import java.util.Optional;

import static com.taldezo.iam.base.api.domain.model.exception.ViolationException.checkTrue;
import static java.lang.String.format;

/**
 * A filter for {@link Airlock2FAAdminHardwareToken}s by their state (archived) and state (assigned) or by a given substring
 * of their serial number.
 */
@Value
@Builder
public class Airlock2FAHardwareTokenFilter {

    /**
     * Inclusive bounds on the substring length: "AB" is rejected, while "ABC" and a 50-character
     * string pass.
     */
    private static final int MAX_SERIAL_NUMBER_SUBSTRING_LENGTH = 50;
    private static final int MIN_SERIAL_NUMBER_SUBSTRING_LENGTH = 3;

    @Nullable
    Boolean archived;

    @Nullable
    Boolean assigned;

    @Nullable
    String serialNumberSubstring;

    @Nullable
    Integer limit;

    @Nullable
    Integer offset;

    private Airlock2FAHardwareTokenFilter(@Nullable Boolean archived, @Nullable Boolean assigned,
                                          @Nullable String serialNumberSubstring,
                                          @Nullable Integer limit, @Nullable Integer offset) {
        this.archived = archived;
        this.assigned = assigned;
        this.serialNumberSubstring = serialNumberSubstring;
        this.limit = limit;
        this.offset = offset;

        // Only the pair true/true is rejected; archived=true with assigned=false or null passes.
        if (archivedOnly() && assignedOnly()) {
            throw new ViolationException("Illegal filter combination. 'archived' and 'assigned' cannot both be true.");
        }
        checkTrue(serialNumberSubstring == null || serialNumberSubstring.length() >= MIN_SERIAL_NUMBER_SUBSTRING_LENGTH,
                "Serial number substring must not be shorter than " + MIN_SERIAL_NUMBER_SUBSTRING_LENGTH + " characters.");
        checkTrue(serialNumberSubstring == null || serialNumberSubstring.length() <= MAX_SERIAL_NUMBER_SUBSTRING_LENGTH,
                format("Serial number substring must not exceed %s characters.", MAX_SERIAL_NUMBER_SUBSTRING_LENGTH));
        // Zero is accepted for both limit and offset; a null value passes as unset.
        checkTrue(limit == null || limit >= 0, "Limit must be non-negative.");
        checkTrue(offset == null || offset >= 0, "Offset must be non-negative.");
    }

    public Optional<Boolean> getArchived() {
        return Optional.ofNullable(archived);
    }

    public Optional<Boolean> getAssigned() {
        return Optional.ofNullable(assigned);
    }

    public Optional<String> getSerialNumberSubstring() {
        return Optional.ofNullable(serialNumberSubstring);
    }

    public Optional<Integer> getLimit() {
        return Optional.ofNullable(limit);
    }

    public Optional<Integer> getOffset() {
        return Optional.ofNullable(offset);
    }

    // Methods to allow for 3-state filters.

    public boolean archivedOnly() {
        // A null flag yields false, so an absent flag never narrows the result.
        return Boolean.TRUE.equals(archived);
    }

    public boolean assignedOnly() {
        return Boolean.TRUE.equals(assigned);
    }

    /**
     * Both flags must be explicitly false; if either is null, this returns false.
     */
    public boolean neitherArchivedNorAssigned() {
        return Boolean.FALSE.equals(archived) && Boolean.FALSE.equals(assigned);
    }

    /**
     * A null flag yields false here too, so unassignedOnly and assignedOnly can both be false.
     */
    public boolean unassignedOnly() {
        return Boolean.FALSE.equals(assigned);
    }

    public boolean unarchivedOnly() {
        return Boolean.FALSE.equals(archived);
    }
}
