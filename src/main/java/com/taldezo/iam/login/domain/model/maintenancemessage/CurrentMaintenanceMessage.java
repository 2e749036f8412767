/*
 * Immutable Lombok value object, created through its generated builder, holding one maintenance
 * message with optional language, text and location, an availability flag and a validity window.
 */
package com.taldezo.iam.login.domain.model.maintenancemessage;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Value;
import lombok.experimental.FieldDefaults;

import java.util.Date;
import java.util.Optional;

@Value
@Builder
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CurrentMaintenanceMessage {

    String id;

    Optional<String> language;

    Optional<String> text;

    Optional<String> location;

    boolean systemAvailable;

    Date validFrom;

    Date validTo;
}
