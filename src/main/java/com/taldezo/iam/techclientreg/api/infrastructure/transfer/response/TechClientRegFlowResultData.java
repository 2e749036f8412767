/*
 * Mutable flow result payload for technical client registration, named
 * technical-client-registration.session for Jackson type handling. Lombok generates a getter and a
 * setter for each field, plus equals, hashCode and toString. The OpenAPI schema is taken from a
 * separate override reference.
 */
package com.taldezo.iam.techclientreg.api.infrastructure.transfer.response;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;
import lombok.experimental.PackagePrivate;

@JsonTypeName(TechClientRegFlowResultData.TECH_CLIENT_REGISTRATION_SESSION_TYPE)
@Getter
@Setter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
@SuppressFBWarnings(justification = "generated code")
@Schema(ref = "#/components/schemas/TechClientRegFlowResultDataOverride")
public final class TechClientRegFlowResultData implements FlowResultData {

    @PackagePrivate
    static final String TECH_CLIENT_REGISTRATION_SESSION_TYPE = "technical-client-registration.session";

    /**
     * May be null, so readers must handle an absent next step.
     */
    @Nullable
    String nextStep;

    /**
     * Starts as an empty HashMap, so a new result returns an empty map rather than null unless the
     * setter replaces it.
     */
    Map<String, Object> additionalAttributes = new HashMap<>();
}
