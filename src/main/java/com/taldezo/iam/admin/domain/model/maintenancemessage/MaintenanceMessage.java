/*
 * Mutable maintenance message bean. @Data supplies setters, and the no-args constructor allows the
 * message to be filled field by field; the private builder constructor takes the location as an
 * Optional. Validity is checked against the current system time on every call, so the results
 * change as time passes.
 */
package com.taldezo.iam.admin.domain.model.maintenancemessage;

import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.Map;
import java.util.Optional;

/**
 * A maintenance message as administrators edit it: its name (the id), where and when it is shown,
 * whether the system stays available meanwhile, and its text per language.
 */
@Data
@NoArgsConstructor
public class MaintenanceMessage {

    private String name;
    private boolean active;
    /**
     * Null when the message has no particular location.
     */
    private String location;
    private boolean systemAvailable;
    private Date validFrom;
    private Date validTo;
    private Map<String, String> translations;

    @Builder
    private MaintenanceMessage(String name, boolean active, Optional<String> location, boolean systemAvailable,
                               Date validFrom, Date validTo, Map<String, String> translations) {
        this.name = name;
        this.active = active;
        // Unwraps the Optional so the field holds a plain nullable string. A null Optional, which
        // the builder passes when location is not set, is treated like an empty one.
        this.location = location == null ? null : location.orElse(null);
        this.systemAvailable = systemAvailable;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.translations = translations;
    }

    public Optional<String> getLocation() {
        return Optional.ofNullable(location);
    }

    /**
     * True if now lies within the validity period; both ends count, and an absent end is open.
     */
    public boolean isValidNow() {
        Date now = new Date();
        // Example: with validFrom 10:00 and validTo 12:00, the result is true at exactly 10:00 and
        // at exactly 12:00, and false at 12:01.
        return (validFrom == null || !now.before(validFrom)) && (validTo == null || !now.after(validTo));
    }

    /**
     * True if the validity period has not started yet.
     */
    public boolean isValidInFuture() {
        return validFrom != null && new Date().before(validFrom);
    }
}
