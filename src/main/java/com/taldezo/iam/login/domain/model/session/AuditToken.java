/*
 * Immutable wrapper around one audit token string, read through its Lombok-generated getter; the
 * constructor is marked for injection.
 */
package com.taldezo.iam.login.domain.model.session;

import static lombok.AccessLevel.PRIVATE;

import jakarta.inject.Inject;

import lombok.Value;
import lombok.experimental.FieldDefaults;

@Value
@FieldDefaults(level = PRIVATE, makeFinal = true)
public class AuditToken {

    String value;

    @Inject
    public AuditToken(String value) {
        this.value = value;
    }

}
