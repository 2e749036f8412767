/*
 * Flow result payload for a public self-service session that Jackson tags with a fixed type name,
 * carrying an optional next step and free-form extra attributes.
 */
package com.taldezo.iam.publicselfservice.api.infrastructure.transfer.response;

import com.taldezo.iam.flow.api.infrastructure.transfer.response.FlowResultData;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
@JsonTypeName(PublicSelfServiceFlowResultData.PUBLIC_SELF_SERVICE_SESSION_TYPE)
@Schema(ref = "#/components/schemas/PublicSelfServiceFlowResultDataOverride")
public final class PublicSelfServiceFlowResultData implements FlowResultData {

    static final String PUBLIC_SELF_SERVICE_SESSION_TYPE = "public-self-service.session";

    @Nullable
    private String nextStep;

    /**
     * Starts as an empty mutable map, so entries can be added without a null check unless the
     * Lombok setter replaces it.
     */
    private Map<String, Object> additionalAttributes = new HashMap<>();
}
